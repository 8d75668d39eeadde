/*
 * Carries an Integer id with a label string and a value string, set together by the three-argument
 * constructor or one at a time by setters; only label and value have getters.
 */
package org.renbetix.model;

import java.io.Serializable;

public class ChannelLabel implements Serializable {

	private Integer id;
	private String label;
	private String value;

	public ChannelLabel() {
	}

	public ChannelLabel(Integer id, String label, String value) {
		this.id = id;
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return this.label;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}

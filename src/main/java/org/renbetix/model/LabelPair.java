/*
 * Stores an id, a label and a value exactly as passed, with no null or format checks; callers read
 * label and value through getters, while id can only be written from here.
 */
package org.renbetix.model;

import java.io.Serializable;

public class LabelPair implements Serializable {

	private Integer id;
	private String label;
	private String value;

	public LabelPair() {
	}

	public LabelPair(Integer id, String label, String value) {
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

/*
 * Wraps an Integer id, a label and a value as a serializable record; setters overwrite any field,
 * including with null, and getters return label and value unchanged.
 */
package org.renbetix.model;

import java.io.Serializable;

public class SourceLabel implements Serializable {


	private Integer id;


	private String label;


	private String value;


	public SourceLabel() {
	}

	public SourceLabel(Integer id, String label, String value) {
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

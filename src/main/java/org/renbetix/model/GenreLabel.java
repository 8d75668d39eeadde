/*
 * Pairs a label string with a value string under an Integer id; the no-argument constructor leaves
 * all three null until setters run, and only label and value can be read back.
 */
package org.renbetix.model;

import java.io.Serializable;

public class GenreLabel implements Serializable {


	private Integer id;


	private String label;


	private String value;


	public GenreLabel() {
	}

	public GenreLabel(Integer id, String label, String value) {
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

/*
 * Keeps an Integer id alongside label and value strings; the full constructor assigns all three in
 * argument order, so swapping label and value compiles but stores them reversed.
 */
package org.renbetix.model;

import java.io.Serializable;

public class RegionLabel implements Serializable {


	private Integer id;


	private String label;


	private String value;


	public RegionLabel() {
	}

	public RegionLabel(Integer id, String label, String value) {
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

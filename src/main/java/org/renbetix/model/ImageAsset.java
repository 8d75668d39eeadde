/*
 * Describes one image as an id plus a link and file name for the default form and a second link
 * and file name for the tablet form, all held as plain strings.
 */
package org.renbetix.model;

import java.io.Serializable;

public class ImageAsset implements Serializable {
	/**
	 * Fixed version number for Java serialization; bytes written earlier deserialize only while
	 * this value stays the same.
	 */
	private static final long serialVersionUID = -285628493L;

	private Integer id;
	private String imageLink;
	private String fileName;
	private String tabletImageLink;
	private String tabletFileName;

	public ImageAsset() {
	}

	public ImageAsset(Integer id, String imageLink, String fileName,
			String tabletImageLink, String tabletFileName) {
		this.id = id;
		this.imageLink = imageLink;
		this.fileName = fileName;
		this.tabletImageLink = tabletImageLink;
		this.tabletFileName = tabletFileName;
	}

	/**
	 * Copies all five fields from another instance, sharing the same String objects; passing null
	 * throws NullPointerException at the first field access.
	 */
	public ImageAsset(ImageAsset value) {
		this.id = value.id;
		this.imageLink = value.imageLink;
		this.fileName = value.fileName;
		this.tabletImageLink = value.tabletImageLink;
		this.tabletFileName = value.tabletFileName;
	}

	public String getFileName() {
		return this.fileName;
	}

	public Integer getId() {
		return this.id;
	}

	public String getImageLink() {
		return this.imageLink;
	}

	public String getTabletFileName() {
		return this.tabletFileName;
	}

	public String getTabletImageLink() {
		return this.tabletImageLink;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	public void setTabletFileName(String tabletFileName) {
		this.tabletFileName = tabletFileName;
	}

	public void setTabletImageLink(String tabletImageLink) {
		this.tabletImageLink = tabletImageLink;
	}
}

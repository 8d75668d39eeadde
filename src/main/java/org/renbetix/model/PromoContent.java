/*
 * Holds one promo record: an id, title, description, default and tablet image links, content type,
 * start and end times, links, layout, wifiConn and cellConn values, and styling for the logo,
 * panel, banner and play icon, plus numberOfStrings, wrapText and provider. Every field except id
 * is a String, so numbers, colours, opacities and flags arrive as text and are never parsed,
 * range-checked or defaulted here. Instances come from the no-argument constructor followed by
 * setters, from the 32-argument constructor, or as a field-by-field copy of another instance.
 */
package org.renbetix.model;

import java.io.Serializable;

public class PromoContent implements Serializable {
	/**
	 * Explicit serialization version; keep it unchanged or previously serialized instances will be
	 * rejected on deserialization.
	 */
	private static final long serialVersionUID = 611476514L;

	/**
	 * Only the id is an Integer, so it may be null when built with the empty constructor.
	 */
	private Integer id;
	private String title;
	private String description;
	private String imageLink;
	private String tabletImageLink;
	private String contentType;
	/**
	 * Start and end times are stored as given; nothing here parses them or checks that the start
	 * comes before the end.
	 */
	private String startTime;
	private String endTime;
	private String link;
	private String logoLink;
	private String layout;
	private String deeplink;
	/**
	 * wifiConn and cellConn are free text with no enforced format, so callers must agree on their
	 * encoding.
	 */
	private String wifiConn;
	private String cellConn;
	/**
	 * The logo group, like the panel and banner groups below, stores opacities, colours and sizes
	 * as strings; a value such as 0.5 stays the text "0.5" until some reader converts it.
	 */
	private String logoAspectRatio;
	private String logoBackgroundImage;
	private String logoBackgroundColor;
	private String logoBackgroundOpacity;
	private String panelImageCrop;
	private String panelBackgroundImage;
	private String panelBackgroundColor;
	private String panelBackgroundOpacity;
	/**
	 * bannerHeight is text as well, so an empty string and null are both possible and distinct.
	 */
	private String bannerHeight;
	private String bannerBackgroundImage;
	private String bannerBackgroundColor;
	private String bannerBackgroundOpacity;
	/**
	 * playIconEnabled holds its flag as a String rather than a boolean, so "true", "TRUE" and null
	 * are all stored without change.
	 */
	private String playIconEnabled;
	private String playIconLink;
	private String playIconOpacity;
	/**
	 * numberOfStrings is a count kept as text; nothing stops a negative or non-numeric value.
	 */
	private String numberOfStrings;
	private String wrapText;
	private String provider;

	public PromoContent() {
	}

	/**
	 * Assigns every field in parameter order; since 31 of the 32 parameters are Strings, two
	 * swapped arguments still compile and silently land in the wrong fields, so callers should
	 * match this order exactly.
	 */
	public PromoContent(Integer id, String title, String description,
			String imageLink, String tabletImageLink, String contentType,
			String startTime, String endTime, String link, String logoLink,
			String layout, String deeplink, String wifiConn, String cellConn,
			String logoAspectRatio, String logoBackgroundImage,
			String logoBackgroundColor, String logoBackgroundOpacity,
			String panelImageCrop, String panelBackgroundImage,
			String panelBackgroundColor, String panelBackgroundOpacity,
			String bannerHeight, String bannerBackgroundImage,
			String bannerBackgroundColor, String bannerBackgroundOpacity,
			String playIconEnabled, String playIconLink,
			String playIconOpacity, String numberOfStrings, String wrapText,
			String provider) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.imageLink = imageLink;
		this.tabletImageLink = tabletImageLink;
		this.contentType = contentType;
		this.startTime = startTime;
		this.endTime = endTime;
		this.link = link;
		this.logoLink = logoLink;
		this.layout = layout;
		this.deeplink = deeplink;
		this.wifiConn = wifiConn;
		this.cellConn = cellConn;
		this.logoAspectRatio = logoAspectRatio;
		this.logoBackgroundImage = logoBackgroundImage;
		this.logoBackgroundColor = logoBackgroundColor;
		this.logoBackgroundOpacity = logoBackgroundOpacity;
		this.panelImageCrop = panelImageCrop;
		this.panelBackgroundImage = panelBackgroundImage;
		this.panelBackgroundColor = panelBackgroundColor;
		this.panelBackgroundOpacity = panelBackgroundOpacity;
		this.bannerHeight = bannerHeight;
		this.bannerBackgroundImage = bannerBackgroundImage;
		this.bannerBackgroundColor = bannerBackgroundColor;
		this.bannerBackgroundOpacity = bannerBackgroundOpacity;
		this.playIconEnabled = playIconEnabled;
		this.playIconLink = playIconLink;
		this.playIconOpacity = playIconOpacity;
		this.numberOfStrings = numberOfStrings;
		this.wrapText = wrapText;
		this.provider = provider;
	}

	/**
	 * Takes each of the 32 fields from value, sharing the String references, which is enough
	 * because Strings are immutable; a null value throws NullPointerException on the first read.
	 */
	public PromoContent(PromoContent value) {
		this.id = value.id;
		this.title = value.title;
		this.description = value.description;
		this.imageLink = value.imageLink;
		this.tabletImageLink = value.tabletImageLink;
		this.contentType = value.contentType;
		this.startTime = value.startTime;
		this.endTime = value.endTime;
		this.link = value.link;
		this.logoLink = value.logoLink;
		this.layout = value.layout;
		this.deeplink = value.deeplink;
		this.wifiConn = value.wifiConn;
		this.cellConn = value.cellConn;
		this.logoAspectRatio = value.logoAspectRatio;
		this.logoBackgroundImage = value.logoBackgroundImage;
		this.logoBackgroundColor = value.logoBackgroundColor;
		this.logoBackgroundOpacity = value.logoBackgroundOpacity;
		this.panelImageCrop = value.panelImageCrop;
		this.panelBackgroundImage = value.panelBackgroundImage;
		this.panelBackgroundColor = value.panelBackgroundColor;
		this.panelBackgroundOpacity = value.panelBackgroundOpacity;
		this.bannerHeight = value.bannerHeight;
		this.bannerBackgroundImage = value.bannerBackgroundImage;
		this.bannerBackgroundColor = value.bannerBackgroundColor;
		this.bannerBackgroundOpacity = value.bannerBackgroundOpacity;
		this.playIconEnabled = value.playIconEnabled;
		this.playIconLink = value.playIconLink;
		this.playIconOpacity = value.playIconOpacity;
		this.numberOfStrings = value.numberOfStrings;
		this.wrapText = value.wrapText;
		this.provider = value.provider;
	}

	/**
	 * Getters below return stored references unchanged, so any of them may return null for a field
	 * never set.
	 */
	public String getBannerBackgroundColor() {
		return this.bannerBackgroundColor;
	}

	public String getBannerBackgroundImage() {
		return this.bannerBackgroundImage;
	}

	public String getBannerBackgroundOpacity() {
		return this.bannerBackgroundOpacity;
	}

	public String getBannerHeight() {
		return this.bannerHeight;
	}

	public String getCellConn() {
		return this.cellConn;
	}

	public String getContentType() {
		return this.contentType;
	}

	public String getDeeplink() {
		return this.deeplink;
	}

	public String getDescription() {
		return this.description;
	}

	public String getEndTime() {
		return this.endTime;
	}

	/**
	 * The only getter returning an Integer; callers unboxing it to int get NullPointerException
	 * when id is null.
	 */
	public Integer getId() {
		return this.id;
	}

	public String getImageLink() {
		return this.imageLink;
	}

	public String getLayout() {
		return this.layout;
	}

	public String getLink() {
		return this.link;
	}

	public String getLogoAspectRatio() {
		return this.logoAspectRatio;
	}

	public String getLogoBackgroundColor() {
		return this.logoBackgroundColor;
	}

	public String getLogoBackgroundImage() {
		return this.logoBackgroundImage;
	}

	public String getLogoBackgroundOpacity() {
		return this.logoBackgroundOpacity;
	}

	public String getLogoLink() {
		return this.logoLink;
	}

	public String getNumberOfStrings() {
		return this.numberOfStrings;
	}

	public String getPanelBackgroundColor() {
		return this.panelBackgroundColor;
	}

	public String getPanelBackgroundImage() {
		return this.panelBackgroundImage;
	}

	public String getPanelBackgroundOpacity() {
		return this.panelBackgroundOpacity;
	}

	public String getPanelImageCrop() {
		return this.panelImageCrop;
	}

	public String getPlayIconEnabled() {
		return this.playIconEnabled;
	}

	public String getPlayIconLink() {
		return this.playIconLink;
	}

	public String getPlayIconOpacity() {
		return this.playIconOpacity;
	}

	public String getProvider() {
		return this.provider;
	}

	/**
	 * Returns the start time text exactly as stored; compare or parse it on the caller's side.
	 */
	public String getStartTime() {
		return this.startTime;
	}

	public String getTabletImageLink() {
		return this.tabletImageLink;
	}

	public String getTitle() {
		return this.title;
	}

	public String getWifiConn() {
		return this.wifiConn;
	}

	public String getWrapText() {
		return this.wrapText;
	}

	/**
	 * Setters below overwrite a single field each, accept null, and apply no validation, so an
	 * object can hold any mix of set and unset fields.
	 */
	public void setBannerBackgroundColor(String bannerBackgroundColor) {
		this.bannerBackgroundColor = bannerBackgroundColor;
	}

	public void setBannerBackgroundImage(String bannerBackgroundImage) {
		this.bannerBackgroundImage = bannerBackgroundImage;
	}

	public void setBannerBackgroundOpacity(String bannerBackgroundOpacity) {
		this.bannerBackgroundOpacity = bannerBackgroundOpacity;
	}

	public void setBannerHeight(String bannerHeight) {
		this.bannerHeight = bannerHeight;
	}

	public void setCellConn(String cellConn) {
		this.cellConn = cellConn;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setDeeplink(String deeplink) {
		this.deeplink = deeplink;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Setting the end time does not look at the start time, so an end earlier than the start is
	 * stored as is.
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * Replacing the id here does not affect copies made earlier through the copy constructor.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setLogoAspectRatio(String logoAspectRatio) {
		this.logoAspectRatio = logoAspectRatio;
	}

	public void setLogoBackgroundColor(String logoBackgroundColor) {
		this.logoBackgroundColor = logoBackgroundColor;
	}

	public void setLogoBackgroundImage(String logoBackgroundImage) {
		this.logoBackgroundImage = logoBackgroundImage;
	}

	public void setLogoBackgroundOpacity(String logoBackgroundOpacity) {
		this.logoBackgroundOpacity = logoBackgroundOpacity;
	}

	public void setLogoLink(String logoLink) {
		this.logoLink = logoLink;
	}

	public void setNumberOfStrings(String numberOfStrings) {
		this.numberOfStrings = numberOfStrings;
	}

	public void setPanelBackgroundColor(String panelBackgroundColor) {
		this.panelBackgroundColor = panelBackgroundColor;
	}

	public void setPanelBackgroundImage(String panelBackgroundImage) {
		this.panelBackgroundImage = panelBackgroundImage;
	}

	public void setPanelBackgroundOpacity(String panelBackgroundOpacity) {
		this.panelBackgroundOpacity = panelBackgroundOpacity;
	}

	public void setPanelImageCrop(String panelImageCrop) {
		this.panelImageCrop = panelImageCrop;
	}

	/**
	 * Any text is accepted, so a caller writing "yes" while readers expect "true" would go
	 * unnoticed here.
	 */
	public void setPlayIconEnabled(String playIconEnabled) {
		this.playIconEnabled = playIconEnabled;
	}

	public void setPlayIconLink(String playIconLink) {
		this.playIconLink = playIconLink;
	}

	public void setPlayIconOpacity(String playIconOpacity) {
		this.playIconOpacity = playIconOpacity;
	}

	/**
	 * provider is the last field and also the last constructor parameter.
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setTabletImageLink(String tabletImageLink) {
		this.tabletImageLink = tabletImageLink;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWifiConn(String wifiConn) {
		this.wifiConn = wifiConn;
	}

	/**
	 * wrapText keeps its flag as text, like the other styling switches in this class.
	 */
	public void setWrapText(String wrapText) {
		this.wrapText = wrapText;
	}

}

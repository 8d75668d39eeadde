/*
 * Lists the resize modes. toString returns each mode's label, which is used as the scalingMode URL
 * parameter and as part of the signed text.
 */
package com.welvavio.signing;

public enum ScalingMode {

	MATCH_WIDTH("matchWidth"),
	MATCH_HEIGHT("matchHeight"),
	MATCH_WIDTH_CROP("matchWidthCrop"),
	MATCH_HEIGHT_CROP("matchHeightCrop"),
	ASPECT_FIT("aspectFit"),
	ASPECT_FILL("aspectFill"),
	STRETCH("stretch"),
	NO_SCALE("noScale");

	private final String label;
	ScalingMode(String label) {
		this.label = label;
	}
	@Override
	public final String toString() {
		return this.label;
	}
}

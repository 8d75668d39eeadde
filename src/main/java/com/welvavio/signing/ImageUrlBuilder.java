/*
 * Appends resize query parameters to an image URL. NO_SCALE adds only the scaling mode. Every
 * other mode first configures ImageResizerSecurity with the given secret and appends width, height
 * and the signed hash. Bad input at any step yields an empty string.
 */
package com.welvavio.signing;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUrlBuilder {

	/*
		usesImageResizer: enables or disables the hash operation for URLs
		imageResizerSharedSecret: text that is shifted using SecretTextShifter before signing
	*/
	public static String buildResizeUrl(String url, int width, int height, String scaleMode, String imageResizerSharedSecret) {

		if (url == null || url.isEmpty() || scaleMode == null || scaleMode.isEmpty()) {
			Log.v("ImageUtils","url or scaleMode is empty");
			return "";
		}

		String clientHash = "";
		JSONObject configuration = new JSONObject ();
		ScalingMode scalingMode = null;
		try {
			// The configuration is fresh each call, so accumulate adds a single value per key.
			configuration = configuration.accumulate("imageResizerSharedSecret", imageResizerSharedSecret);
			// Stored as the string "true", which optBoolean in configure reads as true.
			configuration = configuration.accumulate("usesImageResizer", Boolean.TRUE.toString());
			// valueOf takes the constant name, so "ASPECT_FIT" works but the label "aspectFit"
			// throws and returns an empty string below.
			scalingMode = ScalingMode.valueOf(scaleMode);
		} catch(JSONException e) {
			Log.v("ImageUtils","JSONException on parameters");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.v("ImageUtils","Scaling Mode not recognized? "+ scaleMode + " scalingMode: "+scalingMode);
			return "";
		}

		// A URL that already has a query gets '&'. For "img.png" with NO_SCALE the result is
		// "img.png?scalingMode=noScale".
		char paramSeparator = (url.indexOf("?") == -1) ? '?' : '&';

		//No scale options just add scaling mode to the URL
		if (scalingMode.equals(ScalingMode.NO_SCALE)) {
			return String.format("%s%sscalingMode=%s",
					url, paramSeparator, scalingMode);
		} else {
			if (width <= 0 || height <= 0 || imageResizerSharedSecret == null || imageResizerSharedSecret.isEmpty()) {
				Log.v("ImageUtils","width/height is negative or zero, or sharedSecret is empty");
				return "";
			}
			// This writes static state, so the secret set here stays in place for later signing
			// calls.
			ImageResizerSecurity.configure(configuration);
			clientHash = ImageResizerSecurity.signedHash(width, height, scalingMode);
			if(clientHash.isEmpty()) {
				Log.v("ImageUtils","clientHash is empty");
				return "";
			} else {
				return String.format("%s%swidth=%d&height=%d&clientHash=%s&scalingMode=%s",
						url, paramSeparator, width, height, clientHash, scalingMode);
			}
		}
	}
}

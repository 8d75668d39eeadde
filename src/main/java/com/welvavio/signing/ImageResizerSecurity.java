/*
 * Computes an uppercase hex HMAC-SHA256 signature over resize parameters using a secret held in
 * static fields. configure fills those fields from JSON, and signedHash signs only once both the
 * resizer flag and a secret are set, so configure has to run first. The secret is read and written
 * under one lock; the flag is not.
 */
package com.welvavio.signing;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ImageResizerSecurity {

	//Private Variables
	private static boolean usesImageResizer = false;
	private static String sharedSecret = null;

	/**
	 * Flag and secret together give ENHANCED_SECURITY, the flag alone gives BASIC_SECURITY, and
	 * anything else gives DISABLED.
	 */
	private static SecurityMode currentSecurityMode() {
		SecurityMode mode = SecurityMode.DISABLED;//Default mode
		boolean resizerPresent = usesImageResizer;
		boolean secretPresent;
		synchronized("HmacSHA256") {
			secretPresent = sharedSecret != null;
		}
		if (resizerPresent && secretPresent) {
			mode = SecurityMode.ENHANCED_SECURITY;
		}
		else if (resizerPresent) {
			mode = SecurityMode.BASIC_SECURITY;
		}
		return mode;
	}

	/**
	 * The signed text is the mode label followed by width and height. ASPECT_FIT at 300 by 200
	 * signs "aspectFit300200". Any mode other than ENHANCED_SECURITY returns null.
	 */
	public static String signedHash(int width, int height, ScalingMode scalingMode) {
		return SecurityMode.ENHANCED_SECURITY.equals(currentSecurityMode()) ?
			ImageResizerSecurity.hmacSha256(scalingMode.toString() + width + height) :
			null;
	}

	private static String hmacSha256(String string) {
		String secret;
		synchronized ("HmacSHA256") {
			secret = sharedSecret;
		}
		if (string != null && secret != null) {
			try {
				//Uses HmacSHA256 Algorithm
				Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
				//Initialize HmacSHA256 with secret key
				SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
				sha256_HMAC.init(secret_key);

				//compute digest
				byte[] checksum = sha256_HMAC.doFinal(string.getBytes());

				//encode
				StringBuilder encodedString = new StringBuilder();
				for (byte byteCheckSum : checksum) {
					// %02X writes each byte as two uppercase hex digits, so a 32-byte digest
					// becomes 64 characters.
					encodedString.append(String.format("%02X", byteCheckSum));
				}
				return encodedString.toString();
			} catch (NoSuchAlgorithmException e) {
			} catch (InvalidKeyException e) {
			}
		}
		// Reached when the input or secret is null or the Mac cannot be set up.
		return "";
	}

	public static void configure(JSONObject configuration) {
		if (configuration != null) {
			// Overwritten on every non-null configuration, while a secret stays from an earlier
			// call when the new configuration has none.
			usesImageResizer = configuration.optBoolean("usesImageResizer", false);
			String secret = configuration.optString("imageResizerSharedSecret", null);
			if (secret != null) {
				synchronized ("HmacSHA256") {
					ImageResizerSecurity.sharedSecret = SecretTextShifter.shift(secret);
				}
			}
		}
	}

	private enum SecurityMode {
		DISABLED,
		BASIC_SECURITY,
		ENHANCED_SECURITY
	}
}

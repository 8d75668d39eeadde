package com.welvavio.signing;

import java.io.UnsupportedEncodingException;

public final class SecretTextShifter {

    // Incrementing/Descrementing based on ASCII table
    private final static int ASCII_NUM = 32;
    //amount subtracted by this shifter
    private final static int INCREMENT = 5;

	/**
	 * Moves each byte down 5 within printable ASCII 32–126, wrapping at the bottom. For example,
	 * 'A' (65) → '<' (60) and ' ' (32) → 'z' (122).
	 */
	public static String shift(String originalStr) {

        StringBuffer shiftedStr = new StringBuffer(100);
        try {
            byte[] temparray = originalStr.getBytes("UTF-8");

            for(int i = 0 ; i < temparray.length; i++){
                //Shift each byte down within the printable ASCII range
                int num = (int) ((temparray[i] - ASCII_NUM) % 95) - INCREMENT + ASCII_NUM;
                if ( num < 32 ) {
                    //Wrap around to the top of the printable range
                    num = num + 95;
                }
                ///This is where it gets mapped to the char
                shiftedStr.append((char)num);
            }
        } catch (UnsupportedEncodingException e) {

            // The text built so far is still returned.
            e.printStackTrace();
        }

		return shiftedStr.toString();
	}
}

package com.lorleto.smartlock.Utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Text of the command params on the wire (UTF-8 bytes); each method is the inverse of the other.
 */
public class CodeUtil {
	private static final Charset CHARSET = Charset.forName("UTF-8");

	public static byte[] UTF8ToUnicode(String text) {
		return text.getBytes(CHARSET);
	}

	public static String UnicodeToUTF8(ByteBuffer bytes) {
		return CHARSET.decode(bytes).toString();
	}
}

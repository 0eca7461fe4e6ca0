/*
 * Turns bytes into uppercase hex, two digits each: {10, -1} gives "0AFF".
 */
package com.fenmeria.zhengxi.Utils;

public class ArrayUtils {

	public static String bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte v : b) {
			sb.append(String.format("%02X", v & 0xff));
		}
		return sb.toString();
	}
}

/*
 * Shares one default Gson instance among the parsers and command builders.
 */
package com.lorleto.smartlock.core;

import com.google.gson.Gson;

public class GsonUtil {
	private static final Gson gson = new Gson();

	public static Gson getGson() {
		return gson;
	}
}

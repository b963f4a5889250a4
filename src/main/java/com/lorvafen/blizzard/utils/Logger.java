/*
 * Writes any object's string form to Android's debug log under one tag.
 */
package com.lorvafen.blizzard.utils;

import android.util.Log;

public class Logger {

	public static void d(Object message) {
		Log.d("myLog", String.valueOf(message));
	}
}

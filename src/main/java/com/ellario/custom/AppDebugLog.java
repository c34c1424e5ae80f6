/*
 * Writes debug messages to the Android log under the app's tag.
 */
package com.ellario.custom;

import android.util.Log;

import com.ellario.data.AppConstant;

/**
 * Debug logging under the app tag. A null message is logged as "null".
 */
public class AppDebugLog {

	public static void println(String s) {
		Log.d(AppConstant.APP_TAG, String.valueOf(s));
	}
}

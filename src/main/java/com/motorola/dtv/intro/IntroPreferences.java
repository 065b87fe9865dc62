/*
 * Keeps a single flag in the app's default shared preferences that records whether the
 * introduction has been seen. Reads return false until setSeenIntroduction stores true, and
 * nothing in this class sets it back.
 */
package com.motorola.dtv.intro;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class IntroPreferences {
	
	private static final String HAS_SEEN_INTRODUCTION = "hasUserSeenIntroduction";

	private IntroPreferences() {

	}

	public static boolean hasSeenIntroduction(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(HAS_SEEN_INTRODUCTION, false);
	}

	public static void setSeenIntroduction(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// apply() updates the in-memory preferences at once and writes to disk asynchronously, so
		// a following hasSeenIntroduction call already returns true.
		sp.edit().putBoolean(HAS_SEEN_INTRODUCTION, true).apply();
	}

}

/*
 * Hands out two private SharedPreferences stores, one named for cache and one for vars, both
 * opened through the object returned by GGSApplication.get().
 */
package cn.alrino.ggs.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.alrino.ggs.GGSApplication;

public class PrefUtils {
	private static final String PREF_NAME_CACHE = "cn.alrino.ggs.cache";
	private static final String PREF_NAME_VARS = "cn.alrino.ggs.vars";
	
	/**
	 * Nothing is held here, so each call looks the store up by name again.
	 */
	public static SharedPreferences cachePrefs(){
		return GGSApplication.get().getSharedPreferences(PREF_NAME_CACHE, Context.MODE_PRIVATE);
	}
	public static SharedPreferences varsPrefs(){
		return GGSApplication.get().getSharedPreferences(PREF_NAME_VARS, Context.MODE_PRIVATE);
	}

}

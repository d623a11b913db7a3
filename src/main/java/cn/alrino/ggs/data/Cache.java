/*
 * Stores app-wide values in the preferences from PrefUtils.cachePrefs, one string per Key, and
 * turns JSONModel objects and arrays to and from their JSON text. The first-login flag lives
 * apart, in its own preferences file named "firstLogin".
 */
package cn.alrino.ggs.data;

import android.content.Context;
import android.content.SharedPreferences;

import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.PrefUtils;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cache {

	public enum Key {
		ACCESS_TOKEN,
		OPTIONS_URL,
		ALL_SUBJECTS,
		LOGIN_MODEL,
		CURRENT_NEWS_ROLE,
		USER_MODEL,
		INTEGRAL,
		CURRENT_WORK_ROLE,
		CURRENT_EXAM_ROLE,
		FRIEND_GROUPS,
		DISCUSSION_GROUPS,
		EXAM_MSG,
		WORK_NEW;
		public String getPrefKey() {
			// The constant's name is the preference key, so renaming a constant leaves values
			// stored under the old name unread.
			return "" + this;
		}
	}
	
	public static void put(Key key, String value) {
		PrefUtils.cachePrefs().edit().putString(key.getPrefKey(), value).commit();
	}
	
	public static String get(Key key) {
		return PrefUtils.cachePrefs().getString(key.getPrefKey(), null);
	}

	public static void put(Key key, JSONModel value) {
		put(key,value.getRaw().toString());
	}
	
	public static void putArray(Key key,JSONModel[] value) {
		JSONArray array = new JSONArray();
		for (int i = 0; i < value.length; i++) {
			array.put(value[i].getRaw());
		}
		put(key,array.toString());
	}

	/**
	 * Rebuilds the model through a public constructor taking a JSONObject. Returns null when
	 * nothing is stored, and throws RuntimeException when parsing or construction fails.
	 */
	public static <T extends JSONModel> T get(Key key,Class<T> clazz) {
		String value = get(key);
		try {
			return value == null ? null : clazz.getConstructor(JSONObject.class).newInstance(new JSONObject(value));
		}catch (Exception e){
			DebugUtils.e(e);
			throw new RuntimeException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends JSONModel> T[] getArray(Key key,Class<T> clazz) {
		String value = get(key);
		try {
			if (value != null) {
				JSONArray array = new JSONArray(value);
				// Array.newInstance makes an array of the real element type, so the cast to T[]
				// holds.
				T[] result = (T[]) Array.newInstance(clazz, array.length());
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					result[i] = clazz.getConstructor(JSONObject.class).newInstance(obj);
				}
				return result;
			} 
			// When nothing is stored, the result is an empty array, never null.
			return (T[]) Array.newInstance(clazz, 0);
		}catch (Exception e){
			DebugUtils.e(e);
			throw new RuntimeException(e);
		}
	}
	
	private Cache() {}
	
	private static SharedPreferences getSharedPreferences(Context context, String prefName) { 
		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE); 
	}
	
	/**
	 * Reads true until setFirstLogin has stored false.
	 */
	public static boolean isFirstLogin(Context context) {
		return getSharedPreferences(context, "firstLogin").getBoolean("firstLogin", true);
	}
	
	public static void setFirstLogin(Context context) {
		SharedPreferences sp = getSharedPreferences(context, "firstLogin");
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("firstLogin", false);
		editor.commit();
	}
}

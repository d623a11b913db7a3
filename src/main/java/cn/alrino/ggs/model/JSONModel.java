/*
 * Base for the JSON-backed models. Each one wraps one JSONObject and reads it through typed
 * getters that turn an absent or null key into false, 0, an empty string, null or an empty array,
 * and rethrow other read failures as RuntimeException. The put methods change that same object, so
 * getRaw() reflects them. Nested models are built by reflection through each class's public
 * JSONObject constructor.
 */
package cn.alrino.ggs.model;

import cn.alrino.ggs.util.DebugUtils;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JSONModel {

	/**
	 * Matches the whole value "/Date(n)/" and captures the digits n as milliseconds since the
	 * epoch, so "/Date(1500)/" gives 1500.
	 */
	private static final Pattern DATE_PATTERN = Pattern
			.compile("/Date\\((\\d+)\\)/");

	protected final JSONObject mJsonObj;

	public JSONModel(JSONObject obj) {
		mJsonObj = obj;
	}

	public JSONObject getRaw() {
		return mJsonObj;
	}

	/**
	 * True both for an absent key and for an explicit JSON null, which lets the getters below
	 * return their defaults in either case.
	 */
	protected boolean isNull(String key) {
		return mJsonObj.isNull(key);
	}

	protected boolean getBoolean(String key) {
		try {
			return isNull(key) ? false : mJsonObj.getBoolean(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected int getInt(String key) {
		try {
			return isNull(key) ? 0 : mJsonObj.getInt(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void putInt(String key, int value) {
		try {
			mJsonObj.put(key, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected double getDouble(String key) {
		try {
			return isNull(key) ? 0 : mJsonObj.getDouble(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void putDouble(String key, double value) {
		try {
			mJsonObj.put(key, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected String getString(String key) {
		try {
			return isNull(key) ? "" : mJsonObj.getString(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void putString(String key, String value) {
		try {
			mJsonObj.put(key, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected String[] getStringArray(String key) {
		try {
			String[] strs;
			if (isNull(key)) {
				strs = new String[0];
			} else {
				JSONArray arr = mJsonObj.getJSONArray(key);
				strs = new String[arr.length()];
				for (int i = 0; i < strs.length; i++) {
					strs[i] = arr.getString(i);
				}
			}
			return strs;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/* Parses values of the form "/Date(millis)/"; unparsable values give the epoch */
	protected Date getDate(String key) {
		String dateValue = getString(key);
		if (dateValue == null) {
			return null;
		}
		long date = 0;
		try {
			Matcher m = DATE_PATTERN.matcher(dateValue);
			// The match result is not checked. When the value does not match, group(1) throws and
			// the catch leaves date at 0, as it also does when the digits overflow a long.
			m.matches();
			date = Long.parseLong(m.group(1));
		} catch (Exception e) {
			DebugUtils.e(e);
		}
		return new Date(date);
	}

	protected JSONObject getJSONObject(String key) {
		try {
			return isNull(key) ? null : mJsonObj.getJSONObject(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void putJSONObject(String key, JSONObject obj) {
		try {
			mJsonObj.put(key, obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing JSONObject constructor on clazz, or a value that is not a JSON object, is rethrown
	 * as a RuntimeException.
	 */
	protected <T> T getModel(String key, Class<T> clazz) {
		try {
			return isNull(key) ? null
					: clazz.getConstructor(JSONObject.class).newInstance(
							getJSONObject(key));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected <T> T[] getModelArray(String key, Class<T> clazz) {
		try {
			@SuppressWarnings("unchecked")
			T[] infos;
			if (!isNull(key)) {
				JSONArray array = mJsonObj.getJSONArray(key);
				int len = array.length();
				// Array.newInstance creates an array of the runtime class clazz, since a generic
				// T[] cannot be created directly; each element must itself be a JSON object.
				infos = (T[]) Array.newInstance(clazz, len);
				for (int i = 0; i < infos.length; i++) {
					infos[i] = clazz.getConstructor(JSONObject.class)
							.newInstance(array.getJSONObject(i));
				}
			} else {
				infos = (T[]) Array.newInstance(clazz, 0);
			}
			return infos;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}

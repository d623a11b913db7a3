package cn.alrino.ggs.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers. Unlike android.text.TextUtils, it also joins, splits and escapes.
 */
public class TextUtils {

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Joins the items with glue. With a getter name, each item gives the value of that no-arg
	 * getter instead of toString().
	 */
	public static String implode(String glue, Object[] items, String getterName) {
		return implode(glue, items, getterName, "", "");
	}

	/**
	 * As above, with prefix and suffix put around each item.
	 */
	public static String implode(String glue, Object[] items, String getterName, String prefix, String suffix) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				result.append(glue);
			}
			Object value = items[i];
			if (getterName != null) {
				try {
					Method getter = value.getClass().getMethod(getterName);
					value = getter.invoke(value);
				} catch (Exception e) {
					throw new IllegalArgumentException(e);
				}
			}
			result.append(prefix).append(value).append(suffix);
		}
		return result.toString();
	}

	/**
	 * Splits text at each separator and drops empty parts, so null or "" gives an empty array.
	 */
	public static String[] explode(String separator, String text) {
		List<String> parts = new ArrayList<String>();
		if (text != null) {
			int start = 0;
			while (start <= text.length()) {
				int end = text.indexOf(separator, start);
				if (end < 0) {
					end = text.length();
				}
				if (end > start) {
					parts.add(text.substring(start, end));
				}
				start = end + separator.length();
			}
		}
		return parts.toArray(new String[parts.size()]);
	}

	public static String escapeForXML(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}

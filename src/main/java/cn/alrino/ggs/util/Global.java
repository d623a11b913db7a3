package cn.alrino.ggs.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Input checks and date formatting.
 */
public class Global {
	/** A mainland mobile number: 11 digits, starting with 1. */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	public static String getDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}

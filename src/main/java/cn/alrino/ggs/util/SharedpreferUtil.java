/*
 * Reads and writes String values in the private preference file U_INFO, which the constructor
 * opens once from the given Context.
 */
package cn.alrino.ggs.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedpreferUtil {
	private Context context;
	private String SHARED_DNAME = "U_INFO";
	SharedPreferences sp;

	public SharedpreferUtil(Context context) {
		this.context = context;
		sp = context.getSharedPreferences(SHARED_DNAME, Context.MODE_PRIVATE);
	}
	public void PutInfo(String key,String value){
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	public String GetInfo(String key){
		// A key that was never stored reads back as an empty string, not null.
		String date = sp.getString(key, "");
		return date;
	}
}

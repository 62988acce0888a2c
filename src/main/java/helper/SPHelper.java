/*
 * Reads one string from a named private preferences file.
 */
package helper;

import android.content.Context;

public class SPHelper {
	/* 保存的设置，没有时为 "" */
	public static String getBaseMsg(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE)
				.getString(key, "");
	}
}

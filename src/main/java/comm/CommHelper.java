/*
 * Static helpers used across screens: a visit log in a local SQLite database, colours and button
 * drawables picked from the saved sex value, a loading dialog, music lengths and asset access. Sex
 * "M" picks the blue resources. Any other value picks red, including the "" that SPHelper returns
 * when nothing is saved.
 */
package comm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.example.freemove.R;

import helper.SPHelper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class CommHelper {
	/* assets 中自带的音乐及其时长（毫秒） */
	private static final Map<String, Integer> MUSIC = Collections.singletonMap(
			"relax", 2000);

	/* 记录一次页面访问 */
	public static void insert_visit(Context context, String page) {
		// Each call opens the database (creating it if needed), creates the table on first use,
		// appends one row and closes it again.
		SQLiteDatabase db = context.openOrCreateDatabase("freemove.db",
				Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS visit (page TEXT, visittime INTEGER)");
		db.execSQL("INSERT INTO visit (page, visittime) VALUES (?, ?)",
				new Object[] { page, System.currentTimeMillis() });
		db.close();
	}

	public static int getSysColor(String sex) {
		return "M".equals(sex) ? R.color.blue : R.color.red;
	}

	/* 音乐时长（毫秒），不认识的音乐为 0 */
	public static int getTimer(String musicnm) {
		Integer ms = MUSIC.get(musicnm);
		return ms == null ? 0 : ms;
	}

	public static String getGender(Context context) {
		return SPHelper.getBaseMsg(context, "sex", "sex");
	}

	public static Dialog createLoadingDialog(Context context, String msg,
			String sex) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawableResource(getSysColor(sex));
		return dialog;
	}

	public static int getBtnImage(String sex) {
		return "M".equals(sex) ? R.drawable.bg_bt_blue : R.drawable.bg_bt_red;
	}

	public static FileDescriptor getAssetsFile(Context context, String name) {
		try {
			// A missing asset gives null instead of an IOException, so callers must check for
			// null.
			return context.getAssets().openFd(name).getFileDescriptor();
		} catch (IOException e) {
			return null;
		}
	}

	public static String getMusicNm(String musicnm) {
		// For example, "relax" gives "relax.wav".
		return musicnm + ".wav";
	}
}

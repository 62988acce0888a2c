/*
 * Shows a toast from any thread. ms above 2000 picks the long duration; 2000 or less picks the
 * short one.
 */
package helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastManager {
	/* 也在后台线程中调用，所以在主线程中显示 */
	public static void show(final Context context, final String text, final int ms) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text,
						ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}
}

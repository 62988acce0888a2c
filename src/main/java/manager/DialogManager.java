/*
 * Puts the periodic-test layout, inflated once in the constructor, into a caller's Dialog. Callers
 * set the list's adapter, then showTest installs the layout and shows it. The confirm button only
 * calls the listener, so closing is left to the listener, for example through hide.
 */
package manager;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.example.freemove.R;

/* 阶段测试对话框：测试列表和确定按钮 */
public class DialogManager {
	public interface DialogListener {
		/* 点击确定时调用 */
		void finish();
	}

	private final Dialog dialog;
	private final View view;

	public DialogManager(Dialog dialog, Context context,
			final DialogListener listener) {
		this.dialog = dialog;
		view = LayoutInflater.from(context).inflate(R.layout.dialog_test, null);
		view.findViewById(R.id.bt_conf).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.finish();
			}
		});
	}

	public void setListAdapter(ListAdapter adapter) {
		((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
	}

	public void showTest() {
		dialog.setContentView(view);
		dialog.show();
	}

	public void hide() {
		dialog.dismiss();
	}
}

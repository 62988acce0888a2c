/*
 * Subclasses supply only handler. doInBackground sends the request fixed at construction through
 * HttpHelper.request, and onPostExecute, which AsyncTask runs on the main thread, passes the body
 * on. The strings given to execute are ignored.
 */
package comm;

import android.content.Context;
import android.os.AsyncTask;

import helper.HttpHelper;

import java.util.Map;

/* 后台请求服务器，结果交给主线程的 handler；请求失败时 handler 收到 "" */
public abstract class BaseAsyncTask extends AsyncTask<String, Void, String> {
	private final String url;
	private final Map<String, Object> params;
	private final HttpType type;

	/* message 和 context 留给加载提示，调用者都传 "" */
	public BaseAsyncTask(String url, Map<String, Object> params, HttpType type,
			String message, Context context) {
		this.url = url;
		this.params = params;
		this.type = type;
	}

	@Override
	protected String doInBackground(String... args) {
		try {
			return HttpHelper.request(url, params, type);
		} catch (Exception e) {
			// Catching Exception also turns runtime errors, not just IOException, into "".
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		handler(result);
	}

	public abstract void handler(String param);
}

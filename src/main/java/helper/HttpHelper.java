/*
 * Blocking HTTP over URLConnection. request sends URL-encoded parameters and decodes the reply as
 * UTF-8. download fetches raw bytes with extra request headers, and saveGif writes bytes to a
 * file. Both fetches end in read, which drains the input stream and closes it. For HTTP
 * connections, an error status surfaces there as an IOException from getInputStream.
 */
package helper;

import comm.HttpType;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class HttpHelper {
	/* GET 的参数放在查询串中，POST 的参数放在表单中 */
	public static String request(String url, Map<String, Object> params,
			HttpType type) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			// Pairs come in the map's iteration order. For example, a=1 and b="x y" give
			// "a=1&b=x+y", and a null value is sent as "null".
			form.append(form.length() == 0 ? "" : "&")
					.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		boolean get = type == HttpType.Get;
		// With no parameters, the URL gets no "?".
		URLConnection conn = new URL(get && form.length() > 0 ? url + "?" + form
				: url).openConnection();
		if (!get) {
			conn.setDoOutput(true);
			// Writing a body after setDoOutput(true) makes HttpURLConnection send a POST.
			conn.getOutputStream().write(form.toString().getBytes("UTF-8"));
		}
		return new String(read(conn), "UTF-8");
	}

	public static byte[] download(String url, Map<String, String> headers)
			throws IOException {
		URLConnection conn = new URL(url).openConnection();
		for (Map.Entry<String, String> e : headers.entrySet()) {
			conn.setRequestProperty(e.getKey(), e.getValue());
		}
		return read(conn);
	}

	public static void saveGif(String path, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	private static byte[] read(URLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}

/*
 * Stand-in for the training server at http://www.sample-host.example/api/phone/, which can't be had here.
 * A small working replacement on this machine: it keeps the classes, plans, sessions done, end dates,
 * test standards and advice of stubs/data.json in memory and answers each endpoint that the app calls
 * from the request and that state; the animations are the GIF files in stubs/. The app reaches it
 * through the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=port()), so no URL changes.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TrainingServer {
	private final HttpServer http;
	private final JsonObject data, classes, plans;
	private int advised;

	public TrainingServer(int port) throws IOException {
		try (FileReader in = new FileReader("stubs/data.json")) {
			data = JsonParser.parseReader(in).getAsJsonObject();
		}
		classes = data.getAsJsonObject("classes");
		plans = data.getAsJsonObject("plans");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api/phone/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String form = "POST".equals(ex.getRequestMethod())
				? new String(ex.getRequestBody().readAllBytes(), UTF_8) : ex.getRequestURI().getRawQuery();
		Map<String, String> p = new HashMap<>();
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.equals("down_sport_animate")) {
			File file = new File("stubs", new File(p.get("filename")).getName());
			String token = ex.getRequestHeaders().getFirst("mtoken");
			if (token == null || token.isEmpty()) {
				send(ex, HttpURLConnection.HTTP_UNAUTHORIZED, "no mtoken".getBytes(UTF_8));
			} else {
				send(ex, file.isFile() ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND,
						file.isFile() ? Files.readAllBytes(file.toPath()) : "no file".getBytes(UTF_8));
			}
			return;
		}
		JsonObject plan = plans.getAsJsonObject(String.valueOf(p.get("planid")));
		JsonObject cls = classes.getAsJsonObject(plan != null ? plan.get("classid").getAsString()
				: String.valueOf(p.get("classid")));
		// a call about a plan or a class needs it to exist
		boolean known = cls != null || !p.containsKey("planid") && !p.containsKey("classid");
		JsonObject res = new JsonObject();
		res.addProperty("status", known ? 0 : 1);
		if (known) {
			switch (name) {
			case "get_plan_by_planid":
				res.add("partid", plan.get("partid"));
				res.add("data", cls.get("sports"));
				break;
			case "get_scene_body_sport":
				res.add("data", data.get("scene"));
				break;
			case "finish_plan":
				int done = plan.get("done").getAsInt() + 1;
				plan.addProperty("done", done);
				boolean owed = done < cls.get("sessions").getAsInt();
				boolean late = LocalDate.parse(plan.get("end").getAsString()).isBefore(LocalDate.now());
				res.addProperty("finished", late && owed ? "0" : "1");
				res.add("data", owed ? JsonNull.INSTANCE : cls.get("tests"));
				break;
			case "save_plantest_res":
				int score = Integer.parseInt(p.get("score"));
				JsonArray standard = cls.getAsJsonArray("standard");
				int strength = score < standard.get(0).getAsInt() ? -1 : score > standard.get(1).getAsInt() ? 1 : 0;
				plan.addProperty("score", score);
				res.addProperty("strength", strength);
				res.add("classid", strength < 0 ? cls.get("easier") : strength > 0 ? cls.get("harder") : plan.get("classid"));
				break;
			case "del_plan_by_planid":
				plans.remove(p.get("planid"));
				break;
			case "create_mem_plan":
				int id = plans.size() + 1;
				while (plans.has(String.valueOf(id))) {
					id++;
				}
				JsonObject made = new JsonObject();
				made.addProperty("classid", Integer.parseInt(p.get("classid")));
				made.addProperty("partid", Integer.parseInt(p.get("partid")));
				made.addProperty("plantyp", p.get("plantyp"));
				made.addProperty("done", 0);
				made.addProperty("end", LocalDate.now().plusDays(cls.get("days").getAsInt()).toString());
				plans.add(String.valueOf(id), made);
				res.addProperty("planid", id);
				break;
			case "get_advise":
				JsonArray advice = data.getAsJsonArray("advice");
				res.add("content", advice.get(advised++ % advice.size()));
				break;
			}
		}
		send(ex, HttpURLConnection.HTTP_OK, res.toString().getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}

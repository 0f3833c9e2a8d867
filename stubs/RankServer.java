/*
 * Stand-in for the game's rank server (panda-main.php), for tests and local runs: the real
 * server can't be reached from here. It takes SNet's form POST (field c is the command, field d
 * is "key;secret;data" as SNet.StartServerQuery builds it) and answers as PandaGame.NetProcess
 * reads it:
 *   c=gi  a new numeric player id;
 *   c=ss  data "mode/id/level/score/key", for mode 1 followed by the twelve levels' "best/key":
 *         it keeps each id's best score per mode and level and answers that id's rank there,
 *         1 + the number of better scores.
 * Run alone: java stubs/RankServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RankServer {
	private final HttpServer server;
	private long lastId;
	/** "mode/level" -> id -> best score */
	private final Map<String, Map<Long, Integer>> best = new HashMap<>();

	public RankServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
		}
		String command = form.getOrDefault("c", "");
		String[] param = form.getOrDefault("d", "").split(";", 3);
		String answer = "";
		if (command.equals("gi")) answer = "" + newId();
		if (command.equals("ss") && param.length == 3) answer = "" + rank(param[2].split("/"));
		byte[] reply = (answer + "\n").getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private synchronized long newId() {
		return ++lastId;
	}

	private synchronized long rank(String[] data) {
		String mode = data[0];
		long id = Long.parseLong(data[1]);
		record(mode + "/" + data[2], id, Integer.parseInt(data[3]));
		if (mode.equals("1"))
			for (int level = 0; 5 + 2 * level < data.length; level++)
				record(mode + "/" + level, id, Integer.parseInt(data[5 + 2 * level]));
		Map<Long, Integer> scores = best.get(mode + "/" + data[2]);
		int own = scores.get(id);
		return 1 + scores.values().stream().filter(score -> score > own).count();
	}

	private void record(String board, long id, int score) {
		best.computeIfAbsent(board, b -> new HashMap<>()).merge(id, score, Math::max);
	}

	public static void main(String[] args) throws IOException {
		RankServer server = new RankServer(Integer.parseInt(args[0]));
		System.out.println("Rank server stand-in on http://127.0.0.1:" + server.getPort() + "/panda-main.php");
	}
}

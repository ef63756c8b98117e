package com.belbevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the servers that DyJarLib calls: the OEM lookup server (port 8090) and the download
 * servers (port 80), on 127.0.0.1; stubs/hosts maps their host names here. GET
 * /api/v001/utilOEMLoopup checks the request's sign against the web key (system property
 * standin.webkey) and answers the TV maker's OEM code; any other path is the file of that path
 * under the folder given at start, 403 for a folder there, or 404.
 * From the command line: java -cp target/test-classes com.belbevo.stubs.StandInServer [folder]
 */
public class StandInServer implements HttpHandler {
	/** TV makers, by brand or manufacturer in lower case, and the OEM codes that DyJarLib knows */
	private static final Map<String, Integer> MAKERS = new HashMap<>();
	static {
		MAKERS.put("tcl", 28);
		MAKERS.put("hisense", 29);
		MAKERS.put("konka", 33);
		MAKERS.put("changhong", 42);
		MAKERS.put("skyworth", 43);
		MAKERS.put("letv", 48);
	}

	private final File folder;
	private final String webKey = System.getProperty("standin.webkey", "YOUR_WEB_KEY");
	private final List<HttpServer> servers = new ArrayList<>();

	private StandInServer(File folder) {
		this.folder = folder;
	}

	public static StandInServer start(File folder) throws IOException {
		StandInServer stub = new StandInServer(folder);
		for (int port : new int[] { 8090, 80 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", stub);
			server.start();
			stub.servers.add(server);
		}
		return stub;
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		int status = 200;
		byte[] body;
		if (path.equals("/api/v001/utilOEMLoopup")) {
			body = lookup(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else if (file.isDirectory()) {
			status = 403;
			body = "forbidden".getBytes("UTF-8");
		} else {
			status = 404;
			body = "not found".getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String lookup(String rawQuery) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String pair : String.valueOf(rawQuery).split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		int lastoem;
		try {
			lastoem = Integer.parseInt(q.get("lastoem"));
		} catch (NumberFormatException e) {
			lastoem = 0;
		}
		String sign = md5(q.get("brand") + q.get("device") + q.get("manufacturer") + q.get("model") + q.get("product")
				+ q.get("user") + lastoem + q.get("oempackage") + webKey);
		if (!sign.equals(q.get("sign")))
			return "{\"status\":101}";
		Integer oem = MAKERS.get(String.valueOf(q.get("brand")).toLowerCase(Locale.ROOT));
		if (oem == null)
			oem = MAKERS.get(String.valueOf(q.get("manufacturer")).toLowerCase(Locale.ROOT));
		if (oem == null && lastoem != 0)
			oem = lastoem;
		return oem == null ? "{\"status\":102}" : "{\"status\":100,\"oemcode\":" + oem + "}";
	}

	private static String md5(String s) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/www");
		start(folder);
		System.out.println("StandInServer: 127.0.0.1:8090 and :80, files from " + folder.getAbsolutePath());
	}
}

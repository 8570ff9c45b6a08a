/*
 * Stand-in for a remote application-server instance whose REST services the gateway's discovery
 * lists (com.adobe.amp.util.DiscoveryUtils). Such a server can't be had. It serves, on 127.0.0.1,
 * the Swagger 2 documents of a folder: <context>/services lists them, <context>/services/<name> is
 * the document <name>.json, and <context>/services/<name>/<resource> that document with only the
 * paths below /<resource>. Start: java -cp "target/classes:target/lib/*" cfrest.RestServices
 * [port] [folder] [context] (24510, stubs/cfrest/services and /rest by default).
 */
package cfrest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;

public class RestServices {

	private static final ObjectMapper JSON = new ObjectMapper();

	public static HttpServer start(int port, File folder, String context) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(context + "/services", exchange -> {
			String[] parts = exchange.getRequestURI().getPath().substring(context.length() + "/services".length()).split("/");
			try {
				if (parts.length <= 1) {
					ArrayNode list = JSON.createArrayNode();
					File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
					for (File file : files == null ? new File[0] : files) {
						ObjectNode doc = (ObjectNode) JSON.readTree(file);
						list.addObject().put("name", file.getName().replaceFirst("\\.json$", ""))
								.put("title", doc.path("info").path("title").asText()).put("basePath", doc.path("basePath").asText());
					}
					send(exchange, 200, JSON.writeValueAsBytes(list));
					return;
				}
				File file = new File(folder, parts[1] + ".json");
				if (!file.isFile()) {
					send(exchange, 404, "{\"error\":\"no such service\"}".getBytes());
					return;
				}
				ObjectNode doc = (ObjectNode) JSON.readTree(file);
				if (parts.length > 2) {
					for (Iterator<Map.Entry<String, com.fasterxml.jackson.databind.JsonNode>> it = doc.with("paths").fields(); it.hasNext();) {
						String path = it.next().getKey();
						if (!path.equals("/" + parts[2]) && !path.startsWith("/" + parts[2] + "/")) {
							it.remove();
						}
					}
				}
				send(exchange, 200, JSON.writeValueAsBytes(doc));
			} catch (IOException e) {
				send(exchange, 500, ("{\"error\":" + JSON.writeValueAsString(String.valueOf(e.getMessage())) + "}").getBytes());
			}
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 24510;
		File folder = new File(args.length > 1 ? args[1] : "stubs/cfrest/services");
		start(port, folder, args.length > 2 ? args[2] : "/rest");
		System.out.println("REST services of " + folder + " on 127.0.0.1:" + port);
	}
}

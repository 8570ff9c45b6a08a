/*
 * Stand-in for the vendor's hot-fix update server, which can't be had. It serves, on 127.0.0.1,
 * /updates.xml listing one update and /<id>.jar, that update's installer: a HotfixInstaller jar
 * packed from this build's classes. Start: java -cp target/classes pmsupdate.UpdateFeed [port].
 */
package pmsupdate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Builds the installer jar once in memory and hashes it with SHA-256 into lowercase hex. It puts
 * that checksum, the file name and a loopback download link on the given port into one update
 * entry. Both contexts then answer with status 200 and these same fixed bytes.
 */
public class UpdateFeed {

	public static HttpServer start(int port, String id, String buildNo) throws Exception {
		byte[] jar = installerJar(id, buildNo);
		StringBuilder checksum = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(jar)) {
			checksum.append(String.format("%02x", b));
		}
		String fileName = id + ".jar";
		byte[] xml = ("<updates><update><id>" + id + "</id><buildNo>" + buildNo + "</buildNo><fileName>" + fileName
				+ "</fileName><downloadLink>http://127.0.0.1:" + port + "/" + fileName + "</downloadLink><checksum>"
				+ checksum + "</checksum></update></updates>\n").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/updates.xml", exchange -> reply(exchange, xml));
		server.createContext("/" + fileName, exchange -> reply(exchange, jar));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 9104, "hf-2021-00001", "1");
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] installerJar(String id, String buildNo) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, HotfixInstaller.class.getName());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
				InputStream installer = UpdateFeed.class.getResourceAsStream("HotfixInstaller.class")) {
			jar.putNextEntry(new JarEntry("pmsupdate/HotfixInstaller.class"));
			installer.transferTo(jar);
			jar.putNextEntry(new JarEntry("pmsupdate/update.properties"));
			jar.write(("id=" + id + "\nbuildNo=" + buildNo + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}
}

/*
 * Maps the request's path info onto a file under the analytics folder and serves it only if the
 * normalized path still lies inside that folder and is a regular file. The file is then streamed
 * with its length and, when the container knows one, its MIME type.
 */
package com.adobe.amp.kibana.loader;

import com.adobe.amp.spi.util.AMPDirectoryStructure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the analytics UI's static files from the wwwroot/analytics folder of the server home.
 * A folder gives its index.html.
 */
public class AnalyticsServlet extends HttpServlet {
	private static final long serialVersionUID = 3243920453271869305L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Path root = Paths.get(AMPDirectoryStructure.getWebRoot(true), "analytics").normalize();
		// With no path info, meaning the servlet's own URL, the request is treated as the folder
		// root and so gets index.html.
		String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
		if (path.endsWith("/")) {
			path += "index.html";
		}
		// substring(1) drops the leading slash so that resolve treats the path as relative.
		// normalize folds "..", so "/../x" lands outside root and the check below answers 404.
		Path file = root.resolve(path.substring(1)).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String type = getServletContext().getMimeType(file.getFileName().toString());
		if (type != null) {
			resp.setContentType(type);
		}
		resp.setContentLengthLong(Files.size(file));
		Files.copy(file, resp.getOutputStream());
	}
}

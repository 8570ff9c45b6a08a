package com.adobe.amp.connector.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * The canonical path, or the absolute path when it cannot be resolved.
	 */
	public static String getPath(File f) {
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}

	/**
	 * Turns both '/' and '\' into this platform's separator.
	 */
	public static String normalizeSeparator(String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * Copies the tree under src to dest, creating dest.
	 */
	public static void copyDir(File src, File dest) throws IOException {
		Path from = src.toPath();
		Path to = dest.toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}
}

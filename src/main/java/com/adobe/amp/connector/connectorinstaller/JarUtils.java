/*
 * Reads single entries out of a jar whose path is fixed at construction: one method reports an
 * entry's modification time, and the other copies an entry's bytes to a file. Each call opens and
 * closes the jar itself, so no handle is kept between calls.
 */
package com.adobe.amp.connector.connectorinstaller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads entries of the installer's own jar.
 */
class JarUtils {

    private String jarPath;

    JarUtils(String jarPath) {
        this.jarPath = jarPath;
    }

    /**
     * The entry's time, or 0 when the jar or the entry is missing.
     */
    long getLastModified(String entry) {
        try (JarFile jar = new JarFile(jarPath)) {
            JarEntry e = jar.getJarEntry(entry);
            // ZipEntry.getTime returns -1 when the entry has no time set, so callers can get -1 as
            // well as 0.
            return e == null ? 0 : e.getTime();
        } catch (IOException e) {
            return 0;
        }
    }

    void extractToFile(String entry, String dest) throws IOException {
        try (JarFile jar = new JarFile(jarPath)) {
            JarEntry e = jar.getJarEntry(entry);
            if (e == null) {
                // A missing entry is reported by this exception, naming the entry and the jar. A
                // missing or unreadable jar fails earlier, in the JarFile constructor, with an
                // IOException.
                throw new FileNotFoundException(entry + " (" + jarPath + ")");
            }
            try (InputStream in = jar.getInputStream(e)) {
                // REPLACE_EXISTING overwrites an existing destination file; without it, Files.copy
                // fails with FileAlreadyExistsException.
                Files.copy(in, Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

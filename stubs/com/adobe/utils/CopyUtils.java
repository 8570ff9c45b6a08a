/*
 * Stand-in for the file utility library of the vendor's installers (com.adobe.utils), which ships
 * only inside those installers and can't be had. It holds the members the installer actions call
 * and does the copying, moving, deleting and editing they rely on. A source that does not exist
 * is nothing to copy; any other failure throws UncheckedIOException.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CopyUtils {
    private final List<File> copiedFiles = new ArrayList<>();

    /**
     * Copies the contents of src into dst, replacing files of the same name, and keeps the list
     * of copies for setFilePerm.
     */
    public void copyDirectory(File src, File dst, InstallerProxy proxy) {
        copiedFiles.addAll(copy(src.toPath(), dst.toPath()));
    }

    /**
     * Makes the files copied so far readable by everyone and writable by their owner.
     */
    public void setFilePerm(InstallerProxy proxy) {
        for (File file : copiedFiles) {
            file.setReadable(true, false);
            file.setWritable(true, true);
        }
    }

    public static void copyFolder(String src, String dst, InstallerProxy proxy) {
        copy(Paths.get(src), Paths.get(dst));
    }

    public static void copyFolder(String src, String dst, UninstallerProxy proxy) {
        copy(Paths.get(src), Paths.get(dst));
    }

    public static void copyFileToFolder(String file, String dir, InstallerProxy proxy) {
        Path source = Paths.get(file);
        copy(source, Paths.get(dir).resolve(source.getFileName()));
    }

    public static void copyFile(String src, String dst, InstallerProxy proxy) {
        copy(Paths.get(src), Paths.get(dst));
    }

    public static void copyFile(String src, String dst, UninstallerProxy proxy) {
        copy(Paths.get(src), Paths.get(dst));
    }

    /**
     * Moves the folder src into the folder dst, as dst/<name of src>, merging with what is there.
     */
    public static void moveFolderToFolder(String src, String dst, InstallerProxy proxy) {
        Path source = Paths.get(src);
        copy(source, Paths.get(dst).resolve(source.getFileName()));
        delete(source, true);
    }

    public static void deleteDir(String dir, InstallerProxy proxy) {
        delete(Paths.get(dir), true);
    }

    public static void deleteDir(String dir, UninstallerProxy proxy) {
        delete(Paths.get(dir), true);
    }

    public static void deleteFile(String file, UninstallerProxy proxy) {
        delete(Paths.get(file), true);
    }

    /**
     * Empties the folder and keeps it.
     */
    public static void cleanUpDir(String dir, UninstallerProxy proxy) {
        for (File child : children(dir)) {
            delete(child.toPath(), true);
        }
    }

    /**
     * Deletes the files directly in the folder, and keeps its subfolders.
     */
    public static void cleanUpOnlyFilesInDir(String dir, UninstallerProxy proxy) {
        for (File child : children(dir)) {
            if (child.isFile())
                delete(child.toPath(), false);
        }
    }

    /**
     * Every file and folder below dir, in path order.
     */
    public static List<File> getFileListing(File dir) throws FileNotFoundException {
        if (!dir.isDirectory())
            throw new FileNotFoundException(dir.getPath());
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            return paths.skip(1).sorted().map(Path::toFile).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Replaces searchText with replaceText in the file, unless the file already holds
     * alreadyPresentMarker. replaceAll replaces every occurrence rather than the first; isRegex
     * takes searchText as a regular expression. When defaultInstName is given, replaceText names
     * currentInstName in its place.
     */
    public static void updateFile(String file, String searchText, String replaceText, String alreadyPresentMarker, boolean replaceAll,
            boolean isRegex, String defaultInstName, String currentInstName) {
        Path path = Paths.get(file);
        try {
            String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            if (alreadyPresentMarker != null && content.contains(alreadyPresentMarker))
                return;
            if (defaultInstName != null && !defaultInstName.isEmpty())
                replaceText = replaceText.replace(defaultInstName, currentInstName);
            String regex = isRegex ? searchText : java.util.regex.Pattern.quote(searchText);
            String replacement = java.util.regex.Matcher.quoteReplacement(replaceText);
            content = replaceAll ? content.replaceAll(regex, replacement) : content.replaceFirst(regex, replacement);
            Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<File> copy(Path src, Path dst) {
        List<File> copied = new ArrayList<>();
        if (!Files.exists(src))
            return copied;
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path from : (Iterable<Path>) paths::iterator) {
                Path to = dst.resolve(src.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.toAbsolutePath().getParent());
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    copied.add(to.toFile());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return copied;
    }

    private static void delete(Path path, boolean recursive) {
        if (!Files.exists(path))
            return;
        try (Stream<Path> paths = recursive ? Files.walk(path) : Stream.of(path)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File[] children(String dir) {
        File[] children = new File(dir).listFiles();
        return children == null ? new File[0] : children;
    }
}

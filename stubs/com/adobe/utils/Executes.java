/*
 * Stand-in for the command runner of the vendor's installer utility library (com.adobe.utils),
 * which ships only inside those installers and can't be had.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Executes {

    /**
     * Runs the command line, split on white space, and waits for it. Returns its error output,
     * with the standard output after it unless errorsOnly; a failing command with no such output
     * gives its exit value. An empty result means success.
     */
    public static String exec(String commandLine, boolean errorsOnly, InstallerProxy proxy) {
        try {
            File out = File.createTempFile("exec", ".out");
            try {
                Process process = new ProcessBuilder(commandLine.trim().split("\\s+")).redirectOutput(out).start();
                String result = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                int exitValue = process.waitFor();
                if (!errorsOnly)
                    result = (result + "\n" + Files.readString(out.toPath())).trim();
                return result.isEmpty() && exitValue != 0 ? "Exit value " + exitValue + ": " + commandLine : result;
            } finally {
                out.delete();
            }
        } catch (IOException e) {
            return e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return e.getMessage();
        }
    }
}

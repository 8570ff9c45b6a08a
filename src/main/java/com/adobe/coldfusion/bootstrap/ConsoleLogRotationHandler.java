/*
 * Redirects System.out and System.err into coldfusion-out.log and coldfusion-error.log in the log
 * directory and rotates them by size. handleConsoleLogRotation reads limits from neo-logging.xml,
 * using 20 MB and 20 backups when that read fails, then starts a low-priority thread that checks
 * both files every minute. checkLogRotation renames an oversized file through doLogRotation and
 * reopens the shared static stream. The thread then swaps that stream into the FilePrintStream
 * installed as System.out or System.err.
 */
package com.adobe.coldfusion.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ConsoleLogRotationHandler {

	private static String COLDFUSION_HOME = System.getProperty("coldfusion.home");
	private static String COLDFUSION_LOG_DIR = COLDFUSION_HOME + File.separator + "logs";
	/**
	 * Size limit in bytes; a file is rotated only when strictly larger.
	 */
	public static long MAX_FILESIZE;
	public static int MAX_BACKUP_FILES;
	/**
	 * Current append streams for the two logs, shared by the thread and checkLogRotation, which
	 * closes and replaces them on rotation.
	 */
	private static FileOutputStream fout = null;
	private static FileOutputStream ferror = null;

	public static void handleConsoleLogRotation() {
		if (!parseNeoLoggingFile()) {
			// 20971520 bytes is 20 × 1048576, i.e. 20 MB.
			MAX_FILESIZE = 20971520L;
			MAX_BACKUP_FILES = 20;
		}
		Thread t = new Thread(new Runnable() {
			private FilePrintStream outPrintStream;
			private FilePrintStream errorPrintStream;

			public void run() {
				File outFile = new File(COLDFUSION_LOG_DIR + File.separator + "coldfusion-out.log");
				File errorFile = new File(COLDFUSION_LOG_DIR + File.separator + "coldfusion-error.log");
				try {
					// The loop ends only on an exception, such as an interrupt during sleep; the
					// thread then returns silently and the installed streams stay in place.
					while (true) {
						if (checkLogRotation(outFile)) {
							// till the time log rotation is checked fout won't created.
							if (fout == null) {
								fout = new FileOutputStream(outFile, true);
							}
							if(Objects.isNull(outPrintStream)) {
								// first pass only: wrap the stream and install it as System.out.
								outPrintStream = new FilePrintStream(fout);
								System.setOut(outPrintStream);
							}
							// set output stream in PrintStream.
							outPrintStream.setOutputStream(fout);
						}

						if (checkLogRotation(errorFile)) {
							if (ferror == null) {
								ferror = new FileOutputStream(errorFile, true);
							}
							if(Objects.isNull(errorPrintStream)) {
								// first pass only: wrap the stream and install it as System.err.
								errorPrintStream = new FilePrintStream(ferror);
								System.setErr(errorPrintStream);
							}
							// set output stream in PrintStream.
							errorPrintStream.setOutputStream(ferror);
						}
						// Polling once a minute means a file can grow past the limit by up to a
						// minute of output.
						Thread.sleep(60000L);
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		// Priority 1 is Thread.MIN_PRIORITY.
		t.setPriority(1);
		t.start();
	}

	/**
	 * A name containing "-out" selects fout; any other file uses ferror. A missing file is created
	 * empty. The method returns false only on IOException, and the caller then leaves its stream
	 * untouched for that pass.
	 */
	private static boolean checkLogRotation(File file) {
		try {
			if (file.exists()) {
				long outSize = file.length();
				if (outSize > MAX_FILESIZE) {
					if (file.getName().indexOf("-out") != -1) {
						if (fout != null) {
							fout.close();
							fout = null;
						}
						doLogRotation(file);
						// After the rename, the stream is reopened in append mode on a fresh file
						// at the original path.
						fout = new FileOutputStream(file, true);
					} else  {
						if(ferror != null) {
							ferror.close();
							ferror = null;
						}
						doLogRotation(file);
						ferror = new FileOutputStream(file, true);
					}
				}
			}
			if(!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			// Ignore any log file exceptions
			return false;
		} return true;
	}

	/**
	 * Strips only a trailing ".log" at the last period: "coldfusion-out.log" becomes
	 * "coldfusion-out". A period at position 0 is kept.
	 */
	private static String removeExtensionFromName(String name) {
		if (!name.endsWith(".log")) {
			return name;
		}
		int lastPeriodPos = name.lastIndexOf(46);
		if (lastPeriodPos > 0) {
			name = name.substring(0, lastPeriodPos);
		}
		return name;
	}

	/**
	 * Finds the first free backup index and shifts files up by one. With a limit of 20, when
	 * x.1.log and x.2.log exist, i is 3, so .2 goes to .3, .1 to .2, and x.log to x.1.log. When 1
	 * through 19 all exist, x.20.log is deleted first.
	 */
	private static void doLogRotation(File outFile) {
		int i = 1;

		String fPath = outFile.getAbsolutePath();
		for (; i < MAX_BACKUP_FILES; i++) {
			String tmpFName = removeExtensionFromName(fPath) + "." + Integer.toString(i) + ".log";
			if (!new File(tmpFName).exists()) {
				break;
			}
		}
		if (i == MAX_BACKUP_FILES) {
			String tmpFName = removeExtensionFromName(fPath) + "." + Integer.toString(i) + ".log";
			new File(tmpFName).delete();
		}

		int j = i;
		while (j > 0) {
			File f1 = new File(removeExtensionFromName(fPath) + "." + Integer.toString(j) + ".log");

			File f2 = null;
			if (--j == 0) {
				f2 = outFile;
			} else {
				f2 = new File(removeExtensionFromName(fPath) + "." + Integer.toString(j) + ".log");
			}
			if ((!f1.exists()) && (f2.exists()))
				f2.renameTo(f1);
		}
	}

	/**
	 * Returns false when the file is missing or anything fails while parsing. Each var element is
	 * matched on any attribute's value, and its setting is read from the text two element levels
	 * inside it.
	 */
	private static boolean parseNeoLoggingFile() {
		File neoXML = new File(
				COLDFUSION_HOME + File.separator + "lib" + File.separator + "neo-logging.xml");
		if (!neoXML.exists()) {
			return false;
		}

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(neoXML);
			NodeList nodes = dom.getElementsByTagName("var");
			if (nodes != null) {
				if (nodes.item(0) != null) {
					for (int i = 0; i < nodes.getLength(); i++) {
						NamedNodeMap attrs = nodes.item(i).getAttributes();
						for (int j = 0; (j < attrs.getLength()) && (attrs.item(j) != null); j++) {
							if (attrs.item(j).getNodeValue().equals("maxOutLogSize")) {
								// The size is in megabytes and scaled before truncation: "1.5"
								// becomes 1572864 bytes.
								MAX_FILESIZE = (long) (Float
										.parseFloat(nodes.item(i).getChildNodes().item(0).getChildNodes().item(0).getNodeValue())
										* 1048576l);
							}
							else if(attrs.item(j).getNodeValue().equals("maxOutFileBackup")) {
								// The backup count is parsed as a float and truncated, so "20.9"
								// gives 20.
								MAX_BACKUP_FILES = new Float(nodes.item(i).getChildNodes().item(0).getChildNodes().item(0).getNodeValue()).intValue();
							}
							else if(attrs.item(j).getNodeValue().equals("logDirectory")) {
								// Takes effect only because the thread builds its file paths after
								// this parse has run.
								COLDFUSION_LOG_DIR = nodes.item(i).getChildNodes().item(0).getChildNodes().item(0).getNodeValue();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}
}

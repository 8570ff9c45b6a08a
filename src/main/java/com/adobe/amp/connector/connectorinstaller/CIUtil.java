package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.launcher.JRunPumpStreamHandler;
import com.adobe.amp.connector.logger.FileLogEventHandler;
import com.adobe.amp.connector.logger.Logger;
import com.adobe.amp.connector.logger.LoggerService;
import com.adobe.amp.connector.util.FileUtils;
import com.adobe.amp.connector.util.GeneralizedURLDecoder;
import com.adobe.amp.connector.util.RB;
import com.adobe.amp.connector.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;

/**
 * Static helpers for the connector installer. Directory paths are worked out on first use and
 * cached in static fields, and one shared logger is used for all messages.
 */
public final class CIUtil {
	private static String jarDir;

	/**
	 * Used as the resource name to look up on the classpath. getJarDir() replaces it with the real
	 * archive name when the code runs from a .jar or .zip.
	 */
	private static String jarFile = "wsconfig.jar";

	private static String jrunDir;

	private static String cfConfigDir;

	private static boolean isRunningDebugger = false;

	/**
	 * This logs messages through the Logger class
	 */
	private static Logger logger;

	private static FileLogEventHandler handler;

	private static boolean logToStderr = false;

	static {
		// This must be called so that jarDir is set correctly when the class is
		// first loaded
		getJarDir();
	}

	public static void exit(int code) {
		System.exit(code);
	}

	public static String getJarFilename() {
		return jarFile;
	}

	/**
	 * Returns the current directory (without the trailing separator, i.e.
	 * without '/' or '\')
	 */
	public static String getCurrentDir() {
		String currentDir = System.getProperty("user.dir");

		if ((currentDir != null) && currentDir.endsWith(File.separator)) {
			currentDir = currentDir.substring(0, currentDir.length() - 1);
		}

		return currentDir;
	}

	/**
	 * Returns the directory where the JAR file is located
	 */
	public static String getJarDir() {
		// Computed once and cached. The static initializer calls this before createLogger(), so
		// this first logDebug goes nowhere.
		if (jarDir == null) {
			// Set jarDir, the directory where the JAR file is located
			jarDir = CIUtil.class.getProtectionDomain().getCodeSource().getLocation().getFile();
			// The location URL keeps escapes such as %20, so decode it before treating it as a
			// file path: "/opt/cf%20x/wsconfig.jar" becomes "/opt/cf x/wsconfig.jar".
			jarDir = GeneralizedURLDecoder.decode(jarDir, "UTF-8");

			// The ".jar" or ".zip" can appear anywhere in the path, not only at the end.
			if ((jarDir.lastIndexOf(".jar") >= 0) || (jarDir.lastIndexOf(".zip") >= 0)) {
				File d = new File(jarDir);
				jarDir = d.getParent();
				jarFile = d.getName();
				isRunningDebugger = false;
			} else {
				// We're not running code from the JAR file
				URL url = CIUtil.class.getClassLoader().getResource(jarFile);
				if (url != null) {
					File d = new File(url.getFile());
					jarDir = d.getParent();
				} else {
					// With an empty jarDir, derived paths start at the root: getJRunDir() then
					// gives "/connectors" on Unix.
					jarDir = "";
				}
				// When this is true, extractConnector() ignores its force flag.
				isRunningDebugger = true;
			}

			logDebug(RB.getString(CIUtil.class, "CIUtil.DirIs", "jarDir", jarDir));
		}

		return jarDir;
	}

	/**
	 * Returns the 'connectors' directory under the JAR directory, and creates
	 * it if it does not exist
	 */
	public static String getJRunDir() {
		// mkdir() creates only the last level, so the JAR directory must already exist. A failure
		// is only logged, and the path is returned anyway.
		if (jrunDir == null) {
			jrunDir = getJarDir() + File.separator + "connectors";

			File d = new File(jrunDir);

			if (!d.isDirectory() && !d.mkdir()) {
				logError(RB.getString(CIUtil.class, "ConnectorInstaller.WriteDirErr", d.getPath()));
			}

			logDebug(RB.getString(CIUtil.class, "CIUtil.DirIs", "jrunDir", jrunDir));
		}

		return jrunDir;
	}

	/**
	 * Returns the ColdFusion 'config' directory, taken from coldfusion.home in
	 * the coldfusion.config file if it is set
	 */
	public static String getCfConfigDir() {
		if (cfConfigDir == null) {
			File temp = new File(getJarDir());
			// The default is two levels above the JAR directory. For jarDir /a/b/c this gives
			// /a/config, and the properties are read from /a/b/bin/coldfusion.config.
			cfConfigDir = temp.getParentFile().getParentFile() + File.separator + "config";

			// Retrieve the parent / coldfusion.home from the coldfusion.config
			// file
			String apimColdfusionConfig = temp.getParent() + "/bin/coldfusion.config";
			Properties props = new Properties();

			// A missing or unreadable file is ignored and the default stays.
			try (FileReader fr = new FileReader(apimColdfusionConfig)) {
				props.load(fr);
			} catch (Exception e) {
			}

			String cfHome = props.getProperty("coldfusion.home");
			if (cfHome != null && !cfHome.equals("")) {
				// The value is taken relative to coldfusion.home's parent: /x/cfusion gives
				// /x/config.
				cfConfigDir = new File(cfHome).getParent() + File.separator + "config";
			}

			logDebug(RB.getString(CIUtil.class, "CIUtil.DirIs", "cfConfigDir", cfConfigDir));
		}

		return cfConfigDir;
	}

	/**
	 * Deletes recursively, but only paths whose text contains the connectors directory path. This
	 * is a substring test, not a prefix test. Failures are logged and never reported to the
	 * caller.
	 */
	public static void deleteDir(File f) {
		if ((f == null) || !f.isDirectory()) {
			return;
		}

		// Only delete subdirs of the connectors directory

		if (f.getPath().indexOf(getJRunDir()) < 0) {
			logError(RB.getString(CIUtil.class, "ConnectorInstaller.DirNotFound", f));
			return;
		}

		File[] list = f.listFiles();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					deleteDir(list[i]);
				} else {
					if (list[i].delete()) {
						if (Trace.ci) {
							Trace.trace(RB.getString(CIUtil.class, "ConnectorInstaller.DeleteFile", list[i].getPath()));
						}
					} else {
						logDebug(RB.getString(CIUtil.class, "ConnectorInstaller.DeleteFileErr", list[i].getPath()));
					}
				}
			}
		}

		if (f.delete()) {
			logDebug(RB.getString(CIUtil.class, "ConnectorInstaller.DeleteDir", f.getPath()));
		} else {
			logDebug(RB.getString(CIUtil.class, "ConnectorInstaller.DeleteDirErr", f.getPath()));
		}
	}

	/**
	 * Copies to the first unused name filePath.N, starting at N = 1. If x.1 and x.2 exist, the
	 * copy goes to x.3. Lines are rewritten with the platform line separator. If the source is
	 * missing, nothing is written.
	 */
	public static void backupFile(String filePath) throws Exception {

		int sequence = 1;
		String backupfile = filePath + "." + sequence;
		File backupFile = new File(backupfile);

		for (; backupFile.exists(); backupFile = new File(backupfile)) {
			sequence++;
			backupfile = filePath + "." + sequence;
		}

		File sourceFile = new File(filePath);

		if (sourceFile.exists()) {
			BufferedReader reader = null;
			PrintWriter writer = null;

			try {
				reader = new BufferedReader(new FileReader(sourceFile));
				writer = new PrintWriter(new BufferedWriter(new FileWriter(backupFile)));

				String line = null;
				while ((line = reader.readLine()) != null) {
					writer.println(line);
				}

				writer.flush();
			} catch (IOException io) {
				throw io;
			} finally {
				try {
					// Either stream may still be null if opening failed; the empty catch blocks
					// cover that.
					reader.close();
				} catch (Exception e) {
				}

				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Make a backup of a the given directory.The backup is made in the backup folder in parent dir. If the backup dir
	 * doesnot exist it will be created.
	 * 
	 * @param srcDir
	 *            the directory to be backed up.
	 * @throws IOException
	 */
	public static void backupDir(File srcDir) throws IOException {
		if (srcDir == null) {
			return;
		}
		String srcDirName = srcDir.getName();
		File backupDir = srcDir.getParentFile();
		if (backupDir == null) {
			return;
		}
		// Backups go to a "backup" folder next to the source: /a/b/src is copied to
		// /a/b/backup/src.1, then src.2, and so on.
		backupDir = new File(backupDir.getCanonicalPath() + File.separator + "backup" + File.separator);

		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}

		backupDir.setWritable(true);

		String dirPath = backupDir.getCanonicalPath() + File.separator + srcDirName;
		int sequence = 1;
		String backupdir = dirPath + "." + sequence;
		backupDir = new File(backupdir);

		for (; backupDir.exists(); backupDir = new File(backupdir)) {
			sequence++;
			backupdir = dirPath + "." + sequence;
		}

		// The backup folder is created even when srcDir does not exist.
		if (srcDir.exists()) {
			FileUtils.copyDir(srcDir, backupDir);
		}
	}

	/**
	 * Quotes the given path name if /needed/, required, i.e. if we're running
	 * on Windows and the path contains any spaces.
	 */
	public static String quotePath(String path) {
		// The path must be non-null and non-empty, because charAt(0) is read. Quoting happens only
		// on Windows, detected by the '\' separator.
		if ((File.separatorChar == '\\') && (path.charAt(0) != '"') && (path.indexOf(' ') >= 0)) {
			return "\"" + path + "\"";
		} else {
			return path;
		}
	}

	/**
	 * Opposite of quotePath(), i.e. call this method on paths read from
	 * wsconfig.xml. It strips the quotes on every platform, because
	 * wsconfig.properties stores an empty field as "" everywhere.
	 */
	public static String unquotePath(String path) {
		// Same precondition as quotePath(): the path must be non-null and non-empty.
		if ((path.length() > 1) && (path.charAt(0) == '"') && (path.charAt(path.length() - 1) == '"')) {
			path = path.substring(1, path.length() - 1);
		}

		return path;
	}

	public static String unquoteString(String str) {
		// The length check leaves a lone "\"" unchanged.
		if (str.startsWith("\"") && str.endsWith("\"") && (str.length() >= 2)) {
			str = str.substring(1, str.length() - 1);
		}

		return str;
	}

	/**
	 * Return the path of the given File object as a string.The returned
	 * path is the canonical path if possible,else its the absolute path.
	 * 
	 * @param f the file object.
	 * @return the path of the given File object as a string.
	 */
	public static String getPath(File f) {
		// Falls back to the absolute path when canonical resolution fails.
		String s = "";
		try {
			s = f.getCanonicalPath();
		} catch (IOException e) {
			s = f.getAbsolutePath();
		}
		return s;
	}

	/**
	 * Extracts 'resource' from the JAR file to 'dest' (with full file path) and sets the permission to executable
	 * (Unix only).
	 */
	static boolean extractConnector(String resource, String dest, boolean force) throws IOException {
		boolean isExtracted = false;
		String jarFileName = getJarDir() + File.separator + CIUtil.jarFile;
		File jarFile = new File(jarFileName);
		File destFile = new File(dest);
		JarUtils jar = new JarUtils(jarFileName);

		// Extracts when forced (unless running from a classpath directory), or when the entry is
		// newer than the file. A missing destination has lastModified 0, so it is extracted
		// whenever the entry has a positive timestamp.
		if ((force && !isRunningDebugger) || (destFile.lastModified() < jar.getLastModified(resource))) {
			jar.extractToFile(resource, dest);
			CIUtil.makeExecutable(dest);

			logDebug(RB.getString(CIUtil.class, "ConnectorInstaller.CreateFile", dest));
			isExtracted = true;
		} else if (Trace.ci) {
			Trace.trace(RB.getString(CIUtil.class, "CI.FileNotExtracted", dest, resource, jarFile));
		}

		return isExtracted;
	}

	/**
	 * Debug logging is off until setDebugEnabled(true). The log goes to wsconfig.log in the
	 * connectors directory. logToStderr is set last, so a failure leaves it unchanged.
	 */
	static void createLogger(boolean toStderr, String header) {
		try {
			logger = new LoggerService();
			logger.setDebugEnabled(false);
			logger.setInfoEnabled(true);
			logger.setWarningEnabled(true);
			logger.setErrorEnabled(true);

			handler = new FileLogEventHandler();

			String logFile = getJRunDir() + File.separator + "wsconfig.log";
			handler.setFilename(logFile);

			logger.addLogEventHandler(handler);

			if (header.length() > 0) {
				logger.logInfo(header);
			}

			logToStderr = toStderr;
		} catch (Exception e) {
			logDebug(e.getMessage());
		}
	}

	static void logDebug(String msg) {
		logDebug(msg, null);
	}

	static void logDebug(String msg, Throwable throwable) {
		if (logger != null) {
			logger.logDebug(msg, throwable);
			// Debug messages are flushed one by one, so the log is current if the process exits
			// early.
			logger.flush();
		}

		if (logToStderr && logger.isDebugEnabled()) {
			System.err.println(msg);
		}
	}

	static void logError(String msg) {
		logError(msg, null);
	}

	static void logError(String msg, Throwable throwable) {
		if (logger != null) {
			logger.logError(msg, throwable);
		}

		if (logToStderr) {
			System.err.println(msg);
		}
	}

	static void logInfo(String msg) {
		if (logger != null) {
			logger.logInfo(msg);
		}

		if (logToStderr) {
			System.err.println(msg);
		}
	}

	static void logWarning(String msg) {
		if (logger != null) {
			logger.logWarning(msg);
		}

		if (logToStderr) {
			System.err.println(msg);
		}
	}

	static void setDebugEnabled(boolean enabled) {
		if (logger != null) {
			logger.setDebugEnabled(enabled);
		}
	}

	public static boolean isDebugEnabled() {
		if (logger != null) {
			return logger.isDebugEnabled();
		}
		return false;
	}

	public static void makeExecutable(String file) {
		// Runs only on Unix, detected by the '/' separator; on Windows this does nothing.
		if (File.separatorChar == '/') {
			// The path is handed over whole, so a file path containing spaces stays one path.
			new File(file).setExecutable(true, false);
			logDebug("Set permission to execute on " + file);
		}
	}

	public static void makeExecutableAndWritable(String file) {
		if (File.separatorChar == '/') {
			File f = new File(file);
			f.setReadable(true, false);
			f.setWritable(true, false);
			f.setExecutable(true, false);
			logDebug("Set permission to 777 on " + file);
		}
	}

	/**
	 * Returns -1 after an IOException or an interrupt. Any non-zero result is logged as an error.
	 */
	public static int exec(String command, boolean wait) {
		int exitValue = -1;
		logDebug(RB.getString(CIUtil.class, "CIUtil.Exec", command));

		try {
			JRunPumpStreamHandler streamHandler = null;

			// The child's output goes to the log file unless stderr mode is on.
			if (logger != null && !logToStderr) {
				streamHandler = new JRunPumpStreamHandler(logger);
			} else {
				streamHandler = new JRunPumpStreamHandler();
			}

			Process p = Runtime.getRuntime().exec(command);
			streamHandler.setProcessOutputStream(p.getInputStream());
			streamHandler.setProcessErrorStream(p.getErrorStream());
			// Output is pumped before waitFor(), so the child cannot block on a full pipe.
			streamHandler.start();

			try {
				p.waitFor();
				exitValue = p.exitValue();
			} catch (InterruptedException e) {
			}
		} catch (IOException ioe) {
			logError(RB.getString(CIUtil.class, "CIUtil.ExecIOException", command, ioe.getMessage()), ioe);
		}

		if (exitValue != 0) {
			logError(RB.getString(CIUtil.class, "CIUtil.ExecError", command, String.valueOf(exitValue)));
		}

		return exitValue;
	}

	public static int exec(String command) {
		return exec(command, true);
	}
}

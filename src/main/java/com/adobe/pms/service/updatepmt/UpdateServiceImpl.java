/*
 * Manages hotfix updates kept in the hf-updates folder of the product home. checkUpdates reads an
 * XML update feed through the configured proxy. download streams a chosen update into that folder,
 * publishes progress in the shared percentComplete counter, then verifies a checksum, and install
 * and uninstall launch the update's own jar installers in silent mode with hotfix.properties.
 * getUpdateLevel and getInstalledUpdates read installed_updates.xml, and updateSettings stores the
 * configuration and then reschedules the periodic mail task. File names from requests go through
 * resolveInside, which rejects names that resolve outside hf-updates.
 */
package com.adobe.pms.service.updatepmt;

import com.adobe.pms.bean.ProxyInfo;
import com.adobe.pms.bean.UpdateConfig;
import com.adobe.pms.bean.UpdateInfo;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.mail.UpdateMailTask;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.settings.GenericSettings;
import com.adobe.pms.utils.CommonUtil;
import com.adobe.pms.utils.UpdateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

@Path("/updatepmt")
public class UpdateServiceImpl implements UpdateService {

	/**
	 * Created on the first getInstance call; the progress counter and the scheduler are static, so
	 * this object and any other instance share them.
	 */
	private static UpdateServiceImpl instance = null;
	/**
	 * Holds 0 to 100 during a download, 100 on success and -1 after a checksum mismatch; after any
	 * other failure it keeps the last value reached.
	 */
	private static AtomicInteger percentComplete = new AtomicInteger(0);
	private static ScheduledExecutorService updateExecutorService;

	public static UpdateServiceImpl getInstance() {
		if (instance == null) {
			instance = new UpdateServiceImpl();
		}
		return instance;
	}

	public synchronized Response download(UpdateInfo updateInfo) {
		// Reset first so that pollers do not see the result of a previous download.
		percentComplete.set(0);
		String pmtHome = UpdateUtil.getPMTHome();
		final String location = pmtHome + File.separator + "hf-updates";
		final String filePath;
		try {
			// A file name that resolves outside hf-updates, or to the folder itself, ends the
			// request with a server error before anything is fetched.
			filePath = resolveInside(location, updateInfo.getFileName()).getPath();
		} catch (IOException e) {
			return Response.serverError().build();
		}
		UpdateConfig updateConfig = UpdateUtil.getUpdateSettings();
		ProxyInfo proxy = UpdateUtil.getProxyInfoFromUpdateConfig(updateConfig);
		HttpResponse httpResponse = UpdateUtil.downloadContent(updateInfo.getDownloadLink().trim(), proxy);
		FileOutputStream fileop = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			// Creates hf-updates with mkdir, which makes only one level, then an empty target file
			// if needed, and opens a stream that replaces any earlier content.
			fileop = (FileOutputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				@Override
				public Object run() throws Exception {
					File downloadDir = new File(location);
					if (!downloadDir.exists()) {
						downloadDir.mkdir();
					}
					File downloadedFile = new File(filePath);
					if (!downloadedFile.exists()) {
						downloadedFile.createNewFile();
					}
					return new FileOutputStream(downloadedFile);
				}
			});
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				float downloadedBytes = 0;
				// Size is in kilobytes, and an unknown content length of -1 gives a negative size
				// that leaves the percentage untouched. For example, 2,048,000 bytes gives a size
				// of 2000, and after 1000 KB have been read the percentage is 50.
				float size = (float) httpResponse.getEntity().getContentLength() / 1024;
				InputStream inp = entity.getContent();
				bis = new BufferedInputStream(inp);
				bos = new BufferedOutputStream(fileop);
				byte[] data = new byte[1024];
				int currRead = 0;
				int percent = 0;
				while ((currRead = bis.read(data)) != -1) {
					bos.write(data, 0, currRead);
					downloadedBytes += (float) currRead / 1024;
					if (size > 0) {
						percent = (int) ((downloadedBytes / size) * 100);
						percentComplete.set(percent);
					}
				}
				bis.close();
				bos.close();
				fileop.close();
			} else {
				fileop.close();
			}
			java.nio.file.Path path = Paths.get(filePath);
			if (!Files.exists(path)) {
				return Response.serverError().build();
			}
		} catch (Exception e) {
			// Any failure while fetching or writing closes the streams that were opened, deletes
			// the partial file and reports a server error.
			try {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException ignored) {
					}
				}
				if (fileop != null) {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException ignored) {
						}
					}
					fileop.close();
				}
				if (fileExists(filePath)) {
					Files.delete(Paths.get(filePath));
				}
			} catch (IOException ex) {
				return Response.serverError().build();
			}
			return Response.serverError().build();
		}
		try {
			String checksum = UpdateUtil.getChecksum(filePath);
			// A mismatch deletes the file, sets progress to -1 so pollers can tell it apart from
			// success, and answers with status 420; any exception while computing the checksum
			// gives a server error instead.
			if (!checksum.equals(updateInfo.getChecksum())) {
				Files.delete(Paths.get(filePath));
				percentComplete.set(-1);
				return Response.status(420).build();
			}
		} catch (Exception e) {
			return Response.serverError().build();
		}
		// Progress reaches 100 only after the properties file is written, so completion is the
		// last thing pollers see.
		UpdateUtil.writeToPropertiesFile();
		percentComplete.set(100);
		return Response.ok().build();
	}

	public Response install(UpdateInfo updateInfo) {
		String pmtHome = UpdateUtil.getPMTHome();
		String location = pmtHome + File.separator + "hf-updates";
		String propertiesFilePath = location + File.separator + "hotfix.properties";
		String javaHome = UpdateUtil.getJavaHome();
		try {
			String jarPath = resolveInside(location, updateInfo.getFileName()).getPath();
			// The installer runs as a separate java -jar process that is not waited for, so the
			// response returns while it may still be running.
			Runtime.getRuntime().exec(new String[] { javaHome, "-jar", jarPath, "-i", "silent", "-f", propertiesFilePath });
			return Response.ok("{\"Msg\":\"Interrupted by Hotfix\"}").build();
		} catch (IOException e) {
			return Response.serverError().build();
		}
	}

	public List<UpdateInfo> checkUpdates() {
		UpdateConfig updateConfig = UpdateUtil.getUpdateSettings();
		String url = updateConfig.getUrl();
		// An empty configured URL falls back to the default feed URL.
		if (CommonUtil.isStringEmpty(url)) {
			url = updateConfig.getDefaultUrl();
		}
		ProxyInfo proxy = UpdateUtil.getProxyInfoFromUpdateConfig(updateConfig);
		HttpResponse httpResponse = UpdateUtil.downloadContent(url, proxy);
		List<UpdateInfo> availableUpdates = null;
		try {
			availableUpdates = UpdateUtil.convertXmlToUpdateInfo(httpResponse.getEntity().getContent());
		} catch (IOException e) {
			// On a read failure the trace is printed, and availableUpdates is still null when it
			// is passed to the filter.
			e.printStackTrace();
		}
		return UpdateUtil.filterRelevantUpdates(availableUpdates);
	}

	public UpdateInfo getUpdateLevel() {
		String installedUpdatesFile = UpdateUtil.getPMTHome() + File.separator + "hf-updates" + File.separator
				+ "installed_updates.xml";
		File hfLocation = new File(installedUpdatesFile);
		FileInputStream inputStream = null;
		UpdateInfo latestInstalled = null;
		try {
			if (hfLocation.exists()) {
				inputStream = new FileInputStream(hfLocation);
				List<UpdateInfo> updateInfos = UpdateUtil.convertXmlToUpdateInfo(inputStream);
				Integer latestBuildNo = 0;
				if (updateInfos != null && updateInfos.size() > 0) {
					// Keeps the entry with the highest numeric build number; for builds 3, 7 and 5
					// it returns the one with 7. Because the search starts from 0, entries with
					// build 0 or less are never chosen, and a non-numeric build number throws
					// NumberFormatException.
					for (UpdateInfo update : updateInfos) {
						Integer buildNo = Integer.valueOf(update.getBuildNo());
						if (buildNo > latestBuildNo) {
							latestInstalled = update;
							latestBuildNo = buildNo;
						}
					}
				}
			}
			return latestInstalled;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public Response uninstall(String id) {
		String pmtHome = UpdateUtil.getPMTHome();
		String updateFolder = id;
		String javaHome = UpdateUtil.getJavaHome();
		try {
			// The uninstaller is expected at <id>/uninstall/uninstaller.jar inside hf-updates, and
			// an id that resolves outside that folder gives a server error.
			String uninstaller = resolveInside(pmtHome + File.separator + "hf-updates", updateFolder
					+ File.separator + "uninstall" + File.separator + "uninstaller.jar").getPath();
			String propertiesFilePath = pmtHome + File.separator + "hf-updates" + File.separator + "hotfix.properties";
			Process proc = Runtime.getRuntime()
					.exec(new String[] { javaHome, "-jar", uninstaller, "-i", "silent", "-f", propertiesFilePath });
			try {
				// Unlike install, this waits for the uninstaller to finish, and a normal finish
				// returns the message response.
				proc.waitFor();
				return Response.ok("{\"Msg\":\"Interrupted by Hotfix\"}").build();
			} catch (InterruptedException e) {
				proc.exitValue();
			}
		} catch (IOException e) {
			return Response.serverError().build();
		}
		// Reached only when the wait is interrupted: the call succeeds if no installed update
		// remains or the highest one has a different id, compared ignoring case.
		UpdateInfo updateLevel = getUpdateLevel();
		if (updateLevel == null || !id.equalsIgnoreCase(updateLevel.getId())) {
			return Response.ok().build();
		}
		return Response.serverError().build();
	}

	public Response updateSettings(UpdateConfig updateConfig) {
		GenericSettings genericSettings = new GenericSettings();
		genericSettings.setUpdateConfig(updateConfig);
		CommonUtil.encryptGenericSettingsPassword(genericSettings);
		Map<String, Object> doc = new HashMap<>();
		doc.put("doc", genericSettings);
		doc.put("doc_as_upsert", true);
		String body = JSONConverter.INSTANCE.toJsonString(doc);
		Response response = ServiceFactory.getConfigService().setGenericConfigurationData(body, "default");
		// Rescheduling runs after the save, so the mail decision is made only once the new
		// settings are stored.
		checkPMTUpdates();
		return response;
	}

	public UpdateConfig getUpdateSettings() {
		return ServiceFactory.getConfigService().getGenericConfigurationData("default").getUpdateConfig();
	}

	public String getDownloadPath() {
		return UpdateUtil.getPMTHome() + File.separator + "hf-updates" + File.separator;
	}

	public List<UpdateInfo> getInstalledUpdates() {
		FileInputStream inputStream = null;
		List<UpdateInfo> updates = new ArrayList<UpdateInfo>();
		String updateFileLoc = getDownloadPath() + "installed_updates.xml";
		File updatesFile = new File(updateFileLoc);
		// A missing or zero-length file gives an empty list, and no parse is attempted.
		if (updatesFile.exists() && updatesFile.length() != 0) {
			try {
				inputStream = new FileInputStream(updateFileLoc);
				updates = UpdateUtil.convertXmlToUpdateInfo(inputStream);
			} catch (FileNotFoundException e) {
			}
		}
		return updates;
	}

	public int getCompletionPercentage() {
		return percentComplete.get();
	}

	public boolean fileExists(String path) {
		return new File(path).exists();
	}

	public String ping() {
		return "pong-updated";
	}

	/**
	 * Canonicalizes both paths, which resolves dot segments and symbolic links, then accepts only
	 * a target strictly below the base. For base /opt/pmt/hf-updates, hf1.jar is accepted, while
	 * ../x.jar becomes /opt/pmt/x.jar and is rejected.
	 */
	private static File resolveInside(String base, String name) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(baseDir, name).getCanonicalFile();
		if (target.equals(baseDir) || !target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Path outside of update folder: " + name);
		}
		return target;
	}

	public void checkPMTUpdates() {
		UpdateConfig updateConfig = UpdateUtil.getUpdateSettings();
		boolean sendMail = false;
		if (updateConfig != null) {
			// Mail is scheduled only when periodic checking is "true" in any letter case and both
			// addresses are non-empty, and a null configuration turns it off.
			if (Boolean.valueOf(updateConfig.getCheckPeriodically())
					&& !CommonUtil.isStringEmpty(updateConfig.getFromEmail())
					&& !CommonUtil.isStringEmpty(updateConfig.getToEmail())) {
				sendMail = true;
			}
		}
		// The lock is on the class because the scheduler field is static.
		synchronized (UpdateServiceImpl.class) {
			if (sendMail) {
				// Shutting down the old scheduler first leaves at most one active schedule.
				if (updateExecutorService != null) {
					updateExecutorService.shutdown();
				}
				UpdateMailTask updateMailTask = new UpdateMailTask();
				updateExecutorService = Executors.newScheduledThreadPool(1);
				// An initial delay of 0 runs the mail task at once, then again after each
				// configured interval in days.
				updateExecutorService.scheduleAtFixedRate(updateMailTask, 0, updateConfig.getInterval(),
						TimeUnit.DAYS);
			} else if (updateExecutorService != null) {
				updateExecutorService.shutdown();
			}
		}
	}
}

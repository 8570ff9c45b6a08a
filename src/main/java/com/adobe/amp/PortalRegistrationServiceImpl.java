/*
 * On start, registers two Jersey servlet containers and a security-header filter through the
 * injected DeploymentService, then copies API logo images stored in Redis onto disk when their
 * files are absent. setDeploymentService must be called before startService. Stopping does
 * nothing, so the registrations are not undone here.
 */
package com.adobe.amp;

import com.adobe.amp.oauth2.SecurityHeadersFilter;
import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.portal.PortalConstants;
import com.adobe.amp.spi.portal.PortalRegistrationService;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.FilterInfo;
import com.adobe.amp.spi.web.ServletInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.servlet.ServletContainer;

public class PortalRegistrationServiceImpl extends AbstractService implements PortalRegistrationService {

	/**
	 * Injected through the setter; startService dereferences it, so a null value throws
	 * NullPointerException there.
	 */
	private DeploymentService deploymentService;

	private static Logger log = LogManager.getLogger(PortalRegistrationServiceImpl.class.getName());

	public PortalRegistrationServiceImpl() {
		// No implementation required.
	}

	public void setDeploymentService(DeploymentService deploymentService) {
		this.deploymentService = deploymentService;
	}

	@Override
	public void startService() throws ServiceException {
		// Jersey scans the given package for resources; the listed provider classes add Jackson
		// JSON, request logging and multipart support, and MOXy JSON is disabled so Jackson alone
		// handles JSON.
		deploymentService.addServlet(ServletInfo.newPortalServlet(ServletContainer.class).name("portalServiceServlet")
				.addInitParam("jersey.config.server.provider.packages", "com.adobe.amp.services")
				.addInitParam("jersey.config.server.provider.classnames",
						"com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider,org.glassfish.jersey.filter.LoggingFilter,org.glassfish.jersey.media.multipart.MultiPartFeature")
				.addInitParam("jersey.config.server.disableMoxyJson", "true").mapping("/amp/*").build());

		deploymentService.addServlet(ServletInfo.newPortalServlet(ServletContainer.class)
				.name("portalAdminServiceServlet")
				.addInitParam("jersey.config.server.provider.packages", "com.adobe.amp.services.admin")
				.addInitParam("jersey.config.server.provider.classnames",
						"com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider,org.glassfish.jersey.filter.LoggingFilter,org.glassfish.jersey.media.multipart.MultiPartFeature")
				.addInitParam("jersey.config.server.disableMoxyJson", "true").mapping("/amp/admin/*").build());

		// A single filter registration covers both URL patterns.
		deploymentService
				.addFilter(FilterInfo.newPortalFilter("ClickJackFilter", SecurityHeadersFilter.class)
						.mapping("/portal/*").mapping("/admin/*").build());


		// Writes API logos stored in Redis to the logo location if missing
		final Set<String> apiLogoKeys = getConfigService().getRedisService().getSet("apiMetaDataLogo");
		// Each key is split on ':' and its second segment names the file, so "x:logo.png" gives
		// "logo.png". A key with no colon throws ArrayIndexOutOfBoundsException, which ends
		// startService.
		for (final Iterator<String> it = apiLogoKeys.iterator(); it.hasNext(); ) {
			final String key = it.next();
			// The existence check uses the bare name, resolved against the working directory,
			// while the write below targets LOGO_LOCATION plus that name.
			final File imageFile = new File(key.split(":")[1]);
			if(!imageFile.exists()) {
				// The whole key, as bytes, is the Redis key that holds the image data.
				final byte[] imageBytes = getConfigService().getRedisService().getBytes(key.getBytes());
				try {
					// A failed write is logged for that key only, and the loop goes on with the
					// remaining keys.
					writeFileFromByte(imageBytes, PortalConstants.LOGO_LOCATION + key.split(":")[1]);
				} catch (IOException e) {
					log.error("Unable to write API logo file " + PortalConstants.LOGO_LOCATION + key.split(":")[1], e);
				}
			}
		}

	}

	@Override
	public void stopService() throws ServiceException {
		// No impl required
	}

	/**
	 * Creates any missing parent directories, then writes the bytes, replacing any existing file
	 * content. The stream is always closed, and a failure on close is logged rather than rethrown.
	 */
	private void writeFileFromByte(byte[] filedata, String path) throws IOException {
		File file = new File(path);
		// getParentFile is null when the path has no directory part, so nothing is created in that
		// case.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}

		FileOutputStream fileOuputStream = null;
		try {
			fileOuputStream = new FileOutputStream(path);
			fileOuputStream.write(filedata);
			fileOuputStream.flush();
		} finally {
			if (fileOuputStream != null) {
				try {
					fileOuputStream.close();
				} catch (IOException e) {
					log.error(PortalMessages.getString("PortalRegistrationServiceImpl.21"), e);
				}
			}
		}
	}
}

/*
 * Declares the JAX-RS contract for managing product hotfix updates: listing available and
 * installed updates, downloading, installing and uninstalling one, reading and saving update
 * settings, and reporting download progress. Paths are relative and combine with the implementing
 * class's /updatepmt prefix.
 */
package com.adobe.pms.service.updatepmt;

import com.adobe.pms.bean.UpdateConfig;
import com.adobe.pms.bean.UpdateInfo;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public interface UpdateService {

	@Path("download")
	@POST
	@ApiOperation(value = "app", notes = "update an app")
	@Produces(MediaType.APPLICATION_JSON)
	public Response download(UpdateInfo updateInfo);

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("install")
	public Response install(UpdateInfo updateInfo);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("list")
	public List<UpdateInfo> checkUpdates();

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("level")
	public UpdateInfo getUpdateLevel();

	/**
	 * The update id arrives as the raw request body.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("uninstall")
	public Response uninstall(String id);

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("settings")
	public Response updateSettings(UpdateConfig updateConfig);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("setting")
	public UpdateConfig getUpdateSettings();

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("downloadpath")
	public String getDownloadPath();

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("installed_list")
	public List<UpdateInfo> getInstalledUpdates();

	/**
	 * Clients poll this while a download runs to read its progress as an integer percentage.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("completionPercentage")
	public int getCompletionPercentage();

	/**
	 * The path to test is sent as the request body.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("fileExists")
	public boolean fileExists(String path);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("ping")
	public String ping();
}

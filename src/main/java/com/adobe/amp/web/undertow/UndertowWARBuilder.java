package com.adobe.amp.web.undertow;

import com.adobe.amp.web.WARBuilder;

import io.undertow.Handlers;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.resource.FileResourceManager;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.FilterInfo;
import io.undertow.servlet.api.FilterMappingInfo;
import io.undertow.servlet.api.ServletInfo;

import java.io.File;
import java.util.EventListener;

import javax.servlet.ServletException;

/**
 * Collects servlets, filters and listeners into an Undertow deployment. build() hands it to the
 * servlet container; deployApp() then starts it under its context path.
 */
public class UndertowWARBuilder implements WARBuilder
{
    public DeploymentInfo deploymentInfo = Servlets.deployment().setClassLoader(UndertowWARBuilder.class.getClassLoader())
            .setContextPath("/");

    private DeploymentManager manager;

    public UndertowWARBuilder setContextPath(String contextPath)
    {
        deploymentInfo.setContextPath(contextPath == null || contextPath.isEmpty() ? "/" : contextPath);
        return this;
    }

    public UndertowWARBuilder setDeploymentName(String name)
    {
        deploymentInfo.setDeploymentName(name);
        return this;
    }

    public UndertowWARBuilder addServlet(ServletInfo servlet)
    {
        deploymentInfo.addServlet(servlet);
        return this;
    }

    public UndertowWARBuilder setDocRooot(String docRoot)
    {
        deploymentInfo.setResourceManager(new FileResourceManager(new File(docRoot), 1024));
        return this;
    }

    @SuppressWarnings("unchecked")
    public UndertowWARBuilder addListener(Class listenerClass)
    {
        deploymentInfo.addListener(Servlets.listener((Class<? extends EventListener>) listenerClass));
        return this;
    }

    public void addFilter(FilterInfo filter)
    {
        deploymentInfo.addFilter(filter);
    }

    public void addFilterUrlMappings(FilterMappingInfo mapping)
    {
        deploymentInfo.addFilterUrlMapping(mapping.getFilterName(), mapping.getMapping(), mapping.getDispatcher());
    }

    public void addFilterServletNameMappings(FilterMappingInfo mapping)
    {
        deploymentInfo.addFilterServletNameMapping(mapping.getFilterName(), mapping.getMapping(), mapping.getDispatcher());
    }

    public void addInitParameter(String name, String value)
    {
        deploymentInfo.addInitParameter(name, value);
    }

    public void build()
    {
        manager = Servlets.defaultContainer().addDeployment(deploymentInfo);
    }

    /**
     * Deploys and starts the application, and returns the handler that serves its context path.
     */
    public HttpHandler deployApp()
    {
        manager.deploy();
        try
        {
            return Handlers.path().addPrefixPath(deploymentInfo.getContextPath(), manager.start());
        }
        catch (ServletException e)
        {
            throw new IllegalStateException("Unable to start the deployment " + deploymentInfo.getDeploymentName(), e);
        }
    }
}

/*
 * Builds the Config service. provide creates an instance and, when it implements ScriptAware,
 * gives it the repository's ScriptService. It then configures it from files under the apim.home
 * directory and registers it under the name Config. Configuration runs before registration, so
 * this path never puts an unconfigured instance into the repository.
 */
package com.adobe.amp.spi.config;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ScriptAware;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.scripting.ScriptService;

/**
 * Creates the config service and sets it up.
 */
public class ConfigServiceProvider extends AbstractServiceProvider<ConfigService> {

    private static final String defaultXMLPath = "/conf/config.xml";
    private static final String defaultPropPath = "/conf/config.properties";

    public ConfigServiceProvider(ServiceRepository serviceRepository)
    {
        super(serviceRepository);
    }

    @Override
    public ConfigService provide() throws ServiceException {
        ConfigService service = createInstance(serviceRepository);
        // The script service is set before configure runs, so it is already present while
        // configuration is loaded.
        if (service instanceof ScriptAware)
        {
            final ScriptService scriptService = serviceRepository.getScriptService();
            ((ScriptAware) service).setScriptService(scriptService);
        }
        configure(service);
        serviceRepository.add(getServiceName(), service);
        return service;
    }

    @Override
    public void configure(ConfigService service) throws ServiceException
    {
        String grootHome = System.getProperty("apim.home");
        // Without apim.home both paths would start with the text null, so configuration fails here
        // with ConfigurationException instead.
        if (grootHome == null)
        {
            throw new ConfigurationException("Failed to load Configuration Service, Groot Home is not set");
        }
        // XML filename
        final String xmlConfigFilePath = grootHome + defaultXMLPath;
        // Property file filename
        final String placeholderPropertyFilePath =  grootHome  + defaultPropPath;

        service.configure(xmlConfigFilePath, placeholderPropertyFilePath);

    }

    @Override
    public Class<ConfigService> getServiceClass()
    {
        return ConfigService.class;
    }

    @Override
    public String getServiceName()
    {
        // The repository key that provide uses when it registers the service.
        return "Config";
    }



    
}

/*
 * Builds a service found through ServiceLoader and gives it the repository's config service. A
 * ScriptAware service also gets the repository's script service. The subclass then configures it,
 * and the service is added to the repository under getServiceName. Each provide call creates a
 * fresh loader, so each call loads and adds a new instance.
 */
package com.adobe.amp.spi;

import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.scripting.ScriptService;

import java.util.Iterator;
import java.util.ServiceLoader;

public abstract class AbstractServiceProvider<T extends Service> implements ServiceProvider<T> {
    
	protected final ServiceRepository serviceRepository;

    public AbstractServiceProvider(ServiceRepository serviceRepository) {
		this.serviceRepository = serviceRepository;
    }

    @Override
    public T provide() throws ServiceException {
        T service = createInstance(serviceRepository);
        // Any exception while fetching or setting the config is wrapped as a ServiceException, so
        // the service is then neither configured nor added.
        try{
            ConfigService config = serviceRepository.getConfigService();
            service.setConfigService(config);
        } catch(Exception e){
            throw new ServiceException(e);
        }

        if (service instanceof ScriptAware) {
            ScriptService scriptService = serviceRepository.getScriptService();
            ((ScriptAware) service).setScriptService(scriptService);
        }

        configure(service);
        serviceRepository.add(getServiceName(), service);
        return service;
    }

    public abstract void configure(T service) throws ServiceException;

    protected T createInstance(ServiceRepository serviceRepository) throws ServiceNotAvailableException {
        Class<T> serviceClazz = getServiceClass();
        ServiceLoader<T> serviceLoader = ServiceLoader.load(serviceClazz);
        Iterator<T> iterator = serviceLoader.iterator();
        // Only the first implementation the loader finds is used; when there is none, the service
        // name goes into ServiceNotAvailableException.
        if(iterator.hasNext()){
            T service = iterator.next();
            return service;
        } else {
            throw new ServiceNotAvailableException(getServiceName());
        }
    }
    
    public abstract Class<T> getServiceClass();

    public abstract String getServiceName();

}

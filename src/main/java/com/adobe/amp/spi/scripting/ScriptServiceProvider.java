/*
 * Registers ScriptService with the service repository under the name "ScriptService". Its
 * configure method is empty, so instances get no extra setup after creation.
 */
package com.adobe.amp.spi.scripting;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

public class ScriptServiceProvider extends AbstractServiceProvider<ScriptService> {

    public ScriptServiceProvider(ServiceRepository rep) {
        super(rep);
    }
    
    @Override
    public void configure(ScriptService instance) throws ServiceException {
    }

    @Override
    public Class<ScriptService> getServiceClass() {
        return ScriptService.class;
    }

    @Override
    public String getServiceName() {
        return "ScriptService";
    }

}

/*
 * Lets a service receive the repository's script service when it is provided.
 */
package com.adobe.amp.spi;

import com.adobe.amp.spi.scripting.ScriptService;

public interface ScriptAware {

    void setScriptService(ScriptService service);
    ScriptService getScriptService();

}

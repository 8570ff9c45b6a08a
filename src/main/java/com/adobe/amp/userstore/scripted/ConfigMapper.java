/*
 * Builds a ScriptConfiguration from a store config by copying the values of the fullscript,
 * operations, constants and modules properties; a missing property leaves that setting null.
 */
package com.adobe.amp.userstore.scripted;

import com.adobe.amp.spi.userstore.ConfigProperty;
import com.adobe.amp.spi.userstore.UserStoreConfig;

import java.util.Map;

public class ConfigMapper {
    public static ScriptConfiguration getScriptConfiguration(UserStoreConfig storeConfig) {
        Map<String, ConfigProperty> props = storeConfig.getConfigProps();
        ScriptConfiguration scriptConfig = new ScriptConfiguration();

        scriptConfig.setFullScript(getValue(props.get("fullscript")));
        scriptConfig.setOperations(getValue(props.get("operations")));
        scriptConfig.setConstants(getValue(props.get("constants")));
        scriptConfig.setModulesToLoad(getValue(props.get("modules")));

        return scriptConfig;
    }

    /**
     * The cast is unchecked, so a value of the wrong type is only caught as a ClassCastException
     * where the result is used.
     */
    private static <T> T getValue(ConfigProperty configProperty) {
        if (configProperty != null) {
            return (T) configProperty.getValue();
        }
        return null;
    }
}

/*
 * Decides which Java classes Nashorn scripts may reach by passing each class name to the
 * ScriptingConfig given at construction.
 */
package com.adobe.amp.scripting;

import com.adobe.amp.spi.scripting.ScriptingConfig;

import org.openjdk.nashorn.api.scripting.ClassFilter;

public class NashornClassFilter implements ClassFilter {
	private ScriptingConfig scriptConfig;
	 
    public NashornClassFilter(ScriptingConfig scriptConfig) {
			this.scriptConfig = scriptConfig;
	}

    @Override
    public boolean exposeToScripts(String javaClassName) {
        return scriptConfig.isAllowed(javaClassName);
    }
}

/*
 * Contract for a service that compiles scripts named by ScriptKey into javax.script Invocable
 * handles and calls their functions or object methods. Callers can set, read and clear a current
 * ScriptExecutionContext, and scripting limits come from ScriptingConfig.
 */
package com.adobe.amp.spi.scripting;

import com.adobe.amp.spi.Service;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptException;

public interface ScriptService extends Service {

    public ScriptExecutionContext clearCurrentContext();

    public ScriptExecutionContext getCurrentContext();

    public ScriptExecutionContext setCurrentContext(ScriptExecutionContext context);

    ScriptingConfig getScriptingConfig();

    /**
     * The path and ScriptContext are supplied together with the key, and any ScriptException from
     * compilation goes to the caller.
     */
    public Invocable compileScript(ScriptKey script, String path, ScriptContext content) throws ScriptException;

    public Object invokeFunction(ScriptKey script, String name, Object... parameters)
            throws NoSuchMethodException, ScriptException;

    public Object invokeFunction(ScriptKey script, ScriptExecutionContext context, String name, Object... parameters)
            throws NoSuchMethodException, ScriptException;


    public Object invokeMethod(ScriptKey script, Object thiz, String name, Object... args)
            throws NoSuchMethodException, ScriptException;

    public Object invokeMethod(ScriptKey script, ScriptExecutionContext context, Object thiz, String name, Object... args)
            throws NoSuchMethodException, ScriptException;


    /**
     * Remove a script that has been compiled so that the next invokation will have to recompile it
     * @param script the reference to the script
     */
    public Invocable unloadScript(ScriptKey script);

    public Invocable getInvocable(ScriptKey script);


    /**
     * In these typed overloads, the Class form names a plain result type. The ScriptReturnType
     * form also carries an element type, for example List with String, for results that a Class
     * alone cannot describe.
     */
    public <T> T invokeFunction(ScriptKey myScript, ScriptExecutionContext context, Class<T> class1, String name, Object[] parameters)
            throws NoSuchMethodException, ScriptException;

    public <T> T invokeFunction(ScriptKey myScript, ScriptExecutionContext context, ScriptReturnType returnType, String name,
            Object[] parameters)
            throws NoSuchMethodException, ScriptException;

}

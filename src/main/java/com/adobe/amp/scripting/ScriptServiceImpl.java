package com.adobe.amp.scripting;

import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.scripting.ScriptExecutionContext;
import com.adobe.amp.spi.scripting.ScriptKey;
import com.adobe.amp.spi.scripting.ScriptReturnType;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.scripting.ScriptingConfig;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Compiles each script into its own Nashorn engine, caches it by key, and runs functions under a
 * per-thread execution context.
 */
public class ScriptServiceImpl
        implements ScriptService {
    /**
     * Held per thread, so concurrent invocations each see their own context.
     */
    private ThreadLocal<ScriptExecutionContext> scriptContext = new ThreadLocal<ScriptExecutionContext>();

    private Map<ScriptKey, Invocable> scriptStore = new ConcurrentHashMap<>();

    private NashornScriptEngineFactory engineMgr = new NashornScriptEngineFactory();
    private ConfigService configService;
    private ScriptingConfig scriptingConfig;
    private NashornClassFilter clsFilter;

    /**
     * Must be called before compileScript, because it builds the class filter and the scripting
     * config that protect reads. An IOException while loading the config is rethrown unchecked.
     */
    @Override
    public void setConfigService(ConfigService service) {
        this.configService = service;
        try {
            this.scriptingConfig = new ScriptingConfig(this.configService);
            this.clsFilter = new NashornClassFilter(this.scriptingConfig);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public ScriptExecutionContext getCurrentContext() {
        return scriptContext.get();
    }

    public ScriptExecutionContext clearCurrentContext() {
        return setCurrentContext(null);
    }

    /**
     * Returns the previous context so the caller can restore it afterwards.
     */
    public ScriptExecutionContext setCurrentContext(ScriptExecutionContext current) {
        ScriptExecutionContext old = scriptContext.get();
        scriptContext.set(current);
        return old;
    }

    public ScriptingConfig getScriptingConfig() {
        return scriptingConfig;
    }

    @Override
    public Invocable compileScript(ScriptKey scriptKey, String script, ScriptContext scriptContext)
            throws ScriptException {
        // A new engine per script keeps each script's globals apart. The filter limits which Java
        // classes the script can reach.
        final ScriptEngine scriptEngine = engineMgr.getScriptEngine(clsFilter);
        // Order matters here. Bindings and require are added, then the built-in functions and $
        // globals are replaced. Only then is the body evaluated once, so its top-level functions
        // exist before any invoke.
        addPredefinedJSObjects(scriptEngine, scriptContext);
        protect(scriptEngine);
        Compilable compilingEngine = (Compilable) scriptEngine;
        CompiledScript cscript = compilingEngine.compile(script);
        try {
            runLimited(cscript::eval);
        } catch (NoSuchMethodException e) {
            throw new ScriptException(e);
        }
        Invocable invocable = (Invocable) cscript.getEngine();
        // Compiling the same key again replaces the earlier engine.
        scriptStore.put(scriptKey, invocable);
        return invocable;
    }

    /**
     * Invoke a script function under a controlled ScriptExecutionContext.
     *
     * @param key          script identifier
     * @param functionName name of the function to invoke
     * @param args         arguments to the function invocation
     * @return the results of the function, possibly null
     */
    @Override
    public Object invokeFunction(
            ScriptKey key, ScriptExecutionContext context, String functionName,
            Object... args) throws NoSuchMethodException, ScriptException {
        // The previous context is restored in finally even when the function throws, so nested
        // calls on one thread unwind correctly.
        final ScriptExecutionContext oldContext = setCurrentContext(context);
        try {
            return invokeFunction(key, functionName, args);
        } finally {
            setCurrentContext(oldContext);
        }
    }

    /**
     * Invoke a script function under a controlled ScriptExecutionContext.
     *
     * @param key          script identifier
     * @param functionName name of the function to invoke
     * @param args         arguments to the function invocation
     * @return the results of the function, possibly null
     */
    @Override
    public <T> T invokeFunction(
            ScriptKey key, ScriptExecutionContext context, Class<T> returnType, String functionName,
            Object... args) throws NoSuchMethodException, ScriptException {
        Object result = invokeFunction(key, context, functionName, args);
        // A null result or a null returnType gives null without conversion. Conversion failures
        // are wrapped in ScriptException.
        if (result != null && returnType != null) {
            try {
                return ScriptConverterFactory.get().convert(returnType, result);
            } catch (Exception ex) {
                throw new ScriptException(ex);
            }
        } else {
            return null;
        }
    }

    /**
     * Invoke a script function under a controlled ScriptExecutionContext.
     *
     * @param key          script identifier
     * @param functionName name of the function to invoke
     * @param args         arguments to the function invocation
     * @return the results of the function, possibly null
     */
    @Override
    public <T> T invokeFunction(
            ScriptKey key, ScriptExecutionContext context, ScriptReturnType returnType, String functionName,
            Object... args) throws NoSuchMethodException, ScriptException {
        Object result = invokeFunction(key, context, functionName, args);
        if (result != null && returnType != null) {
            try {
                // Collection return types are converted using the generic type. All other types
                // are converted to the return type itself.
                if (Collection.class.isAssignableFrom(returnType.getReturnType())) {
                    return (T) ScriptConverterFactory.get().convertCollection(returnType.getGenericType(), result);
                } else {
                    return (T) ScriptConverterFactory.get().convert(returnType.getReturnType(), result);
                }
            } catch (Exception ex) {
                throw new ScriptException(ex);
            }
        } else {
            return null;
        }
    }

    /**
     * Invoke a script function under an existing ScriptExecutionContext.
     *
     * @param key          script identifier
     * @param functionName name of the function to invoke
     * @param args         arguments to the function invocation
     * @return the results of the function, possibly null
     */
    @Override
    public Object invokeFunction(ScriptKey key, String functionName, Object... args)
            throws NoSuchMethodException, ScriptException {
        // An unknown or unloaded key returns null instead of throwing.
        Invocable invocable = getInvocable(key);
        if (invocable != null) {
            return runLimited(() -> invocable.invokeFunction(functionName, args));
        }

        return null;
    }

    @Override
    public Object invokeMethod(ScriptKey key, ScriptExecutionContext context, Object thiz, String name,
                               Object... args) throws NoSuchMethodException, ScriptException {
        final ScriptExecutionContext oldContext = setCurrentContext(context);
        try {
            return invokeMethod(key, thiz, name, args);
        } finally {
            setCurrentContext(oldContext);
        }
    }

    @Override
    public Object invokeMethod(ScriptKey key, Object thiz, String name, Object... args)
            throws NoSuchMethodException, ScriptException {
        Invocable invocable = getInvocable(key);
        if (invocable != null) {
            return runLimited(() -> invocable.invokeMethod(thiz, name, args));
        }
        return null;
    }

    /**
     * Runs a script call on a thread of its own, under the caller's execution context, and stops
     * that thread once it has used more CPU time (maxcputime, ms) or allocated more memory
     * (maxmemory, bytes) than script-security.config allows. A limit of 0 is no limit.
     */
    @SuppressWarnings("removal")
    private Object runLimited(Callable<Object> call) throws NoSuchMethodException, ScriptException {
        final long maxCpu = TimeUnit.MILLISECONDS.toNanos(scriptingConfig.getMaxcputime());
        final long maxMemory = scriptingConfig.getMaxmemory();
        final ScriptExecutionContext context = getCurrentContext();
        final FutureTask<Object> task = new FutureTask<>(() -> {
            setCurrentContext(context);
            return call.call();
        });
        final Thread worker = new Thread(task, "script");
        worker.setDaemon(true);
        worker.start();
        final com.sun.management.ThreadMXBean threads = (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();
        try {
            while (true) {
                try {
                    return task.get(10, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    if ((maxCpu > 0 && threads.getThreadCpuTime(worker.getId()) > maxCpu)
                            || (maxMemory > 0 && threads.getThreadAllocatedBytes(worker.getId()) > maxMemory)) {
                        worker.stop();
                        throw new ScriptException("Script stopped: past the CPU or memory limit of script-security.config");
                    }
                }
            }
        } catch (InterruptedException e) {
            worker.stop();
            Thread.currentThread().interrupt();
            throw new ScriptException(e.toString());
        } catch (ExecutionException e) {
            if (e.getCause() instanceof NoSuchMethodException) {
                throw (NoSuchMethodException) e.getCause();
            } else if (e.getCause() instanceof ScriptException) {
                throw (ScriptException) e.getCause();
            } else if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new ScriptException(e.getCause().toString());
        }
    }

    @Override
    public Invocable unloadScript(ScriptKey scriptKey) {

        return scriptStore.remove(scriptKey);
    }

    public Invocable getInvocable(ScriptKey key) {
        return scriptStore.get(key);
    }

    /**
     * Copy all of the name value pairs from the ScriptContext bindings to the
     * ScriptEngine bindings under the engine and global scopes, then add the
     * require function to the engine scope of each JS engine instance.
     */
    protected void addPredefinedJSObjects(ScriptEngine scriptEngine, ScriptContext scriptContext) {
        // Engine scope is copied before global scope. Existing engine entries with the same names
        // are overwritten by the context's values.
        copyBindings(scriptEngine, scriptContext, ScriptContext.ENGINE_SCOPE);
        copyBindings(scriptEngine, scriptContext, ScriptContext.GLOBAL_SCOPE);

        final Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
        // Each engine gets its own RequireModule, and each one scans the drop package again.
        bindings.put("require", new RequireModule());
    }

    private void copyBindings(ScriptEngine scriptEngine, ScriptContext scriptContext, int scope) {
        if (scriptContext == null) {
            return;
        }
        Bindings bindings = scriptContext.getBindings(scope);
        if (bindings == null) {
            return;
        }
        Bindings engineBindings = scriptEngine.getBindings(scope);
        if (engineBindings != null) {
            engineBindings.putAll(bindings);
        } else {
            // When the engine has no bindings for that scope, the context's Bindings object itself
            // is installed rather than copied.
            scriptEngine.setBindings(bindings, scope);
        }
    }

    /**
     * Replaces exit, quit and loadWithNewGlobal with no-op functions, and load as well unless the
     * config allows it. It then nulls the $ globals. This runs before the script body, so script
     * code only ever sees the replacements.
     */
    protected void protect(ScriptEngine engine) throws ScriptException {
        // clean up js functions
        engine.eval("exit = function(){}\n");
        engine.eval("quit = function(){}\n");
        engine.eval("loadWithNewGlobal = function() {};\n");
        if (!scriptingConfig.isAllowLoadFunction()) {
            engine.eval("load = function() {};\n");
        }
        // unregister global java system objects
        String global_objects = "$ARG = null;\n"
                + "$ENV = null;\n"
                + "$EXEC = null;\n"
                + "$OPTIONS = null;\n"
                + "$OUT = null;\n"
                + "$ERR = null;\n"
                + "$EXIT = null;\n";
        engine.eval(global_objects);
    }

}

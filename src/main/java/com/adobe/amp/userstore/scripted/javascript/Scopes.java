/*
 * Defines four integer scope levels; ENGINE_SCOPE and GLOBAL_SCOPE equal
 * javax.script.ScriptContext's 100 and 200.
 */
package com.adobe.amp.userstore.scripted.javascript;

public final class Scopes {

    public static final int ENGINE_SCOPE = 100;
    public static final int GLOBAL_SCOPE = 200;
    public static final int STORE_SCOPE = 300;
    public static final int REQUEST_SCOPE = 400;

}

/*
 * Compiles one user-store script under KEY in start() and invokes its functions through
 * ScriptService. The tests check that a script can use the redis drop and return a typed
 * HTTPConfig, that a denied class is refused while its package is allowed, and that an endless
 * loop is stopped. The config and script services must both be started before compileScript, and
 * every test uses the compiled KEY.
 */
package com.adobe.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.scripting.drops.http.HTTPConfig;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.scripting.ScriptExecutionContext;
import com.adobe.amp.spi.scripting.ScriptKey;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.scripting.ScriptServiceProvider;

import java.time.Duration;

import javax.script.ScriptException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScriptServiceTest {

	private static final ScriptKey KEY = new ScriptKey(ScriptKey.ScriptType.USERSTORE, "default", "scriptservicetest");
	/**
	 * client writes the org to Redis and reads it back with getDeleteString into the X-Org header,
	 * so the header equals the org only if the drop both stored and returned the value.
	 */
	private static final String SCRIPT = String.join("\n",
			"function client(org) {",
			"  var redis = require('redis');",
			"  redis.setString('scriptservicetest:' + org, org);",
			"  return {proxy: {host: '127.0.0.1', port: 18500}, ssl: {keystore: 'store', keypass: 'secret'},",
			"    headers: {'X-Org': redis.getDeleteString('scriptservicetest:' + org)}};",
			"}",
			"function list() { return Java.type('java.util.ArrayList'); }",
			"function executors() { return Java.type('java.util.concurrent.Executors'); }",
			"function spin() { while (true) {} }");

	private static ConfigService config;
	private static ScriptService scripts;

	@BeforeAll
	static void start() throws Exception {
		ServiceRepository repo = ServiceRepositoryImpl.getInstance();
		SvcRepoHolder.set(repo);
		config = new ConfigServiceProvider(repo).provide();
		config.start();
		scripts = new ScriptServiceProvider(repo).provide();
		scripts.start();
		scripts.compileScript(KEY, SCRIPT, null);
	}

	@AfterAll
	static void stop() throws Exception {
		config.stop();
	}

	@Test
	void aScriptCallsADropAndReturnsATypedResult() throws Exception {
		// A fresh org per call keeps the Redis key of one run apart from any other.
		String org = "org" + System.nanoTime();
		HTTPConfig http = scripts.invokeFunction(KEY, new ScriptExecutionContext(), HTTPConfig.class, "client", new Object[] { org });
		assertEquals("store", http.getKeyStoreName());
		assertEquals(org, http.getHeaders().get("X-Org"));
	}

	@Test
	void aClassOnTheDenyListIsRefusedWhereItsPackageIsAllowed() throws Exception {
		assertNotNull(scripts.invokeFunction(KEY, "list"));
		RuntimeException refused = assertThrows(RuntimeException.class, () -> scripts.invokeFunction(KEY, "executors"));
		// The denied class is reported as not found through the exception's cause.
		assertTrue(refused.getCause() instanceof ClassNotFoundException);
	}

	@Test
	void aScriptPastItsCpuLimitIsStopped() {
		// The 30 s preemptive timeout fails the test instead of hanging if spin is never stopped.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(ScriptException.class, () -> scripts.invokeFunction(KEY, "spin")));
	}
}

/*
 * Provides reflection helpers for scripting. Classpath scans, limited to a package prefix, find
 * classes that carry an annotation or implement a type. getJSDrops turns ScriptDrop classes into a
 * map from lower-cased names to classes, which is what require looks up. getKeyStore resolves a
 * named key store from the current thread's script execution context, only for ADMIN contexts,
 * through the organization's key manager.
 */
package com.adobe.amp.scripting;

import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.models.user.KeyManager;
import com.adobe.amp.spi.scripting.ScriptDrop;
import com.adobe.amp.spi.scripting.ScriptExecutionContext;
import com.adobe.amp.spi.scripting.ScriptService;

import java.lang.annotation.Annotation;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public class ScriptingUtils {

	@SuppressWarnings("unchecked")
	public static Map<String, Class<?>> getJSDrops(String packagePrefix) {
		// Every call runs a fresh classpath scan, and the result is not cached.
		Set<Class<?>> types = getClasses(packagePrefix, ScriptDrop.class);
		if ((types != null) && !types.isEmpty()) {
			Map<String, Class<?>> drops = new HashMap<String, Class<?>>();
			for (Class<?> type : types) {
				ScriptDrop drop = type.getAnnotation(ScriptDrop.class);
				// Lower-casing matches the lookup in RequireModule; if two classes share a name,
				// the one iterated last wins.
				drops.put(drop.value().toLowerCase(), type);
			}
			return drops;
		}
		// With no annotated classes found, callers get an empty map rather than null.
		return Collections.emptyMap();
	}

	@SuppressWarnings("unchecked")
	public static Set<Class<?>> getClasses(String packagePrefix, Class<? extends Annotation> annotation) {
		// The scan covers only classpath URLs for the package, and only inputs whose names start
		// with the prefix.
		final ConfigurationBuilder builder = new ConfigurationBuilder()
				.filterInputsBy(new FilterBuilder().include(FilterBuilder.prefix(packagePrefix)))
				.setUrls(ClasspathHelper.forPackage(packagePrefix));
		final Reflections reflections = new Reflections(builder);
		return reflections.getTypesAnnotatedWith(annotation);
	}

	public static <T> Set<Class<? extends T>> getClassesSubTypes(String packagePrefix, Class<T> interfaceType) {
		final ConfigurationBuilder builder = new ConfigurationBuilder()
				.filterInputsBy(new FilterBuilder().include(FilterBuilder.prefix(packagePrefix)))
				.setUrls(ClasspathHelper.forPackage(packagePrefix));
		final Reflections reflections = new Reflections(builder);
		return reflections.getSubTypesOf(interfaceType);
	}

	public static KeyStore getKeyStore(String keyStoreName) {
		SvcRepoHolder repo = SvcRepoHolder.get();
		ScriptService scriptService = repo.getScriptService();
		ScriptExecutionContext context = scriptService.getCurrentContext();
		if (context != null) {
			String organization = context.getOrganization();
			// Only an ADMIN context reads the organization's key manager; every other context
			// falls through to null.
			switch (context.getContext()) {
			case ADMIN: {
				KeyManager keyManager = repo.getResourceConfigService().getOrganizationKeyManager(organization);
				// The named key store is looked up twice, once for the null check and once for the
				// result.
				if((keyManager != null) && (keyManager.getKeyStore(keyStoreName) != null)){
					return keyManager.getKeyStore(keyStoreName).getKeyStore();
				}
			}
				break;
			default:
				break;
			}
			// Null is returned when there is no current context, the context is not ADMIN, or no
			// matching key store exists.
			return null;
		} else {
			return null;
		}
	}

}

/*
 * Checks the builders that describe servlets and filters for deployment: which application each
 * goes to, their URL mappings, init parameters and load-on-startup order.
 */
package com.adobe.amp.spi.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Collections;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;

/**
 * The servlets and filters as the deployment service reads them: "runtime" goes to the proxy,
 * anything else to the portal.
 */
class DeploymentInfoTest {

	@Test
	void filterMappingsAreRequestUrlMappingsOfTheChosenApplication() {
		// newRuntimeFilter assigns the "runtime" application; newPortalFilter below assigns
		// another one.
		FilterInfo runtime = FilterInfo.newRuntimeFilter("samlFilter", Filter.class).mapping("/oauth2/saml/*").build();
		FilterInfo portal = FilterInfo.newPortalFilter("ClickJackFilter", Filter.class).mapping("/portal/*")
				.mapping("/admin/*").build();

		assertEquals("runtime", runtime.getAppName());
		assertNotEquals("runtime", portal.getAppName());
		// Mappings keep the order in which mapping() was called, so index 1 is the second pattern
		// added.
		List<FilterInfo.FilterMapping> mappings = portal.getFilterMappings();
		assertEquals(2, mappings.size());
		assertEquals("/admin/*", mappings.get(1).getTarget());
		assertEquals("URL", mappings.get(1).getMappingType().toString());
		// The dispatch is compared by name through the servlet API's DispatcherType, so a mapping
		// added with no dispatch given is bound to REQUEST.
		assertEquals(DispatcherType.REQUEST, DispatcherType.valueOf(mappings.get(1).getDispatch().toString()));
	}

	@Test
	void servletsGoToThePortalWithoutLoadOnStartupUnlessTold() {
		ServletInfo portal = ServletInfo.newPortalServlet(HttpServlet.class).name("analytics").mapping("/analytics/*")
				.addInitParam("a", "1").build();
		// The plain Builder gets its application only from setAppName, and addAllInitParams takes
		// the entries of the given map as init parameters.
		ServletInfo runtime = new ServletInfo.Builder(HttpServlet.class).name("OAuth2 Servlet").loadOnStartup(1)
				.setAppName("runtime").addAllInitParams(Collections.singletonMap("b", "2")).build();

		assertNotEquals("runtime", portal.getAppName());
		// A servlet built without loadOnStartup reports -1.
		assertEquals(-1, portal.getLoadOnStartUp());
		assertEquals(Collections.singletonMap("a", "1"), portal.getInitparams());
		assertEquals("runtime", runtime.getAppName());
		assertEquals(1, runtime.getLoadOnStartUp());
		assertEquals(Collections.singletonMap("b", "2"), runtime.getInitparams());
	}
}

package com.adobe.amp;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Puts the service repository into each web application's context, where the servlets and REST
 * resources look it up.
 */
public class GrootServletListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		event.getServletContext().setAttribute("Groot_Repository", ServiceRepositoryImpl.getInstance());
	}
}

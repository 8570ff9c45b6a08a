/*
 * Initializes Jasper's JSP servlet so that, when the init parameter "webinfDir" is set, page
 * lookups check that folder before the application's own resources. It wraps the servlet context
 * in a dynamic proxy and gives Jasper a servlet config that returns the proxy. Without the
 * parameter, Jasper gets the original config.
 */
package com.adobe.amp.web.undertow;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.jasper.servlet.JspServlet;

/**
 * The JSP servlet of the proxy application, on Jastow's Jasper. Its pages are read from the folder
 * of the init parameter "webinfDir" (the views of the server home) before the web root.
 */
public class JSPServlet extends JspServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig config) throws ServletException {
        String webinfDir = config.getInitParameter("webinfDir");
        if (webinfDir == null) {
            super.init(config);
            return;
        }
        ServletContext context = config.getServletContext();
        ServletContext views = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
                    // Only resource lookups whose path names an existing regular file under
                    // webinfDir are served from the folder; directories and missing files fall
                    // through to the real context.
                    if ((method.getName().equals("getResource") || method.getName().equals("getResourceAsStream"))
                            && new File(webinfDir, (String) args[0]).isFile()) {
                        File view = new File(webinfDir, (String) args[0]);
                        // Each branch returns what the intercepted method returns: a URL for
                        // getResource, an opened stream for getResourceAsStream.
                        return method.getName().equals("getResource") ? view.toURI().toURL() : view.toURI().toURL().openStream();
                    }
                    try {
                        // Every other call goes to the real context; unwrapping the
                        // InvocationTargetException rethrows the context's own exception instead
                        // of the reflective wrapper.
                        return method.invoke(context, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        // The config passes everything through except the servlet context, which is the proxy.
        super.init(new ServletConfig() {
            @Override
            public String getServletName() {
                return config.getServletName();
            }

            @Override
            public ServletContext getServletContext() {
                return views;
            }

            @Override
            public String getInitParameter(String name) {
                return config.getInitParameter(name);
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return config.getInitParameterNames();
            }
        });
    }
}

package com.adobe.amp.web.undertow;

import org.apache.jasper.servlet.JspServlet;

/**
 * The JSP servlet of the proxy application, on Jastow's Jasper.
 */
public class JSPServlet extends JspServlet
{
    private static final long serialVersionUID = 1L;
}

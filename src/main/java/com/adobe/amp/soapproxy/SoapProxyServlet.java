package com.adobe.amp.soapproxy;

import com.adobe.amp.spi.ServiceRepository;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the rewritten WSDL of a SOAP proxy (<api>/<version>?wsdl) and its schemas
 * (<api>/<version>?xsd=N), as the SOAP proxy service stored them in Redis.
 */
public class SoapProxyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String field = request.getParameter("xsd");
		if (field == null) {
			field = "wsdl";
		}
		ServiceRepository repository = (ServiceRepository) getServletContext().getAttribute("Groot_Repository");
		String document = request.getPathInfo() == null ? null
				: repository.getRedisService().getHashField(request.getPathInfo(), field);
		if (document == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("text/xml;charset=UTF-8");
		response.getWriter().write(document);
	}
}

/*
 * Shared string keys and fixed values for the SOAP-to-REST mapping. They cover the JSON field
 * names read by JsonToPortTypeGenerator, HTTP method and media type names, argument source kinds,
 * and the date format selectors that WsdlServlet compares case-insensitively.
 */
package com.adobe.amp.soaptorest;

public interface GrootSoapToRestConstants {
	
	public final static String PORT_TYPE = "portType";
	public final static String METHOD_NAME = "method_name";
	public final static String RETURN_TYPE = "ret_type";
	public final static String RETURN_TYPE_TYPE = "ret_type_type";
	public final static String TYPE_ARG = "type_arg";
	public final static String TYPE_ARGS = "type_args";
	public final static String ARGUMENT_NAME = "arg_name";
	public final static String ARGUMENT_TYPE = "arg_type";
	public final static String ARGUMENTS = "arguments";
	public final static String PORT_TYPES = "portTypes";
	public final static String METHODS = "methods";
	public final static String VOID = "void";
	public final static String REST_PATH = "rest_path";
	public final static String PRODUCES = "produces";
	public final static String CONSUMES = "consumes";
	public final static String HTTPMETHOD = "httpmethod";
	public final static String RESTARGSOURCE = "rest_arg_source";
	public final static String RESTARGVALUE = "rest_arg_value";
	public final static String GET = "GET";
	public final static String PUT = "PUT";
	public final static String POST = "POST";
	public final static String DELETE = "DELETE";
	public final static String HEAD = "HEAD";
	public final static String OPTIONS = "OPTIONS";
	public final static String APPLICATION_XML = "application/xml";
	public final static String APPLICATION_JSON = "application/json";
	public final static String APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
	/**
	 * Flag key whose value is compared against the string "true"; any other value, or no value,
	 * means not selected.
	 */
	public final static String SELECTED = "selected";
	public final static String IMPLEMENTATION = "impl";
	public final static String IMPLEMENTATIONS = "implementations";
	public final static String WSDLURL = "wsdlUrl";
	/**
	 * Date format selectors: ISO-8601 turns off timestamp dates, MILLISECOND leaves the mapper
	 * defaults, and any other string is used as a SimpleDateFormat pattern.
	 */
	public final static String DEFAULTDATEFORMAT = "ISO-8601";
	public final static String MILLISECONDDATEFORMAT = "MILLISECOND";
	public final static String FORMPARAM = "FORMPARAM";
	public final static String BODYPARAM = "BODYPARAM";
	public final static String QUERYPARAM = "QUERYPARAM";
	/**
	 * Top-level key for the stub timeout; when it is absent or not a whole number, the 10000 ms
	 * default below applies to every port type.
	 */
	public final static String TIMEOUT_STUB = "time_out_stub";
	public final static long DEFAULT_STUB_TIMEOUT_MILLIS = 10000;

}

/*
 * One operation served as a REST method: the REST path, the HTTP method, the produced and consumed
 * media types, the argument list and the return type; returnType has a setter but no getter here.
 */
package com.adobe.amp.soaptorest.bean;

import java.util.List;

/**
 * An operation served as a REST method: its path, HTTP method, media types, arguments and return
 * type.
 */
public class Method {

	private String methodName;
	private ReturnType returnType;
	private String restPath;
	private String produces;
	/**
	 * Like produces, kept as plain text and read back unchanged by the code that annotates the
	 * method.
	 */
	private String consumes;
	/**
	 * The HTTP method name the operation is served under.
	 */
	private String httpMethod;
	/**
	 * The arguments in the order they were set.
	 */
	private List<Argument> arguments;

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setReturnType(ReturnType returnType) {
		this.returnType = returnType;
	}

	public String getRestPath() {
		return restPath;
	}

	public void setRestPath(String restPath) {
		this.restPath = restPath;
	}

	public String getProduces() {
		return produces;
	}

	public void setProduces(String produces) {
		this.produces = produces;
	}

	public String getConsumes() {
		return consumes;
	}

	public void setConsumes(String consumes) {
		this.consumes = consumes;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public List<Argument> getArguments() {
		return arguments;
	}

	public void setArguments(List<Argument> arguments) {
		this.arguments = arguments;
	}
}

/*
 * One argument of a generated REST method: its name and type, the type arguments of a generic
 * type, and where and under what value the REST call carries it.
 */
package com.adobe.amp.soaptorest.bean;

import java.util.List;

/**
 * An operation parameter of a REST method and where the REST call carries it.
 */
public class Argument {

	private String argumentName;
	private String argumentType;
	/**
	 * Type arguments of argumentType when that type is generic; like name and type, it is only set
	 * here.
	 */
	private List<String> typeArgs;
	/**
	 * Only the REST source and value have getters, for code that maps the argument onto the REST
	 * call.
	 */
	private String restArgSource;
	private String restArgValue;

	public void setArgumentName(String argumentName) {
		this.argumentName = argumentName;
	}

	public void setArgumentType(String argumentType) {
		this.argumentType = argumentType;
	}

	public void setTypeArgs(List<String> typeArgs) {
		this.typeArgs = typeArgs;
	}

	public String getRestArgSource() {
		return restArgSource;
	}

	public void setRestArgSource(String restArgSource) {
		this.restArgSource = restArgSource;
	}

	public String getRestArgValue() {
		return restArgValue;
	}

	public void setRestArgValue(String restArgValue) {
		this.restArgValue = restArgValue;
	}
}

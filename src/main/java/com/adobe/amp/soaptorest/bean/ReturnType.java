package com.adobe.amp.soaptorest.bean;

import java.util.List;

/**
 * The return type of a REST method, with its type arguments.
 */
public class ReturnType {

	private String returnType;
	private List<String> typeargs;

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	public void setTypeargs(List<String> typeargs) {
		this.typeargs = typeargs;
	}
}

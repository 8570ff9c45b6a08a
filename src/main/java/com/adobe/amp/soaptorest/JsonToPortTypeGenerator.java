/*
 * Turns a JSON description of SOAP port types into PortType beans keyed by port type name.
 * getJsonToPortTypeMap parses the text, reads one stub timeout from the top level and walks the
 * portTypes array. For each entry it fills a PortType and delegates to createImplObject,
 * createReturnType and createArguments to build the nested Implementation, ReturnType and Argument
 * beans. Optional string fields are copied only when present and non-empty, so bean defaults stay
 * in place otherwise.
 */
package com.adobe.amp.soaptorest;

import com.adobe.amp.soaptorest.bean.Argument;
import com.adobe.amp.soaptorest.bean.Implementation;
import com.adobe.amp.soaptorest.bean.Method;
import com.adobe.amp.soaptorest.bean.PortType;
import com.adobe.amp.soaptorest.bean.ReturnType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonToPortTypeGenerator {

	/**
	 * Requires a top-level JSON object with a portTypes array; any other shape fails on the casts
	 * or on iterating a null array. A later port type with the same name replaces an earlier one
	 * in the map.
	 */
	public Map<String, PortType> getJsonToPortTypeMap(String json) throws IOException, ParseException {

		JSONParser parser = new JSONParser();
		Map<String, PortType> portTypesList = new HashMap<String, PortType>();
		Object parsed = parser.parse(new StringReader(json));
		JSONObject jsonObject = (JSONObject) parsed;
		JSONArray portTypes = (JSONArray) jsonObject.get(GrootSoapToRestConstants.PORT_TYPES);
		/*
		 * Iterating port types
		 */
		Iterator<JSONObject> portsIterator = portTypes.iterator();
		// extract timeout
		long stub_timeout = GrootSoapToRestConstants.DEFAULT_STUB_TIMEOUT_MILLIS;
		// The timeout is read once and applied to every port type. Because toString is parsed,
		// both a JSON number 5000 and the string "5000" give 5000, while "5s" throws
		// NumberFormatException, which is caught so the 10000 ms default stays.
		Object timeoutValue = jsonObject.get(GrootSoapToRestConstants.TIMEOUT_STUB);
		if (timeoutValue != null) {
			try {
				stub_timeout = Long.parseLong(timeoutValue.toString());
			} catch (NumberFormatException e) {

			}
		}

		while (portsIterator.hasNext()) {

			JSONObject portType = portsIterator.next();
			String portTypeName = (String) portType.get(GrootSoapToRestConstants.PORT_TYPE);
			PortType portTypeObj = new PortType();
			portTypeObj.setStub_timeout(stub_timeout);
			// The name must be set before createImplObject runs, since it copies the name into
			// each implementation as its interface name.
			portTypeObj.setPortTypeName(portTypeName);
			String portTypeSelected=(String) portType.get(GrootSoapToRestConstants.SELECTED);
			if(portTypeSelected!=null && portTypeSelected.equals("true")) {
				portTypeObj.setSelected(true);
			}else {
				portTypeObj.setSelected(false);
			}
			createImplObject(portTypeObj,portType);
			
			String portTypeRestPath = (String) portType.get(GrootSoapToRestConstants.REST_PATH);
			if (portTypeRestPath != null && !portTypeRestPath.isEmpty()) {
				portTypeObj.setRestPath(portTypeRestPath);
			}

			// iterating each method
			JSONArray methods = (JSONArray) portType.get(GrootSoapToRestConstants.METHODS);
			
			// A port type without a methods key skips the put below as well, so it never reaches
			// the returned map.
			if(methods == null) continue;
			Iterator<JSONObject> methodsIterator = methods.iterator();

			List<Method> methodList = new LinkedList<Method>();
			
			while (methodsIterator.hasNext()) {

				JSONObject method = methodsIterator.next();
				String methodName = (String) method.get(GrootSoapToRestConstants.METHOD_NAME);

				Method methodObj = new Method();
				methodObj.setMethodName(methodName);
				// The method is added before its fields are filled; the list holds the same
				// object, so the later setters still show in it.
				methodList.add(methodObj);
				createReturnType(method, methodObj);
				String restPath = (String) method.get(GrootSoapToRestConstants.REST_PATH);
				if (restPath != null && !restPath.isEmpty()) {
					methodObj.setRestPath(restPath);
				}
				String produces = (String) method.get(GrootSoapToRestConstants.PRODUCES);
				if (produces != null && !produces.isEmpty()) {
					methodObj.setProduces(produces);
				}
				String consumes = (String) method.get(GrootSoapToRestConstants.CONSUMES);
				if (consumes != null && !consumes.isEmpty()) {
					methodObj.setConsumes(consumes);
				}
				String httpMethod = (String) method.get(GrootSoapToRestConstants.HTTPMETHOD);
				if (httpMethod != null && !httpMethod.isEmpty()) {
					methodObj.setHttpMethod(httpMethod);
				}
				createArguments(method, methodObj);

			}
			portTypeObj.setMethods(methodList);
			portTypesList.put(portTypeObj.getPortTypeName(), portTypeObj);
		}
		return portTypesList;
	}
	/**
	 * Without an arguments key, setArguments is never called and the Method keeps its default.
	 * Each argument's type_args array, such as [{"type_arg":"String"},{"type_arg":"Integer"}], is
	 * flattened in order to ["String","Integer"].
	 */
	private void createArguments(JSONObject method, Method methodObj) {
		Object tempArgs = method.get(GrootSoapToRestConstants.ARGUMENTS);
		if (tempArgs != null) {
			JSONArray arguments = (JSONArray) tempArgs;
			Iterator<JSONObject> argumentIterator = arguments.iterator();
			List<Argument> argumentList = new LinkedList<Argument>();

			while (argumentIterator.hasNext()) {
				Argument argumentObj = new Argument();
				JSONObject argument = argumentIterator.next();
				String argName = (String) argument.get(GrootSoapToRestConstants.ARGUMENT_NAME);
				argumentObj.setArgumentName(argName);
				String argType = (String) argument.get(GrootSoapToRestConstants.ARGUMENT_TYPE);
				argumentObj.setArgumentType(argType);

				Object tempParamArgs = argument.get(GrootSoapToRestConstants.TYPE_ARGS);
				if (tempParamArgs != null) {
					JSONArray paramTypeArgarray = (JSONArray) tempParamArgs;
					Object[] paramTypeObjs = paramTypeArgarray.toArray();
					List<String> paramTypeArgList = new LinkedList<String>();
					for (Object paramTypeObj : paramTypeObjs) {
						JSONObject paramTypeArgObj = (JSONObject) paramTypeObj;
						String paramTypeArg = (String) paramTypeArgObj.get(GrootSoapToRestConstants.TYPE_ARG);
						paramTypeArgList.add(paramTypeArg);
					}
					argumentObj.setTypeArgs(paramTypeArgList);
				}

				String restArgSource = (String) argument.get(GrootSoapToRestConstants.RESTARGSOURCE);
				if (restArgSource != null && !restArgSource.isEmpty()) {
					argumentObj.setRestArgSource(restArgSource);
				}

				String restArgValue = (String) argument.get(GrootSoapToRestConstants.RESTARGVALUE);
				if (restArgValue != null && !restArgValue.isEmpty()) {
					argumentObj.setRestArgValue(restArgValue);
				}
				
				//Add argument to arument list
				argumentList.add(argumentObj);
			}

			methodObj.setArguments(argumentList);

		}
	}

	/**
	 * Every method entry must carry a ret_type object, since its ret_type_type is read with no
	 * null check. When type_args is present it is flattened the same way as for arguments, keeping
	 * array order.
	 */
	private void createReturnType(JSONObject method, Method methodObj) {
		JSONObject returnType = (JSONObject) method.get(GrootSoapToRestConstants.RETURN_TYPE);
		String returnTypeName = (String) returnType.get(GrootSoapToRestConstants.RETURN_TYPE_TYPE);
		ReturnType returnTypeObj = new ReturnType();
		returnTypeObj.setReturnType(returnTypeName);
		Object typeArgs = returnType.get(GrootSoapToRestConstants.TYPE_ARGS);
		if (typeArgs != null) {
			JSONArray typeArgarray = (JSONArray) typeArgs;
			Object[] argObjs = typeArgarray.toArray();
			List<String> typeArgList = new LinkedList<String>();
			for (Object argObj : argObjs) {
				JSONObject typeArgObj = (JSONObject) argObj;
				String typeArg = (String) typeArgObj.get(GrootSoapToRestConstants.TYPE_ARG);
				typeArgList.add(typeArg);
			}
			returnTypeObj.setTypeargs(typeArgList);
		}
		methodObj.setReturnType(returnTypeObj);
	}
	
	/**
	 * An implementation's selected flag is set only for the string "true" and otherwise left
	 * untouched, whereas the port type's flag is set to false explicitly. With no implementations
	 * key, setImplementations is not called.
	 */
	private void createImplObject(PortType portTypeObj, JSONObject portType) {
		JSONArray implementaions=(JSONArray) portType.get(GrootSoapToRestConstants.IMPLEMENTATIONS);
		if(implementaions != null) {
			Iterator<JSONObject> implementationIterator = implementaions.iterator();
			List<Implementation> implementationList = new ArrayList<>();
			while (implementationIterator.hasNext()) {
				JSONObject implementation=implementationIterator.next();
				String implName=(String)implementation.get(GrootSoapToRestConstants.IMPLEMENTATION);
				Implementation implObj=new Implementation();
				implObj.setImplementationName(implName);
				implObj.setInterfaceName(portTypeObj.getPortTypeName());
				String selected=(String)implementation.get(GrootSoapToRestConstants.SELECTED);
				if(selected!=null && selected.equals("true")) {
					implObj.setSelected(true);
				}
				implementationList.add(implObj);
				
			}
			portTypeObj.setImplementations(implementationList);
		}
	}

}

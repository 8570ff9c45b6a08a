/*
 * Generates the Java source of a REST wrapper class for one WSDL binding, named after the binding
 * with "RestImpl" appended. The constructor finds the configured PortType for that class name, and
 * that port type decides the JAX-RS and Swagger annotations, the extra imports and the stub
 * timeout. writeFileHeader emits the imports, the class-level annotations, the class line and the
 * binding and logger fields. writeFileBody then emits a constructor that gets the Axis stub from
 * the service locator and adds a logging handler, followed by one delegating method per binding
 * operation. writeOperation builds each method from constructSignature and
 * getInputArgumentsForMethod.
 */
package com.adobe.amp.soaptorest.rpcencoded;

import com.adobe.amp.soaptorest.bean.Argument;
import com.adobe.amp.soaptorest.bean.Implementation;
import com.adobe.amp.soaptorest.bean.Method;
import com.adobe.amp.soaptorest.bean.PortType;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.wsdl.BindingOperation;
import javax.wsdl.Fault;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Port;
import javax.xml.rpc.ServiceException;

import org.apache.axis.utils.JavaUtils;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.ServiceEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaBindingWriter;
import org.apache.axis.wsdl.toJava.JavaClassWriter;
import org.apache.axis.wsdl.toJava.Utils;
import org.glassfish.jersey.media.multipart.FormDataParam;

public class JavaRestServiceImplWriter extends JavaClassWriter {

	/** Field bEntry */
	private BindingEntry bEntry;

	/** Field sEntry */
	private ServiceEntry sEntry;

	/** Field symbolTable */
	private SymbolTable symbolTable;

	/** Field portTypes */
	protected Map<String, PortType> portTypes;

	/** Field port */
	private Port port;

	/**
	 * Port type matched in the constructor, or null when none matches; when null, no REST
	 * annotations, no extra imports and no stub timeout are written, and methods keep their plain
	 * SOAP signatures.
	 */
	private PortType portType;

	/**
	 * Constructor JavaRestServiceImplWriter
	 *
	 * @param emitter emitter
	 * @param bEntry bEntry
	 * @param sEntry sEntry
	 * @param symbolTable symbolTable
	 * @param port port
	 * @param portTypes portTypes
	 *
	 */
	protected JavaRestServiceImplWriter(Emitter emitter, BindingEntry bEntry, ServiceEntry sEntry, SymbolTable symbolTable, Port port, Map<String, PortType> portTypes) {

		// Class name is the binding name plus "RestImpl", so a binding named "FooBinding" yields
		// "FooBindingRestImpl"; getImplPortType later matches implementations against exactly this
		// name.
		super(emitter, bEntry.getName() + "RestImpl", "restService");

		this.bEntry = bEntry;
		this.symbolTable = symbolTable;
		this.port = port;
		this.sEntry = sEntry;
		// The fields must be set before the port type lookup below, which reads portTypes through
		// its argument and uses the class name already fixed by super.
		this.portTypes = portTypes;
		//extract proper porttype
		this.portType = getImplPortType(this.portTypes, getClassName());
	}

	/**
	 * Method writeFileHeader
	 *
	 * @param pw pw
	 *
	 * @throws IOException IOException
	 */
	protected void writeFileHeader(PrintWriter pw) throws IOException {

		writeHeaderComments(pw);
		writePackage(pw);

		pw.println("import org.apache.logging.log4j.LogManager;");
		pw.println("import org.apache.logging.log4j.Logger;");
		pw.println("import com.adobe.amp.spi.log.DebugMarkers;");
		pw.println("import java.util.List;");
		pw.println("import javax.xml.rpc.handler.HandlerInfo;");
		pw.println("import javax.xml.rpc.handler.HandlerRegistry;");
		// Imports come from a HashSet, so each is written once but in no fixed order.
		if(null != portType){
			Set<String> imports = getImportsForPortType(portType);
			if(null != imports && !imports.isEmpty()){
				Iterator<String> iter = imports.iterator();
				while (iter.hasNext()) {
					String str = iter.next();
					pw.println("import " + str +";");
				}				
			}
		}
		pw.println();
		
		//write porttype level stuff
		if(null != portType && !isNullorEmpty(portType.getRestPath())){
			pw.println("@Path(\""+portType.getRestPath()+"\")");
			pw.println("@"+Api.class.getSimpleName()+"(\""+portType.getRestPath()+"\")");
		}
		pw.println(this.getClassModifiers() + getClassText() + getClassName() + ' '
				   + this.getExtendsText() + this.getImplementsText() + "{");

		// The field type is the Axis stub class name, binding name plus "Stub", which must match
		// the cast written in the generated constructor.
		String bindingType = bEntry.getName() + "Stub";

		pw.println("");

		pw.println("    private " + bindingType + " binding;");
		// The generated logger is keyed by the generated class's own name.
		pw.print("    private static final Logger LOG = LogManager.getLogger("
				 + getClassName() + ".class.getName()");
		pw.println(");");
	}    // writeFileHeader

	/**
	 * Method writeHeaderComments
	 *
	 * @param pw pw
	 *
	 * @throws IOException IOException
	 */
	protected void writeHeaderComments(PrintWriter pw) throws IOException {

		// Only the bare file name, without directories, goes into the generated header comment.
		String localFile = getFileName();
		int lastSepChar = localFile.lastIndexOf(File.separatorChar);

		if (lastSepChar >= 0) {
			localFile = localFile.substring(lastSepChar + 1);
		}

		pw.println("/**");
		pw.println(" * " + localFile);
		pw.println(" *");
		pw.println(" * This class was generated by Api Manager");
		pw.println(" */");
		pw.println();
	}

	/**
	 * Walks the map and returns the first selected port type that has a selected implementation
	 * whose name equals className; which one wins when several match depends on the map's
	 * iteration order. Returns null for a null map or no match, and expects a selected port type's
	 * implementation list to be non-null.
	 */
	private PortType getImplPortType(Map<String, PortType> portTypes, String className){
		if(null != portTypes){
			Set<String> portKey = portTypes.keySet();
			Iterator<String> iter = portKey.iterator();
			while (iter.hasNext()) {
				String portName = iter.next();
				PortType portType = portTypes.get(portName);
				if(portType.isSelected()) {
					List<Implementation> implementations = portType.getImplementations();
					for (Implementation implementation : implementations) {
						if (implementation.isSelected() && implementation.getImplementationName().equals(className)) {
							return portType;
						}
					}						
				}
			}
		}
		return null;
	}
	/**
	 * Collects the fully qualified annotation class names the generated class needs. Keys are
	 * compared in lower case, so "GET" and "get" both add javax.ws.rs.GET, while an HTTP method or
	 * argument source missing from the maps, such as "patch", adds nothing.
	 */
	private Set<String> getImportsForPortType(PortType portType){
		//process portype and see what all paths/methods are there
		Set<String> imports = new HashSet<String>();
		if(portType.isSelected()){
			//if yes then add basics
			imports.add(Path.class.getName());
			imports.add(ApiOperation.class.getName());
			imports.add(Api.class.getName());
			List<Method> methods = portType.getMethods();			
			for (Method method : methods) {
				if(!isNullorEmpty(method.getProduces())){
					imports.add(Produces.class.getName());
				}
				if(!isNullorEmpty(method.getConsumes())){
					imports.add(Consumes.class.getName());
				}
				if(!isNullorEmpty(method.getHttpMethod()) && httpMethodMap.keySet().contains(method.getHttpMethod().toLowerCase())){
					imports.add(httpMethodMap.get(method.getHttpMethod().toLowerCase()).getName());
				}
				//process arguments
				List<Argument> arguments = method.getArguments();
				if(null != arguments && !arguments.isEmpty()){
					for (Argument argument : arguments) {
						String restArgSource = argument.getRestArgSource();
						if(!isNullorEmpty(restArgSource) && argSourceMap.keySet().contains(restArgSource.toLowerCase())){
							imports.add(argSourceMap.get(restArgSource.toLowerCase()).getName());
						}
					}
				}
			}
		}
		return imports;
	}
	private boolean isNullorEmpty(String data){
		if(null == data || data.isEmpty()){
			return true;
		} 
		return false;
	}
	/**
	 * Method writeFileBody
	 *
	 * @param pw pw
	 *
	 * @throws IOException IOException
	 */
	protected void writeFileBody(PrintWriter pw) throws IOException {

		// Port names that are not valid Java identifiers are converted so the generated locator
		// getter name, get plus port name, matches the one Axis generates.
		String portName = port.getName();

		if (!JavaUtils.isJavaId(portName)) {
			portName = Utils.xmlNameToJavaClass(portName);
		}

		String bindingType = bEntry.getName() + "Stub";

		pw.println("");
		pw.print("    public ");
		pw.print(getClassName());
		pw.println("() {");
		pw.println("        try {");

		// The generated constructor builds the service locator, casts its port getter's result to
		// the stub type and stores it in the binding field.
		pw.println("\t\t\t" + this.sEntry.getName() + "Locator locator = new " + this.sEntry.getName() + "Locator();");
		pw.println("            binding = (" + bindingType + ")");
		pw.println("locator.get" + portName + "();");
		pw.println("\t\t\tHandlerRegistry handlerRegistry = locator.getHandlerRegistry();");
		// The logging handler is appended to the locator's handler chain for the binding's port,
		// so it only affects calls made through this locator.
		pw.println("\t\t\tList chain = handlerRegistry.getHandlerChain(binding.getPortName());");
		pw.println("\t\t\tHandlerInfo info = new HandlerInfo();");
		pw.println("\t\t\tinfo.setHandlerClass(com.adobe.amp.soaptorest.rpcencoded.Axis1LogHandler.class);");
		pw.println("\t\t\tchain.add(info);");
		pw.println("        }");
		// On a ServiceException the linked cause, if any, is printed, and construction fails
		// rather than leaving the generated binding field unset.
		pw.println("        catch (" + ServiceException.class.getName() + " jre) {");
		pw.println("            if(jre.getLinkedCause()!=null)");
		pw.println("                jre.getLinkedCause().printStackTrace();");
		pw.println("            throw new java.lang.IllegalStateException(jre);");
		pw.println("        }");
		pw.println("    }");
		pw.println("");

		// Each binding operation yields one generated member, in binding order.
		List operations = bEntry.getBinding().getBindingOperations();

		for (int i = 0; i < operations.size(); i++) {
			BindingOperation operation = (BindingOperation) operations.get(i);
			Operation ptOperation = operation.getOperation();
			OperationType type = ptOperation.getStyle();
			Parameters parameters = bEntry.getParameters(operation.getOperation());

			// Notification and solicit-response operations get only the signature text from
			// Parameters, written without a delegating body.
			if (OperationType.NOTIFICATION.equals(type) || OperationType.SOLICIT_RESPONSE.equals(type)) {

				pw.println(parameters.signature);
				pw.println();
			} else {
				writeOperation(pw, parameters, ptOperation);
			}
		}
	}

	/**
	 * Method getImplementsText
	 *
	 * @return String
	 */
	protected String getImplementsText() {
		// The implemented interface is the name JavaBindingWriter stored on the binding entry, so
		// every generated operation must match that interface's signatures.
		return "implements " + bEntry.getDynamicVar(JavaBindingWriter.INTERFACE_NAME) + " ";
	}

	/**
	 * Method writeOperation
	 *
	 * @param pw pw
	 * @param parms parms
	 * @param ptOperation ptOperation
	 *
	 * @throws IOException IOException
	 */
	protected void writeOperation(PrintWriter pw, Parameters parms, Operation ptOperation) throws IOException {

		// The loop does not stop at the first hit, so if several configured methods match the
		// operation name ignoring case, the last one is used.
		Method currentMethod=null;
		//write out path and method details
		if(null != portType){
			List<Method> methods = portType.getMethods();
			for (Method method : methods) {
				if(method.getMethodName().equalsIgnoreCase(ptOperation.getName())){
					currentMethod = method;
				}
			}
			if(null != currentMethod){
				if(!isNullorEmpty(currentMethod.getRestPath())){
					pw.println("    @Path(\""+currentMethod.getRestPath()+"\")");
					// The @ApiOperation annotation stays open here so that an optional response
					// attribute can be added before the closing parenthesis printed below.
					pw.println("    @"+ApiOperation.class.getSimpleName()+"(value=\""+currentMethod.getRestPath()+"\"");
					//declare a String response for calendar return types
					if(null != parms && null != parms.returnParam){
						String ret = Utils.getParameterTypeName(parms.returnParam);
						if (ret.equals("javax.xml.datatype.XMLGregorianCalendar")
								|| ret.equals("java.util.Calendar")) {
							pw.print(", response = java.lang.String.class");
						}						
					}
					pw.println(")");
				}
				String httpMethod = currentMethod.getHttpMethod();
				// The HTTP method is looked up in lower case, so "Post" emits @POST; unknown
				// values emit no HTTP method annotation.
				if(!isNullorEmpty(httpMethod) && httpMethodMap.keySet().contains(httpMethod.toLowerCase())){
					pw.println("    @"+httpMethodMap.get(httpMethod.toLowerCase()).getSimpleName());
				}
				if(!isNullorEmpty(currentMethod.getProduces())){
					pw.println("    @Produces({\""+currentMethod.getProduces()+"\"})");
				}
				if(!isNullorEmpty(currentMethod.getConsumes())){
					pw.println("    @Consumes({\""+currentMethod.getConsumes()+"\"})");
				}
			}
		}
		//construct signature of the implementation
		String signature = constructSignature(parms, ptOperation.getName(), currentMethod);
		// Parameter annotations appear in the signature only when a configured method was matched;
		// otherwise the plain SOAP signature is written.
		pw.println(signature + " {");

		Iterator el = parms.list.iterator();

		pw.print("    LOG.debug(DebugMarkers.RUNTIME_SOAP_REST,\""
				+ "Executing operation " + ptOperation.getName() + "\"");
		pw.println(");");

		Parameter returnParam = parms.returnParam;

		// The timeout is applied only when a port type was matched. Only operations with a return
		// parameter return the stub call's result.
		if (null != portType) {
			pw.println("org.apache.axis.client.Stub stub = (org.apache.axis.client.Stub) binding;");
			// The port type's timeout value is inserted into the generated code as is and set on
			// the stub before every call.
			pw.println("stub.setTimeout(" + this.portType.getStub_timeout() + ");");
		}

		pw.print("        ");
		// Operations without a return parameter generate a void method that calls the stub without
		// returning.
		if (returnParam != null) {
			pw.print("return ");
		}
		pw.print("binding.");
		// The stub method name uses the same conversion as constructSignature so the call matches
		// the generated stub.
		pw.print(Utils.xmlNameToJava(ptOperation.getName()));
		pw.print("(");

		String arguments = getInputArgumentsForMethod(parms);
		pw.print(arguments);

		pw.print(")");
		pw.print(";");

		pw.println();
		pw.println("    }");
		pw.println();
	}    // writeOperation

	/**
	 * Builds the call's argument list from Java-converted parameter names in declaration order;
	 * both branches write the name only, so holder parameters are passed through unchanged.
	 * Parameters a and b give " a,  b", and a null parms gives an empty string.
	 */
	private String getInputArgumentsForMethod(Parameters parms) {
		boolean needComma = false;
		String signature = "";
		for (int i1 = 0; parms != null && i1 < parms.list.size(); i1++) {
			Parameter p = (Parameter) parms.list.get(i1);
			if (needComma) {
				signature += ", ";
			} else {
				needComma = true;
			}
			String javifiedName = Utils.xmlNameToJava(p.getName());
			if (p.getMode() == Parameter.IN) {
				signature += " " + javifiedName;
			} else {
				signature += " " + javifiedName;
			}
		}

		return signature;
	}

	/**
	 * Lower-case configuration values mapped to JAX-RS and Jersey annotation classes, filled once
	 * in the static block and afterwards only read.
	 */
	private static Map<String, Class> argSourceMap  = new HashMap<String, Class>();
	private static Map<String, Class> httpMethodMap  = null;
	static {
		argSourceMap.put("queryparam", QueryParam.class);
		argSourceMap.put("pathparam", PathParam.class);
		argSourceMap.put("matrixparam", MatrixParam.class);
		argSourceMap.put("cookieparam", CookieParam.class);
		argSourceMap.put("headerparam", HeaderParam.class);
		argSourceMap.put("formdataparam", FormDataParam.class);
		argSourceMap.put("formparam", FormParam.class);
		
		httpMethodMap = new HashMap<String, Class> ();
		httpMethodMap.put("get", GET.class);
		httpMethodMap.put("put", PUT.class);
		httpMethodMap.put("post", POST.class);
		httpMethodMap.put("delete", DELETE.class);
		httpMethodMap.put("head", HEAD.class);
		httpMethodMap.put("options", OPTIONS.class);
	}
	/**
	 * Produces the method header: return type (void when there is no return parameter), the
	 * Java-converted operation name, the parameters and a throws clause.
	 */
	private String constructSignature(Parameters parms, String opName, Method method) {

		String name = Utils.xmlNameToJava(opName);
		String ret="void";
		if(null != parms && null != parms.returnParam){
			ret= Utils.getParameterTypeName(parms.returnParam);
		}
		String signature = "    public " + ret + " "
						   + name + "(";

		Iterator i;
		boolean needComma = false;

		//no matching method configured in the portType
		if(null == method){
			for (int i1 = 0; parms != null && i1 < parms.list.size(); i1++) {
				Parameter p = (Parameter) parms.list.get(i1);
				if (needComma) {
					signature += ", ";
				} else {
					needComma = true;
				}
	
				String javifiedName = Utils.xmlNameToJava(p.getName());
	
				// IN parameters use their own Java type; other modes use the Axis holder type so
				// the stub can write values back.
				if (p.getMode() == Parameter.IN) {
					signature += Utils.getParameterTypeName(p) + " " + javifiedName;
				} else {
					signature += Utils.holder(p, emitter) + " " + javifiedName;
				}
			}
		} else {
			List<Argument> arguments = method.getArguments();
			// Arguments are paired with parameters by position; when the configured argument list
			// is null, empty or a different length from parms.list, the loop does not run and no
			// parameters are written.
			for (int i1 = 0; parms != null && arguments != null && !arguments.isEmpty() && parms.list.size() == arguments.size() && i1 < parms.list.size(); i1++) {
				Parameter p = (Parameter) parms.list.get(i1);
				Argument argument = arguments.get(i1);
				String restArgSource = argument.getRestArgSource();
				
				if (needComma) {
					signature += ", ";
				} else {
					needComma = true;
				}
				
				//write in rest annotation
				if(!isNullorEmpty(restArgSource) && argSourceMap.keySet().contains(restArgSource.toLowerCase())){
					// A source of "QueryParam" with value "id" prefixes the parameter with
					// @QueryParam("id"); an unknown source leaves the parameter unannotated.
					String restArg="@"+argSourceMap.get(restArgSource.toLowerCase()).getSimpleName()+"(\""+argument.getRestArgValue()+"\") ";
					signature +=restArg;
				}
				
				String javifiedName = Utils.xmlNameToJava(p.getName());
	
				if (p.getMode() == Parameter.IN) {
					signature += Utils.getParameterTypeName(p) + " " + javifiedName;
				} else {
					signature += Utils.holder(p, emitter) + " " + javifiedName;
				}
			}

		}
		// Every signature throws RemoteException, and each WSDL fault whose exception class name
		// resolves is appended after it.
		signature += ") throws java.rmi.RemoteException";

		if (parms != null && parms.faults != null) {
			for (i = parms.faults.values().iterator(); i.hasNext(); ) {
				Fault fault = (Fault) i.next();
				String exceptionName = Utils.getFullExceptionName(fault.getMessage(), symbolTable);

				if (exceptionName != null) {
					signature += ", " + exceptionName;
				}
			}
		}
		return signature;
	}
}

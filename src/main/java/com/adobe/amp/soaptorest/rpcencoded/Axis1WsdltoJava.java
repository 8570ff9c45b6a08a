/*
 * Extends the Axis 1 WSDL2Java tool to generate Java sources from a WSDL through a custom
 * generator factory, then compile them in-process. createStub parses command-line style arguments,
 * validates them, runs the emitter and collects every generated file name. It then passes that
 * list to compileCode, which uses the system Java compiler and writes into a target folder under
 * the emitter's output directory. The port type map given to the constructor is shared with that
 * factory. getPackageName derives a package name from the first generated interface.
 */
package com.adobe.amp.soaptorest.rpcencoded;

import com.adobe.amp.soaptorest.bean.PortType;
import com.adobe.amp.soaptorest.exception.WsdlToJavaGenerationException;
import com.adobe.amp.spi.log.DebugMarkers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.apache.axis.utils.CLArgsParser;
import org.apache.axis.utils.CLOption;
import org.apache.axis.wsdl.WSDL2Java;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.GeneratedFileInfo;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Axis1WsdltoJava extends WSDL2Java {

	/**
	 * compileCode overwrites this with <outputDir>/target before compiling, so the default only
	 * stands until the first compile.
	 */
	private String classOutputFolder = "build/classes";

	protected Map<String, PortType> portTypes;

    private static Logger log = LogManager.getLogger(Axis1WsdltoJava.class.getName());
	
	public Axis1WsdltoJava(Map<String, PortType> portTypes) {
		this.portTypes = portTypes;
		// The factory is installed before createStub runs the parser, so generation goes through
		// it.
		getEmitter().setFactory(new JavaRestGeneratorFactory(getEmitter(), portTypes));
	}

	public Emitter getEmitter() {
		// parser is the inherited field; the cast throws ClassCastException if it holds anything
		// other than an Emitter.
		return (Emitter) parser;
	}

	public void compileCode(List<String> fileList) throws WsdlToJavaGenerationException, IOException {
		
		log.debug(DebugMarkers.PORTAL_PUBLISHER, Messages.getString("Axis1WsdltoJava.Debug1"));
		String grootDir = System.getProperty("apim.home");
		// Resolves to <apim.home>/lib/; with the property unset the path begins with "null".
		String compileJars = grootDir + File.separatorChar + "lib"+ File.separatorChar;
		String apiJars = grootDir + File.separatorChar + "lib"+ File.separatorChar;

		// ToolProvider returns null on a runtime without a compiler, and the next call then throws
		// NullPointerException.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

		try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
		Iterable<? extends JavaFileObject> compilationUnits1 = fileManager
				.getJavaFileObjects(fileList.toArray(new String[fileList.size()]));
		// E.g. output dir /tmp/gen gives /tmp/gen/target; mkdirs creates missing parents and
		// returns false if the folder already exists.
		classOutputFolder = getEmitter().getOutputDir() + File.separatorChar + "target";
		boolean file = new File(classOutputFolder).mkdirs();

		List<File> jarList = new ArrayList<File>();		
		// Every .jar directly inside lib is collected; subfolders are not searched.
		getJarsFromLoc(jarList, new File(compileJars));
		
		// Outside of tests, compile against the jars in the lib folder
		// and write the classes to the output folder.
		if(System.getProperty("groot.test") == null){
			// With the test property set, this block is skipped and the file manager keeps its
			// default class path, taken from the running JVM.
			fileManager.setLocation(StandardLocation.CLASS_PATH, jarList);		
			fileManager.setLocation(StandardLocation.CLASS_OUTPUT,
					Arrays.asList(new File(classOutputFolder)));		
		}

		// -d repeats the output folder, so classes still land there when CLASS_OUTPUT is not set;
		// -parameters keeps method parameter names in the class files.
		Iterable<String> options = Arrays.asList("-parameters", "-d", classOutputFolder);
		JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, null, options, null, compilationUnits1);

		// call() returns false on any compile error; with no diagnostic listener or writer given,
		// compiler messages go to System.err.
		Boolean result = task.call();
		if (!result) {
			log.error(Messages.getString("Axis1WsdltoJava.Error1"));
			throw new WsdlToJavaGenerationException(
					Messages.getString("Axis1WsdltoJava.Error1"));
		}
		log.debug(DebugMarkers.PORTAL_PUBLISHER, Messages.getString("Axis1WsdltoJava.Debug2"));
		}

	}
	
	/**
	 * Only direct children are checked, by file name suffix; listFiles returns null for a missing
	 * or unreadable folder, which throws NullPointerException here.
	 */
	private static void getJarsFromLoc(List<File> jars, File... files) {

		for (File file : files) {
			for (File childfile : file.listFiles()) {
				if (childfile.getName().endsWith(".jar")) {
					String filename = childfile.getName();
					jars.add(childfile);
				}
			}
		}
	}

	public void createStub(final String[] args) throws WsdlToJavaGenerationException {
		
		log.debug(DebugMarkers.PORTAL_PUBLISHER, Messages.getString("Axis1WsdltoJava.Debug3"));

		// options is the option table inherited from WSDL2Java, so the same flags as the
		// command-line tool are accepted.
		CLArgsParser argsParser = new CLArgsParser(args, options);

		if (null != argsParser.getErrorString()) {
			throw new WsdlToJavaGenerationException(
					org.apache.axis.utils.Messages.getMessage("error01", argsParser.getErrorString()));
		}

		// Get a list of parsed options
		@SuppressWarnings("rawtypes")
		List clOptions = argsParser.getArguments();
		int size = clOptions.size();
		try {
			for (int i = 0; i < size; i++) {
				// Every option is applied before validateOptions checks them together; the order
				// parse, validate, run must hold.
				parseOption((CLOption) clOptions.get(i));
			}
			// Validate all the options from the command line and tree parser
			// (from Wsdl2java).
			validateOptions();
			parser.run(wsdlURI);
			GeneratedFileInfo fileinfo = getEmitter().getGeneratedFileInfo();
			List list = fileinfo.getList();
			Iterator it = list.iterator();
			List<String> fileList = new ArrayList<String>();
			while (it.hasNext()) {
				GeneratedFileInfo.Entry entry = (GeneratedFileInfo.Entry) it
						.next();
				String sourceFile = entry.fileName;
				fileList.add(sourceFile);
			}
            // Compilation runs inside the try, so a compile failure is also logged and rewrapped
            // in a new WsdlToJavaGenerationException.
            compileCode(fileList);
		} catch (Exception t) {
			log.error(Messages.getString("Axis1WsdltoJava.Error2"), t);
			throw new WsdlToJavaGenerationException(t);
		}

	}
	
	public String getPackageName(GeneratedFileInfo fileinfo) {
		String fqcn = null;

		// Returns null when no interface was generated; otherwise the first interface's class name
		// minus its last segment, e.g. com.x.Svc gives com.x, and Svc with no dot gives an empty
		// string.
		if (fileinfo.findType("interface") != null && fileinfo.findType("interface").size() >= 1) {
			fqcn = ((GeneratedFileInfo.Entry) fileinfo.findType("interface").get(0)).className;		
		    if(fqcn.lastIndexOf(".")>0){
		    	fqcn = fqcn.substring(0, fqcn.lastIndexOf("."));
		    } else {
		    	fqcn = "";
		    }
		}
		return fqcn;
	}

}

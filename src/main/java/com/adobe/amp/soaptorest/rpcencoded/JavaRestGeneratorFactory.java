/*
 * Extends Axis 1's WSDL2Java generator factory. Each service's normal generator runs first, and
 * then a REST implementation is written for every SOAP-bound port, using the publisher's port type
 * choices.
 */
package com.adobe.amp.soaptorest.rpcencoded;

import com.adobe.amp.soaptorest.bean.PortType;

import java.io.IOException;
import java.util.Map;

import javax.wsdl.Port;
import javax.wsdl.Service;

import org.apache.axis.wsdl.gen.Generator;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.ServiceEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaGeneratorFactory;

/**
 * Axis's Java generators, and for each SOAP port of a service a REST implementation
 * (JavaRestServiceImplWriter) that calls the port through its stub.
 */
public class JavaRestGeneratorFactory extends JavaGeneratorFactory {

	/**
	 * The publisher's port type choices by name, passed to each JavaRestServiceImplWriter.
	 */
	private final Map<String, PortType> portTypes;

	public JavaRestGeneratorFactory(Emitter emitter, Map<String, PortType> portTypes) {
		super(emitter);
		this.portTypes = portTypes;
	}

	@Override
	public Generator getGenerator(final Service service, final SymbolTable symbolTable) {
		// Axis's own service generator is wrapped, not replaced, so its stub and locator classes
		// are still produced.
		final Generator serviceWriter = super.getGenerator(service, symbolTable);
		return new Generator() {
			@Override
			public void generate() throws IOException {
				// This runs first so the stub classes that the REST implementation calls exist
				// alongside it.
				serviceWriter.generate();
				// Looked up once per service and shared by the writers of all its ports.
				ServiceEntry sEntry = symbolTable.getServiceEntry(service.getQName());
				for (Object port : service.getPorts().values()) {
					BindingEntry bEntry = symbolTable.getBindingEntry(((Port) port).getBinding().getQName());
					// Ports whose binding is missing from the symbol table or is not SOAP, such as
					// HTTP bindings, get no REST implementation.
					if (bEntry != null && bEntry.getBindingType() == BindingEntry.TYPE_SOAP) {
						new JavaRestServiceImplWriter(emitter, bEntry, sEntry, symbolTable, (Port) port, portTypes)
								.generate();
					}
				}
			}
		};
	}
}

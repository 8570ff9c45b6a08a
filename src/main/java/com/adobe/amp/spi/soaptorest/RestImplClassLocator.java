package com.adobe.amp.spi.soaptorest;

/**
 * Where the REST classes generated for a SOAP service are: the stub location (under a
 * soapToRestStubs folder), the comma-separated implementation class names, the date format
 * of their JSON, and the publisher's port types JSON they were generated from.
 */
public class RestImplClassLocator {

    private String location;
    private String qualifiedImplNames;
    private String dateFormat;
    private String portTypes;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getQualifiedImplNames() {
        return qualifiedImplNames;
    }

    public void setQualifiedImplNames(String qualifiedImplNames) {
        this.qualifiedImplNames = qualifiedImplNames;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getPortTypes() {
        return portTypes;
    }

    public void setPortTypes(String portTypes) {
        this.portTypes = portTypes;
    }
}

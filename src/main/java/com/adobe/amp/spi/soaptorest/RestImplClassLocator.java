package com.adobe.amp.spi.soaptorest;

/**
 * Where the REST classes generated for a SOAP service are: the stub location (under a
 * soapToRestStubs folder), the comma-separated implementation class names, and the date format
 * of their JSON.
 */
public class RestImplClassLocator {

    private String location;
    private String qualifiedImplNames;
    private String dateFormat;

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
}

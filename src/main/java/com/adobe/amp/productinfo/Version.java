/*
 * Exposes the product's build number, version string, product name and update level, each looked
 * up once through Messages when the class is initialized and then returned unchanged by its static
 * getters.
 */
package com.adobe.amp.productinfo;

public class Version {

    private static final String build = Messages.getString("apimanager.build");
    private static final String version = Messages.getString("apimanager.version");
    private static final String product_name = Messages.getString("product.name");
    private static final String updateLevel = Messages.getString("apimanager.updatelevel");
    
    public static String getProductName() {
        return product_name;
    }

    public static String getVersionString() {
        return version;
    }

    public static String getBuild() {
        return build;
    }

    public static String getUpdatelevel(){
    	return updateLevel;
    }

}

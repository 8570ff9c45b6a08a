package com.adobe.amp.productinfo;

/**
 * Prints the product build information.
 *
 */
public class ProductInfo {
	
	 // Prints the base build number, or the update level and update build number
    public static void main(String[] args) {
    	
    	// Each value stays null when the matching Version getter returns null; only the update
    	// level is checked before printing.
    	String prodVersion = null;
    	String productName = null;
    	String buildNumber = null;
    	String updateLevel = null;
    	
    	productName = Version.getProductName();
    	prodVersion = Version.getVersionString();
    	buildNumber = Version.getBuild();
    	updateLevel = Version.getUpdatelevel();
    	
    	// An update level of "0" marks the base build, so only the build number is printed; a null
    	// or empty level prints nothing at all.
    	if(updateLevel != null && !updateLevel.equals("") && updateLevel.equals("0")){
    		System.out.println("Base Build number : "+buildNumber);
    	}
    	// Any other non-empty level is an update, printed together with its build number.
    	if(updateLevel != null && !updateLevel.equals("") && !updateLevel.equals("0")){
    		System.out.println("Update Level : "+updateLevel);
    		System.out.println("Update Build number : "+buildNumber);
    	}
    	
    }
}

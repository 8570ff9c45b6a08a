package com.adobe.amp;

/**
 * Tells the organization a sign-in is for, from what the user gave with the credentials.
 */
public interface UserLoginStrategy {

    String getOrganizationFromCredential(String credential);
}

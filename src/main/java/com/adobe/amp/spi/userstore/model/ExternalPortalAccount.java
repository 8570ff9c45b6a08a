package com.adobe.amp.spi.userstore.model;

/**
 * A portal user who signs in through another user store; the external id is the account's unique
 * id in that store.
 */
public class ExternalPortalAccount extends PortalUserAccount {

    private String externalId;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}

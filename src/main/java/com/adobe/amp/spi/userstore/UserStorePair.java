package com.adobe.amp.spi.userstore;

/**
 * A user store's name and id, as listed to the admin.
 */
public class UserStorePair {

	private final String storeName;
	private final String storeId;

	public UserStorePair(String storeName, String storeId) {
		this.storeName = storeName;
		this.storeId = storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getStoreId() {
		return storeId;
	}
}

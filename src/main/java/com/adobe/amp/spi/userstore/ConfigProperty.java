package com.adobe.amp.spi.userstore;

/**
 * One setting of a user-store connector, with what the admin form shows for it.
 */
public interface ConfigProperty {

	Object getValue();

	void setValue(Object value);

	Class<?> getType();

	boolean isRequired();

	/**
	 * A confidential value, such as a password, is not shown back in the admin form.
	 */
	boolean isConfidential();

	String getDisplayName();

	String getHelpMessage();
}

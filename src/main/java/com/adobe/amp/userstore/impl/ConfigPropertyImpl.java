/*
 * Holds one user-store setting: its value plus the connector's metadata for it (type, required and
 * confidential flags, label and help text). Only the value can change after construction; the copy
 * constructor gives an independent holder whose setValue leaves the source untouched.
 */
package com.adobe.amp.userstore.impl;

import com.adobe.amp.spi.userstore.ConfigProperty;

public class ConfigPropertyImpl implements ConfigProperty {

	/**
	 * Not final, because stored settings are written onto a template's properties through
	 * setValue.
	 */
	private Object value;
	private final Class<?> type;
	private final boolean required;
	private final boolean confidential;
	private final String displayName;
	private final String helpMessage;

	/**
	 * The name becomes the display name; the setting is neither required nor confidential and has
	 * no help message.
	 */
	public ConfigPropertyImpl(String name, Object value, Class<?> type) {
		this(value, type, false, false, name, null);
	}

	public ConfigPropertyImpl(Object value, Class<?> type, boolean required, boolean confidential,
			String displayName, String helpMessage) {
		this.value = value;
		this.type = type;
		this.required = required;
		this.confidential = confidential;
		this.displayName = displayName;
		this.helpMessage = helpMessage;
	}

	/**
	 * Reads each attribute once through the interface, so any ConfigProperty implementation can be
	 * copied.
	 */
	public ConfigPropertyImpl(ConfigProperty property) {
		this(property.getValue(), property.getType(), property.isRequired(), property.isConfidential(),
				property.getDisplayName(), property.getHelpMessage());
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public Class<?> getType() {
		return type;
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	@Override
	public boolean isConfidential() {
		return confidential;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getHelpMessage() {
		return helpMessage;
	}
}

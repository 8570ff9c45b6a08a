package com.adobe.amp.policies.request.limits;

import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.APIResponse;
import com.adobe.amp.spi.policies.PolicyResult;

import java.util.OptionalInt;

/**
 * Implementation of {@link HTTPMessageSetting} to be used to
 * implement HTTP message validation e.g. checking message size, number of headers etc.
 * 
 * Provides a convenience implementation of the interface 
 * {@link HTTPMessageSetting}
 * 
 */
abstract class AbstractHTTPMessageSetting implements HTTPMessageSetting {

	/**
	 * Empty means the policy config gave no value, and both apply methods then skip. Subclasses
	 * call getAsInt() without checking, which relies on this.
	 */
	protected OptionalInt value;
	
	/**
	 * value must not be null, since isPresent dereferences it.
	 */
	public AbstractHTTPMessageSetting(OptionalInt value) {
		super();
		
		this.value = value;
	}
	
	@Override
	public boolean isPresent() {
		return value.isPresent();
	}
	/**
	 * @return the value holding the setting value provided in the agent policy config 
	 * for this setting relative to the class instance of this HTTPMessageSetting
	 */
	public OptionalInt getValue() {
		return value;
	}

	@Override
	public PolicyResult apply(APIRequest apiRequest) {
		// This gate must stay ahead of applySetting, because applySetting reads value.getAsInt()
		// unconditionally.
		if (isPresent()) {
			return applySetting(apiRequest);
		} else {
			return PolicyResult.skip();
		}
	}

	@Override
	public PolicyResult apply(APIResponse apiResponse) {
		if (isPresent()) {
			return applySetting(apiResponse);
		} else {
			return PolicyResult.skip();
		}
	}
	
	/**
	 * Applies the setting to this {@link APIRequest}. Implementor code should not check for the isPresent value
	 * as it is checked by the caller.
	 * @param apiRequest
	 * @return {@link PolicyResult}
	 */
	public abstract PolicyResult applySetting(APIRequest apiRequest);
	
	/**
	 * Applies the setting to this {@link APIResponse}. Implementor code should not check for the isPresent value
	 * as it is checked by the caller.
	 * The default implementation returns PolicyResult.skip()	
	 * 
	 * @param apiResponse
	 * @return {@link PolicyResult}
	 */
	public PolicyResult applySetting(APIResponse apiResponse) {
		// Settings that only check requests inherit this, so their response side always skips.
		return PolicyResult.skip();
	}

}

package com.adobe.amp.policies.request.limits;

import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.APIResponse;
import com.adobe.amp.spi.policies.PolicyResult;

/**
 * Definition of an HTTP message setting to be used to
 * implement HTTP message validation e.g. checking message size, number of headers etc.
 * 
 */
interface HTTPMessageSetting {
	/**
	 * 
	 * @return boolean indicating whether the {@link HTTPMessageSetting} with regard to the agent config is enabled, 
	 * e.g. whether the setting in the agent config was provided and hence should be applied by the policy
	 */
	  boolean isPresent();
	  
	  /**
	   * Applies the setting relative to this {@link HTTPMessageSetting instance} to the {@link APIRequest}.
	   * @param apiRequest
	   * @return {@link PolicyResult}
	   */
	  PolicyResult apply(APIRequest apiRequest);
	  
	  /**
	   * Applies the setting relative to this {@link HTTPMessageSetting instance} to the {@link APIResponse}.
	   * @param apiResponse
	   * @return {@link PolicyResult}
	   */
	  PolicyResult apply(APIResponse apiResponse);
}

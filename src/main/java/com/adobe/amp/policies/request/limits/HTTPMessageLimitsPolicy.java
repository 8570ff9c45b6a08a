/*
 * Applies up to four HTTP message limits to whichever message, request or response, is in the
 * current flow. Limits are read once from the policy configs when the policy is built. Settings
 * then run in a fixed order, and the first one that fails decides the result.
 */
package com.adobe.amp.policies.request.limits;

import com.adobe.amp.policies.json.JSONStructuralLimitsPolicyData;
import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.policies.ConditionalPolicy;
import com.adobe.amp.spi.policies.FlowState;
import com.adobe.amp.spi.policies.PolicyData;
import com.adobe.amp.spi.policies.PolicyMetadata;
import com.adobe.amp.spi.policies.PolicyResult;
import com.adobe.amp.spi.policies.PolicyResultStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Limits the body size, header count, header size and parameter count of the messages of a call.
 * A setting without a value in the configs is not checked; the first setting broken fails the
 * call.
 */
public class HTTPMessageLimitsPolicy extends ConditionalPolicy {

	private final PolicyData policyData;
	private final List<HTTPMessageSetting> settings;

	public HTTPMessageLimitsPolicy(PolicyData policyData) {
		super(policyData, null);
		this.policyData = policyData;
		Map<String, Object> configs = policyData.getConfigs();
		// Limits go through getLimit, so 100 or "100" sets a limit, while "-5", "1e3" or a digit
		// string too large for an int leave that setting unlimited. The list order, body size
		// first, decides which failure is reported when several limits are broken.
		settings = Arrays.asList(
				new BodySizeSetting(JSONStructuralLimitsPolicyData.getLimit(configs, "maxBodySize")),
				new HeaderCountSetting(JSONStructuralLimitsPolicyData.getLimit(configs, "maxHeaderCount")),
				new HeaderSizeSetting(JSONStructuralLimitsPolicyData.getLimit(configs, "maxHeaderSize")),
				new ParameterCountSetting(JSONStructuralLimitsPolicyData.getLimit(configs, "maxParameterCount")));
	}

	@Override
	protected PolicyResult applyPolicy(APIContext context) {
		// The flow is read once per call, so all settings check the same message.
		boolean request = context.getFlowState().getFlow() == FlowState.Flow.REQUEST;
		for (HTTPMessageSetting setting : settings) {
			PolicyResult result = request ? setting.apply(context.getRequest()) : setting.apply(context.getResponse());
			// Only FAIL stops the loop. Any other status moves on to the next setting.
			if (result.getResultStatus() == PolicyResultStatus.FAIL) {
				return result;
			}
		}
		// When no setting fails, the call continues to the next policy.
		return PolicyResult.next();
	}

	@Override
	public PolicyMetadata getMetadata() {
		// The metadata object is the provider's, so the policy and its provider always describe
		// the same type.
		return HTTPMessageLimitsPolicyProvider.policyMetadata;
	}

	@Override
	public PolicyData getPolicyData() {
		return policyData;
	}
}

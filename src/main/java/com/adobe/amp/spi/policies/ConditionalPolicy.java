package com.adobe.amp.spi.policies;

import com.adobe.amp.spi.api.APIContext;

/**
 * A policy that applies only to the calls its condition accepts; without a condition it applies
 * to every call.
 */
public abstract class ConditionalPolicy implements Policy {

	private final PolicyData policyData;
	private final Condition condition;

	public ConditionalPolicy(PolicyData policyData, Condition condition) {
		this.policyData = policyData;
		this.condition = condition;
	}

	@Override
	public PolicyResult apply(APIContext context) {
		if (condition != null && !condition.test(context)) {
			return PolicyResult.skip();
		}
		return applyPolicy(context);
	}

	protected abstract PolicyResult applyPolicy(APIContext context);

	public String getCategoryKey() {
		return policyData.getCategory();
	}

	public String getName() {
		return policyData.getName();
	}

	public boolean isActive() {
		return policyData.isActive();
	}
}

package com.adobe.amp.spi.policies;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * Attaches one of the publisher's policies, by id, to an API or operation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyReference {

	private String policyId;

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PolicyReference && Objects.equals(policyId, ((PolicyReference) obj).policyId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(policyId);
	}
}

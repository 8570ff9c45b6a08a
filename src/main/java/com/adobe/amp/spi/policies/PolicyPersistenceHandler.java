package com.adobe.amp.spi.policies;

import java.util.Map;

/**
 * Keeps one user's policies by id.
 */
public interface PolicyPersistenceHandler {

	/**
	 * @return false when a policy with this id exists already
	 */
	boolean createPolicy(String policyId, PolicyData policyData);

	boolean updatePolicy(String policyId, PolicyData policyData);

	void deletePolicy(String policyId);

	void deleteAllPolicies();

	PolicyData getPolicy(String policyId);

	Map<String, PolicyData> loadPolicies();
}

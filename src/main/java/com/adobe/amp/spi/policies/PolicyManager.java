package com.adobe.amp.spi.policies;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One user's policies. The policy categories, one per provider, are shared by all users.
 */
public interface PolicyManager {

	/**
	 * The providers by category key, filled when the runtime starts.
	 */
	Map<String, PolicyProvider> policyCategoriesMap = new ConcurrentHashMap<>();

	static boolean isCategoryExists(String categoryKey) {
		return policyCategoriesMap.containsKey(categoryKey);
	}

	static Map<String, PolicyMetadata> getAllPoliciesMetadata() {
		Map<String, PolicyMetadata> metadata = new LinkedHashMap<>();
		policyCategoriesMap.forEach((category, provider) -> metadata.put(category, provider.getMetadata()));
		return metadata;
	}

	static Map<String, PolicyMetadata> getApplicablePoliciesMetadata(PolicyLevel policyLevel) {
		Map<String, PolicyMetadata> metadata = getAllPoliciesMetadata();
		metadata.values().removeIf(policyMetadata -> !policyMetadata.isApplicable(policyLevel));
		return metadata;
	}

	/**
	 * @return the id of the new policy
	 */
	String addPolicy(PolicyData policyData);

	/**
	 * Null when there is no policy with this id.
	 */
	Policy getPolicy(String policyId);

	void updatePolicy(String policyId, PolicyData policyData);

	/**
	 * @return the removed policy, or null when there was none
	 */
	Policy deletePolicy(String policyId);

	/**
	 * The policies of a category by id; a null or empty category gives all policies.
	 */
	Map<String, PolicyData> getPoliciesByCategory(String categoryKey);

	/**
	 * Reads the policy again from storage, after another node changed it.
	 */
	void reloadPolicy(String policyId);

	void removeAllPolicies(boolean deleteFromStorage);
}

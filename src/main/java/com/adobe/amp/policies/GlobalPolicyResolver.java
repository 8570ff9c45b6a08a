/*
 * Builds the policy chain that runs for one call in its current flow, request or response. The
 * API's publisher is looked up, and that publisher's policy manager turns each policy id
 * referenced for the flow into an active or inactive chain entry. API-level references are added
 * first, then those of the resolved operation. A publisher or manager that cannot be found gives
 * an empty chain.
 */
package com.adobe.amp.policies;

import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.policies.ConditionalPolicy;
import com.adobe.amp.spi.policies.FlowState;
import com.adobe.amp.spi.policies.Policy;
import com.adobe.amp.spi.policies.PolicyChain;
import com.adobe.amp.spi.policies.PolicyManager;
import com.adobe.amp.spi.policies.PolicyReference;
import com.adobe.amp.spi.policies.PolicyResolver;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Chains, for the flow a call is in, the policies its API refers to and then those of its
 * operation, as the API's publisher keeps them. Inactive policies are marked so and do not run.
 */
public class GlobalPolicyResolver implements PolicyResolver {

    private final ResourceConfigService resourceConfigService;

    public GlobalPolicyResolver(ResourceConfigService resourceConfigService) {
        this.resourceConfigService = resourceConfigService;
    }

    @Override
    public PolicyChain resolve(APIContext context) {
        ResolvedResourceMetadata metadata = context.getResolvedResourceMetadata();
        ApiMetadata api = metadata.getServiceMetadata();
        // The publisher is found by the API's organization and owner id, and that publisher's
        // manager owns the referenced policies.
        ApiUser publisher = resourceConfigService.getApiUser(api.getOrganization(), api.getOwnerid());
        PolicyManager policyManager = publisher != null ? publisher.getPolicyManager() : null;
        // The chain is created before the null check, so a call without a manager still gets a
        // chain object rather than null.
        PolicyChain chain = new PolicyChain(policyManager, new LinkedHashSet<>());
        if (policyManager == null) {
            return chain;
        }
        FlowState.Flow flow = context.getFlowState().getFlow();
        // The API's references go in before the operation's, so the API-level policies come first
        // in the chain.
        add(chain, policyManager, api.getPolicies().get(flow));
        add(chain, policyManager, metadata.getPolicies().get(flow));
        return chain;
    }

    private void add(PolicyChain chain, PolicyManager policyManager, Set<PolicyReference> references) {
        // A level with no references for this flow yields a null set, which is skipped.
        if (references != null) {
            for (PolicyReference reference : references) {
                Policy policy = policyManager.getPolicy(reference.getPolicyId());
                // Only a ConditionalPolicy that reports itself inactive is recorded as inactive.
                // Any other policy is added to run.
                if (policy instanceof ConditionalPolicy && !((ConditionalPolicy) policy).isActive()) {
                    chain.addInactivePolicy(reference.getPolicyId());
                } else {
                    chain.addPolicy(reference.getPolicyId());
                }
            }
        }
    }
}

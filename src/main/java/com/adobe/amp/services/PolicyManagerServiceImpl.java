/*
 * Publishes policy management on the portal/policy path, and the publisher role is required for
 * the whole class. Create, get, update, delete and category listing all obtain a PolicyManager
 * through getPolicyManager, which looks up the ApiUser for the current organisation and user. When
 * no such user is found, each of these returns a bare 500. The two category-metadata endpoints
 * call static PolicyManager methods instead and need no user. getApisForPolicy searches the
 * publisher's API metadata for references to a policy id, both at API level and on each operation.
 */
package com.adobe.amp.services;

import com.adobe.amp.AbstractRestService;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.Apis;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.policies.FlowState;
import com.adobe.amp.spi.policies.Policy;
import com.adobe.amp.spi.policies.PolicyData;
import com.adobe.amp.spi.policies.PolicyException;
import com.adobe.amp.spi.policies.PolicyLevel;
import com.adobe.amp.spi.policies.PolicyManager;
import com.adobe.amp.spi.policies.PolicyMetadata;
import com.adobe.amp.spi.policies.PolicyReference;
import com.adobe.amp.spi.portal.PolicyManagerService;
import com.adobe.amp.spi.portal.exception.PortalException;
import com.adobe.amp.spi.security.RolesAllowed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Policy manager implementation
 */
@Path("portal/policy")
@RolesAllowed({"publisher"})
public class PolicyManagerServiceImpl extends AbstractRestService implements
		PolicyManagerService {

	private static final Logger log = LogManager
			.getLogger(PolicyManagerServiceImpl.class);

	/**
	 * @see com.adobe.amp.spi.portal.PolicyManagerService#createPolicy(PolicyData)
	 */
	public Response createPolicy(PolicyData policyData) {
		PolicyManager policyManager = getPolicyManager();
		if (policyManager != null) {
			try {
				// A null id falls through to the serverError return, so a create that yields no id
				// looks like a missing manager.
				String uniqueId = policyManager.addPolicy(policyData);
				if (uniqueId != null) {
					// The stored policy is read back by its new id, so the response body is what
					// the manager holds, not the submitted PolicyData.
					return Response.ok().entity(policyManager.getPolicy(uniqueId)).build();
				}
			} catch (PolicyException e) {
				log.error(Messages.getString("PolicyManagerServiceImpl.policyadderror"), e); //$NON-NLS-1$
				// The PolicyException's message and error code go into the 400 body.
				return Response.status(Response.Status.BAD_REQUEST)
						.entity(new PortalException(e.getMessage(), e.getErrorCode())).build();
			}
		}
		return Response.serverError().build();
	}

	/**
	 * @see com.adobe.amp.spi.portal.PolicyManagerService#getPolicy(String)
	 */
	public Response getPolicy(String policyId) {
		PolicyManager policyManager = getPolicyManager();
		if (policyManager != null) {
			Policy policy = policyManager.getPolicy(policyId);
			if (policy != null) {
				return Response.ok().entity(policy).build();
			} else {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
		}
		return Response.serverError().build();
	}

	public Response getApisForPolicy(String policyId) {
		// The user's APIs that name the policy, on the API or on one of its operations, in any flow.
		PolicyReference reference = new PolicyReference();
		reference.setPolicyId(policyId);
		List<ApiMetadata> apis = new ArrayList<>();
		for (ApiMetadata api : getResourceConfigService().getAllApiMetadataForPublisher(getUserOrganization(), getUser())) {
			// API-level policies are checked first, and the operation loop below ORs its results
			// into the same flag.
			boolean references = isReferenced(api.getPolicies(), reference);
			for (ApiResource resource : api.getResources()) {
				for (Apis path : resource.getApis()) {
					for (ApiOperation operation : path.getOperations()) {
						// Because of short-circuit OR, once a match is found, later operations are
						// skipped and are not checked at all.
						references = references || isReferenced(operation.getPolicies(), reference);
					}
				}
			}
			if (references) {
				apis.add(api);
			}
		}
		return Response.ok().entity(apis).build();
	}

	// Scans every flow's set and returns on the first hit; a flow mapped to null is skipped.
	// Matching uses Set.contains, so it depends on PolicyReference equality with a reference that
	// has only the policy id set.
	private static boolean isReferenced(Map<FlowState.Flow, Set<PolicyReference>> policies, PolicyReference reference) {
		for (Set<PolicyReference> references : policies.values()) {
			if (references != null && references.contains(reference)) {
				return true;
			}
		}
		return false;
	}

	public Response updatePolicy(String policyId, PolicyData policyData) {
		PolicyManager policyManager = getPolicyManager();
		if (policyManager != null) {
			// The existence check comes first, so an unknown id gives 404 and the manager's update
			// is never called for it.
			Policy policy = policyManager.getPolicy(policyId);
			if (policy == null) {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			policyManager.updatePolicy(policyId, policyData);
			// 200 is returned without checking any result of updatePolicy.
			return Response.ok().build();
		}
		return Response.serverError().build();
	}

	public Response deletePolicy(String policyId) {
		PolicyManager policyManager = getPolicyManager();
		if (policyManager != null) {
			// deletePolicy returns the removed policy, so null means nothing was deleted and the
			// call answers 404.
			Policy policy = policyManager.deletePolicy(policyId);
			if (policy != null) {
				return Response.ok().build();
			}
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.serverError().build();
	}

	@Override
    public Response getAllPoliciesByCategory(String policyCategoryKey) {
    	// Only a non-empty key is validated; a null or empty key skips the check and is passed
    	// as-is to getPoliciesByCategory.
    	if ((policyCategoryKey != null) && !policyCategoryKey.isEmpty()
    	        && !PolicyManager.isCategoryExists(policyCategoryKey)) {
    		return Response.status(Response.Status.NOT_FOUND).entity(
    		        new PortalException(Messages.getString("PolicyManagerServiceImpl.InvalidPolicyCategory"),
    		                "error")).build(); //$NON-NLS-1$
    	}
    	
        PolicyManager policyManager = getPolicyManager();
        if (policyManager != null) {
            Map<String, PolicyData> policies = policyManager.getPoliciesByCategory(policyCategoryKey);
            return Response.ok().entity(policies).build();
       }
       return Response.serverError().build();
    }
    
	@Override
    public Response getPolicyCategories() {
	    Map<String, PolicyMetadata> allPoliciesMetadata = PolicyManager.getAllPoliciesMetadata();
        return Response.ok().entity(allPoliciesMetadata).build();
    }

	@Override
    public Response getPolicyCategories(PolicyLevel policyLevel) {
        // Same as the no-argument form, but the metadata is filtered by the given PolicyLevel.
        Map<String, PolicyMetadata> allPoliciesMetadata = PolicyManager.getApplicablePoliciesMetadata(policyLevel);
        return Response.ok().entity(allPoliciesMetadata).build();
    }
	
	protected PolicyManager getPolicyManager() {
		// The manager belongs to the ApiUser for the caller's organisation and user, so each
		// publisher works with its own policies.
		ApiUser apiUser = getResourceConfigService().getApiUser(getUserOrganization(), getUser());
        if (apiUser != null) {
            return apiUser.getPolicyManager();
        }
        return null;
	}
	
	
}

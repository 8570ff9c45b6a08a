/*
 * Runs a set of policy ids against a request context, looking each one up through a PolicyManager
 * and stopping at the first failure by throwing. Inactive ids are kept in a separate set that only
 * isInactive consults.
 */
package com.adobe.amp.spi.policies;

import com.adobe.amp.spi.api.APIContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PolicyChain {

   private Set<String> policyIds = Collections.emptySet();
   private Set<String> inactivePolicyIds = new HashSet<>();
   private PolicyManager policyManager;

   public PolicyChain(PolicyManager policyManager, Set<String> policyIds) {
      this.policyManager = policyManager;
      this.policyIds = policyIds;
   }

   public void addPolicy(String policyId) {
      policyIds.add(policyId);
   }

   public void addInactivePolicy(String policyId) {
      this.inactivePolicyIds.add(policyId);
   }

   public boolean isInactive(String policyId) {
      return this.inactivePolicyIds.contains(policyId);
   }

   public boolean isActive(String policyId) {
      return policyIds.contains(policyId);
   }

   /**
    * Iterates in the set's own order and skips ids the manager cannot resolve. The first FAIL
    * result is rethrown as a PolicyException carrying its code, message, cause and status, so
    * later policies do not run.
    */
   public void execute(APIContext context) {
      for (String policyId : policyIds) {
         Policy policy = policyManager.getPolicy(policyId);
         if (policy != null) {
            PolicyResult policyResult = policy.apply(context);
            if (policyResult.getResultStatus() == PolicyResultStatus.FAIL)
               throw new PolicyException(policyResult.getErrorCode(), policyResult.getMessage(),
                   policyResult.getCause(), policyResult.getStatusCode());
         }
      }
   }

}

/*
 * Registers the JSON structural limits policy type. Each policy it builds is guarded by a shared
 * condition, so it runs only when the message in the current flow is JSON and has a body.
 */
package com.adobe.amp.policies.json;

import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.api.ContentType;
import com.adobe.amp.spi.policies.Condition;
import com.adobe.amp.spi.policies.FlowState;
import com.adobe.amp.spi.policies.Policy;
import com.adobe.amp.spi.policies.PolicyData;
import com.adobe.amp.spi.policies.PolicyLevel;
import com.adobe.amp.spi.policies.PolicyMetadata;
import com.adobe.amp.spi.policies.PolicyProvider;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Offers the JSON structural limits policies. They check only messages that have a body of a
 * JSON media type.
 */
public class JSONStructuralLimitsPolicyProvider implements PolicyProvider {

    /**
     * All policy levels are allowed, so the policy can be attached to an API or to an operation.
     */
    public static final PolicyMetadata policyMetadata = new PolicyMetadata("JSONStructuralLimits",
            "JSON structural limits", "Limits the nesting depth, key and value lengths and entry counts of JSON bodies.",
            EnumSet.allOf(PolicyLevel.class));

    private static final Condition JSON_BODY = context -> {
        try {
            // The flow decides which message is checked: the request's content type while the
            // request flows, the response's otherwise.
            ContentType contentType = context.getFlowState().getFlow() == FlowState.Flow.REQUEST
                    ? context.getRequest().getContentType() : context.getResponse().getContentType();
            // The lowercased media type must end in "json", so "application/json" and
            // "application/vnd.api+json" match but "text/plain" does not. hasBody is called last,
            // only for JSON types.
            return contentType != null && contentType.getMediaType() != null
                    && contentType.getMediaType().toLowerCase().endsWith("json") && context.hasBody();
        } catch (IOException e) {
            // An IOException while inspecting the message counts as "not a JSON body", so the
            // policy is skipped rather than failing the call.
            return false;
        }
    };

    @Override
    public PolicyMetadata getMetadata() {
        return policyMetadata;
    }

    @Override
    public Policy createPolicy(PolicyData policyData) {
        // Every policy built here shares the one JSON_BODY condition. Only its data differs.
        return new JSONStructuralLimitsPolicy(JSON_BODY, policyData);
    }
}

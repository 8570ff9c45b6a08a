/*
 * Wraps one resource of a published API and resolves a sub-path plus HTTP method to one of its
 * operations. The constructor fills in each operation's rate-limit key from its path. Resolution
 * trims a trailing slash from both sides, tries an exactly equal path first, then templates, and
 * throws ResourceNotFoundException (404) when neither yields an operation for the method.
 */
package com.adobe.amp.runtime.publish;

import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.Apis;

/**
 * One resource of a published API, such as "/items", with its paths ("/items", "/items/{id}") and
 * their operations.
 */
public class ResourceServiceData {

    private final ApiMetadata apiMetadata;
    private final ApiResource resource;

    public ResourceServiceData(ApiMetadata apiMetadata, ApiResource resource) {
        this.apiMetadata = apiMetadata;
        this.resource = resource;
        if (resource.getApis() != null) {
            for (Apis apis : resource.getApis()) {
                if (apis.getOperations() != null) {
                    for (ApiOperation operation : apis.getOperations()) {
                        // Done once here, so every operation carries its key before any call
                        // resolves it.
                        operation.populateRateLimitKey(apis.getPath());
                    }
                }
            }
        }
    }

    /**
     * Finds the operation for the HTTP method (ignoring case) on the path that matches
     * subResourcePath: a path equal to it first, else a template whose "{name}" segments stand for
     * any one segment, so "/items/{id}" matches "/items/42".
     */
    public ResolvedResourceMetadata resolveSubResourceMethod(String subResourcePath, String method) {
        String path = trimSlash(subResourcePath);
        ApiOperation operation = null;
        if (resource.getApis() != null) {
            for (Apis apis : resource.getApis()) {
                // An exact path wins over a template: with "/items/new" and "/items/{id}",
                // "/items/new" resolves to the first. The loop stops at the first equal path even
                // if that path lacks the method, leaving operation null for the template pass.
                if (trimSlash(apis.getPath()).equals(path)) {
                    operation = findOperation(apis, method);
                    break;
                }
            }
            // Runs only while no operation is found, so the first template that matches and also
            // has the method wins.
            for (int i = 0; operation == null && i < resource.getApis().size(); i++) {
                if (matches(trimSlash(resource.getApis().get(i).getPath()), path)) {
                    operation = findOperation(resource.getApis().get(i), method);
                }
            }
        }
        if (operation == null) {
            throw new ResourceNotFoundException(subResourcePath);
        }
        return new ResolvedResourceMetadata(apiMetadata, resource, subResourcePath, operation);
    }

    private ApiOperation findOperation(Apis apis, String method) {
        if (apis.getOperations() != null) {
            for (ApiOperation operation : apis.getOperations()) {
                if (operation.getMethod() != null && operation.getMethod().equalsIgnoreCase(method)) {
                    return operation;
                }
            }
        }
        return null;
    }

    private boolean matches(String template, String path) {
        // Limit -1 keeps empty segments, so counts compare exactly: "/items/{id}" and "/items/42"
        // both split into three parts.
        String[] templateParts = template.split("/", -1);
        String[] pathParts = path.split("/", -1);
        if (templateParts.length != pathParts.length) {
            return false;
        }
        for (int i = 0; i < templateParts.length; i++) {
            // A "{...}" segment matches any non-empty segment. An empty one, as from "//", must
            // equal the template text.
            boolean variable = templateParts[i].startsWith("{") && templateParts[i].endsWith("}") && !pathParts[i].isEmpty();
            if (!variable && !templateParts[i].equals(pathParts[i])) {
                return false;
            }
        }
        return true;
    }

    private String trimSlash(String path) {
        if (path == null) {
            return "";
        }
        // Drops one trailing slash but leaves the root "/" whole. Null becomes "", so later
        // comparisons never see null.
        return (path.length() > 1 && path.endsWith("/")) ? path.substring(0, path.length() - 1) : path;
    }
}

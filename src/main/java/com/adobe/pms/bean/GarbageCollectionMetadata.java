package com.adobe.pms.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One bucket of the gc_data aggregation of the generic URL query.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GarbageCollectionMetadata {
}

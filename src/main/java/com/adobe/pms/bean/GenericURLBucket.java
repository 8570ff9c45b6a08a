package com.adobe.pms.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One bucket of the url_list or query_names aggregation of the generic URL query.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenericURLBucket {
}

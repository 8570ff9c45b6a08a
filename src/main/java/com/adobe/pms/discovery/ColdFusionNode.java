package com.adobe.pms.discovery;

/**
 * An application server node the publisher can address.
 */
public class ColdFusionNode {
}

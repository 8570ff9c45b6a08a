package com.adobe.amp.spi.metrics.models;

/**
 * The portal roles whose analytics have their own indices.
 */
public enum Role {
    publisher, subscriber, administrator, orgadmin
}

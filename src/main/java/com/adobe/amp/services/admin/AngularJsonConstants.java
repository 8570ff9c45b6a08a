package com.adobe.amp.services.admin;

import java.util.Locale;

/**
 * Keys of the user-store form model that AngularJsonBuilder writes and reads.
 */
public interface AngularJsonConstants {

    /** The locale of a connector's form and label files that carry no locale suffix. */
    Locale DEFAULT_LOCALE = Locale.ROOT;

    String[] poolingSchemaKeys = { "maxIdle", "minIdle", "maxWait", "minEvict", "maxConnections" };

    String[] connectorSchemaReadOnlyKeys = { "category", "bundlename", "bundleversion", "connectorname" };

    String[] userStoreConfigKeys = { "name", "logonidentifier", "description" };
}

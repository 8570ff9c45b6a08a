/*
 * Declares the connection pool limits of a user-store connector as getter and setter pairs: idle
 * and total connection counts, a wait limit and an idle eviction age.
 */
package com.adobe.amp.spi.userstore;

/**
 * Connection pool settings of a user-store connector.
 */
public interface PoolingConfig {

	int getMaxIdleConnections();

	void setMaxIdleConnections(int maxIdleConnections);

	int getMinIdleConnections();

	void setMinIdleConnections(int minIdleConnections);

	int getMaxConnections();

	void setMaxConnections(int maxConnections);

	long getMaxWait();

	void setMaxWait(long maxWait);

	long getMinEvictableIdleTimeMillis();

	void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis);
}

package com.adobe.amp.userstore.impl;

import com.adobe.amp.spi.userstore.PoolingConfig;

public class PoolingConfigImpl implements PoolingConfig {

	private int maxIdleConnections;
	private int minIdleConnections;
	private int maxConnections;
	private long maxWait;
	private long minEvictableIdleTimeMillis;

	public PoolingConfigImpl() {
	}

	public PoolingConfigImpl(PoolingConfig config) {
		maxIdleConnections = config.getMaxIdleConnections();
		minIdleConnections = config.getMinIdleConnections();
		maxConnections = config.getMaxConnections();
		maxWait = config.getMaxWait();
		minEvictableIdleTimeMillis = config.getMinEvictableIdleTimeMillis();
	}

	@Override
	public int getMaxIdleConnections() {
		return maxIdleConnections;
	}

	@Override
	public void setMaxIdleConnections(int maxIdleConnections) {
		this.maxIdleConnections = maxIdleConnections;
	}

	@Override
	public int getMinIdleConnections() {
		return minIdleConnections;
	}

	@Override
	public void setMinIdleConnections(int minIdleConnections) {
		this.minIdleConnections = minIdleConnections;
	}

	@Override
	public int getMaxConnections() {
		return maxConnections;
	}

	@Override
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	@Override
	public long getMaxWait() {
		return maxWait;
	}

	@Override
	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}

	@Override
	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	@Override
	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}
}

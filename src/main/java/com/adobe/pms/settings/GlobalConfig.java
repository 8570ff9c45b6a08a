/*
 * Holds datastore connection flags in one shared enum instance; each field is volatile, so a value
 * one thread sets is seen by others without locking, though no two fields change together
 * atomically.
 */
package com.adobe.pms.settings;

/**
 * Process-wide state of the datastore connection.
 */
public enum GlobalConfig {
	INSTANCE;

	private volatile boolean elasticSearchUp;
	/**
	 * Starts true, while the other flags start false and the reason null.
	 */
	private volatile boolean ownElasticSearchConnected = true;
	private volatile boolean invalidRepo;
	private volatile String repoCreationFailureReason;

	public boolean isElasticSearchUp() {
		return elasticSearchUp;
	}

	public void setElasticSearchUp(boolean elasticSearchUp) {
		this.elasticSearchUp = elasticSearchUp;
	}

	public boolean isOwnElasticSearchConnected() {
		return ownElasticSearchConnected;
	}

	public void setOwnElasticSearchConnected(boolean ownElasticSearchConnected) {
		this.ownElasticSearchConnected = ownElasticSearchConnected;
	}

	public void setInvalidRepo(boolean invalidRepo) {
		this.invalidRepo = invalidRepo;
	}

	public void setRepoCreationFailureReason(String repoCreationFailureReason) {
		this.repoCreationFailureReason = repoCreationFailureReason;
	}
}

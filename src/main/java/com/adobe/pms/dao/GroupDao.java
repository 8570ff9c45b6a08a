/*
 * Saves a group's baseline and health settings into configuration/group/<groupId> through
 * AbstractDao.updateBaseline, using one lazily created shared instance.
 */
package com.adobe.pms.dao;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Groups of instances, kept in configuration/group/<groupId>.
 */
public class GroupDao extends AbstractDao {
	private static GroupDao instance;

	private GroupDao() {
	}

	public static synchronized GroupDao getInstance() {
		if (instance == null) {
			instance = new GroupDao();
		}
		return instance;
	}

	public JsonNode updateGroupNodes(String groupId, long baseline, String healthConfig) {
		return updateBaseline("group", groupId, baseline, healthConfig);
	}
}

/*
 * Maps a DAO name to that DAO's shared instance. The result is typed Object, so it must be cast to
 * the class matching the name.
 */
package com.adobe.pms.dao;

public class DaoFactory {

	private DaoFactory() {
	}

	public static Object getDao(String name) {
		switch (name) {
		case "alerts":
			return AlertsDao.getInstance();
		case "instance":
			return InstanceDao.getInstance();
		case "cluster":
			return ClusterDao.getInstance();
		case "template":
			return TemplateDao.getInstance();
		case "site":
			return SiteDao.getInstance();
		case "group":
			return GroupDao.getInstance();
		default:
			// An unknown name throws here; a null name throws NullPointerException from the string
			// switch.
			throw new IllegalArgumentException("no DAO named " + name);
		}
	}
}

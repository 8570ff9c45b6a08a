/*
 * Stand-in for the DataDirect JDBC driver class that the application server bundles (package
 * macromedia.jdbc), which no registry serves. It holds only the OEM unlock setters the gateway's
 * user-store service calls at start; it keeps the ids per database and serves no connections.
 */
package macromedia.jdbc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MacromediaDriver {

	private static final Map<String, String> oemIds = new ConcurrentHashMap<>();

	private MacromediaDriver() {
	}

	public static void setSybaseID(String id) {
		oemIds.put("sybase", id);
	}

	public static void setOracleID(String id) {
		oemIds.put("oracle", id);
	}

	public static void setInformixID(String id) {
		oemIds.put("informix", id);
	}

	public static void setDB2ID(String id) {
		oemIds.put("db2", id);
	}

	public static void setSQLServerID(String id) {
		oemIds.put("sqlserver", id);
	}

	public static void setSequeLinkID(String id) {
		oemIds.put("sequelink", id);
	}

	public static void setMySQLID(String id) {
		oemIds.put("mysql", id);
	}
}

/*
 * Exposes Hive metadata and query operations to the HTTP server: listing databases and tables,
 * reading a table's fields, schema and sample rows, and running DDL. Map-based overloads read
 * "db", "table" or "ddl" from the request, log, and either serialise the typed result to JSON
 * through HttpSerialization or return DDL text directly. Typed overloads call
 * HiveUtilUsingJDBCKerberos with the whole configuration when kerberos_enabled is set, and
 * otherwise HiveUtilUsingJDBCNonKerberos with hive_JDBC_DRIVER and hive_JDBC_DB_URL. Table
 * listing, field lookup and DDL check app_runOnCluster first and answer locally when it is false.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FireServerUtilHive {
private static final Logger logger = LoggerFactory.getLogger(FireServerUtilHive.class);
	    
	    // hive
	    
	    private static void logInfo(String message) {
	    	logger.info(message);
	    }
	    
	    public static String hive_listAllDatabases(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	logInfo("hive_listAllDatabases METHOD PROCESSING... : userName : " + userName);
	    	ArrayList<HiveDatabase> arr = hive_listAllDatabases(userName, configurationService);
	    	return HttpSerialization.tojson_arraylist_hivedatabase(arr);
	    }
	    
	    /**
	     * Goes straight to JDBC without testing app_runOnCluster, so off-cluster this call depends
	     * on the driver and URL settings.
	     */
	    public static ArrayList<HiveDatabase> hive_listAllDatabases(String userName, ConfigurationService configurationService) throws Exception {
	    	if (configurationService.kerberos_enabled) {
	    		return HiveUtilUsingJDBCKerberos.listAllDatabases(configurationService, userName);
	    	} else {
	    		return HiveUtilUsingJDBCNonKerberos.listAllDatabases(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName);
	    	}
	    }
	    
	    private static ArrayList<HiveDatabase> dummyHiveDatabases() {
	    	return new ArrayList<HiveDatabase>();
	    }
	    
	    public static String hive_listAllTables(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String db = parameters.get("db");
	    	logInfo("hive_listAllTables METHOD PROCESSING... : userName : " + userName + " : db = " + db);
	    	ArrayList<HiveTable> arr = hive_listAllTables(userName, db, configurationService);
	    	return HttpSerialization.tojson_arraylist_hivetable(arr);
	    }
	    
	    /**
	     * Logs only the database, though the lookup also uses the "table" parameter; the field
	     * list is returned as a JSON array.
	     */
	    public static String hive_getTableFields(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String db = parameters.get("db");
	    	String table = parameters.get("table");
	    	logInfo("hive_getTableFields METHOD PROCESSING... : userName : " + userName + " : db = " + db);
	    	ArrayList<HiveTableField> arr = hive_getTableFields(userName, db, table, configurationService);
	    	return HttpSerialization.tojson_arraylist_hivetablefield(arr);
	    }
	    
	    public static ArrayList<HiveTableField> hive_getTableFields(String userName, String db, String table, ConfigurationService configurationService) throws Exception {
	    	// Off the cluster the result is an empty list, so callers see a table with no fields
	    	// rather than an error.
	    	if (configurationService.app_runOnCluster == false) {
	    		return new ArrayList<HiveTableField>();
	    	} else if (configurationService.kerberos_enabled) {
	    		return HiveUtilUsingJDBCKerberos.getTableFields(configurationService, db, table, userName);
	    	} else {
	    		return HiveUtilUsingJDBCNonKerberos.getTableFields(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db, table);
	    	}
	    }
	    
	    
	    public static String hive_getTableSchema(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String db = parameters.get("db");
	    	String table = parameters.get("table");
	    	logInfo("hive_getTableSchema METHOD PROCESSING... : userName : " + userName + " : db = " + db);
	    	// Serialised as a single object rather than an array; any null schema from the utility
	    	// is passed to tojson as is.
	    	FireSchema fireSchema = hive_getTableSchema(userName, db, table, configurationService);
	    	
			return HttpSerialization.tojson(fireSchema);
	    }
	    
	    public static FireSchema hive_getTableSchema(String userName, String db, String table, ConfigurationService configurationService) throws Exception {
	    	FireSchema fireSchema = null;
	    	if (configurationService.kerberos_enabled) {
	    		fireSchema = HiveUtilUsingJDBCKerberos.getTableSchema(configurationService, db, table, userName);
	    	} else {
	    		fireSchema = HiveUtilUsingJDBCNonKerberos.getTableSchema(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db, table);
	    	}
	    	
	    	return fireSchema;
	    }
	    
	    /**
	     * Returns the sample rows as JSON built from a two-dimensional string array.
	     */
	    public static String hive_getTableRows(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String db = parameters.get("db");
	    	String table = parameters.get("table");
	    	logInfo("hive_getTableRows METHOD PROCESSING... : userName : " + userName + " : db = " + db);
	    	String[][] arr = hive_getTableRows(userName, db, table, configurationService);
	    	return HttpSerialization.tojson(arr);
	    }
	    
	    public static String hive_executeDDL(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String ddl = parameters.get("ddl");
	    	logInfo("hive_executeDDL METHOD PROCESSING... : userName : " + userName + " : ddl = " + ddl);
	    	return hive_executeDDL(userName, ddl, configurationService);
	    }
	    
	    public static String hive_executeDDL(String userName, String ddl, ConfigurationService configurationService) throws Exception {
	    	// Off the cluster a fixed explanatory sentence is returned as the response instead of
	    	// throwing, so the HTTP caller receives text either way.
	    	if (configurationService.app_runOnCluster == false) {
	    		return "Fire is not connected to a Hadoop Cluster. So cannot run HIVE commands";
	    	} else if (configurationService.kerberos_enabled) {
	    		return HiveUtilUsingJDBCKerberos.executeDDL(configurationService, ddl, userName);
	    	} else {
	    		return HiveUtilUsingJDBCNonKerberos.executeDDL(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, ddl);
	    	}
	    }
	    
	    /**
	     * Both utilities receive the fixed argument 5 alongside db and table, placed in a
	     * different position for each. Callers cannot vary it through this method.
	     */
	    public static String[][] hive_getTableRows(String userName, String db, String table, ConfigurationService configurationService) throws Exception {
	    	String[][] rows = null;
	    	if (configurationService.kerberos_enabled) {
	    		rows = HiveUtilUsingJDBCKerberos.getTableRows(configurationService, db, table, 5, userName);
	    	} else {
	    		rows = HiveUtilUsingJDBCNonKerberos.getTableRows(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db, table, 5);
	    	}
	    	
	    	return rows;
	    }

	    public static ArrayList<HiveTable> hive_listAllTables(String userName, String db, ConfigurationService configurationService) throws Exception {
	    	// The off-cluster test comes first, so kerberos_enabled is ignored there. Unlike the
	    	// other methods, this one tests the non-Kerberos case before the Kerberos one.
	    	if (configurationService.app_runOnCluster == false) {
	    		return dummyHiveTables(db);
	    	} else if (configurationService.kerberos_enabled == false) {
	    		return HiveUtilUsingJDBCNonKerberos.listAllTables(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db);
	    	} else {
	    		return HiveUtilUsingJDBCKerberos.listAllTables(configurationService, db, userName);
	    	}
	    }
	    
	    private static ArrayList<HiveTable> dummyHiveTables(String db) {
	    	// Fills in a database name for the placeholder list. For example, null or "" gives
	    	// default.sample_07 and default.sample_08, while "sales" gives sales.sample_07 and
	    	// sales.sample_08.
	    	if (db == null || db.length() == 0) db = "default";
	    	ArrayList<HiveTable> arrayList = new ArrayList<HiveTable>();
	    	arrayList.add(new HiveTable(db, "sample_07"));
	    	arrayList.add(new HiveTable(db, "sample_08"));
	    	return arrayList;
	    }
}

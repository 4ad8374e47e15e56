/*
 * Resolves a colon-separated Hive path into a database and table, then reads the table's column
 * schema or a five-row sample through either the Kerberos or the plain JDBC helper. The choice
 * between the two follows the kerberos_enabled flag on the configuration service.
 */
package fire.httpserver;

import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

public class HiveSchemaUtil {

	public static FireSchema getHiveSchema(ConfigurationService configurationService,String path, FireSchema currentSchema,String userName) throws Exception {

		// Three or more parts take the second and third as database and table, so "x:sales:orders"
		// gives sales/orders. Two parts give default/orders for "x:orders". A path with no colon
		// is used whole as the table name in "default".
		String[] split = path.split(":");
		String db = "default";
		String table ="";

		if (split.length>=3) {
			db = split[1];
			table = split[2];
		} else if (split.length>=2) {
			db="default";
			table=split[1];
		}else {
			db="default";
			table = split[0];
		}

		FireSchema fireSchema = null;

		// Both helpers return the schema. Only the Kerberos one takes the whole configuration
		// service, because it needs the principal settings.
		if(configurationService.kerberos_enabled) {
			fireSchema = HiveUtilUsingJDBCKerberos.getTableSchema(configurationService,db, table,userName);
		}else {
			fireSchema = HiveUtilUsingJDBCNonKerberos.getTableSchema(configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL,userName,db, table);
		}	

		return fireSchema;
	}

	//the current schema is ignored
	public static SampleData getHiveSampleData(ConfigurationService configurationService,String path, FireSchema currentSchema,String userName) throws Exception {

		String[] split = path.split(":");
		String db = "default";
		String table ="";

		if (split.length>=3) {
			db = split[1];
			table = split[2];
		} else if (split.length>=2) {
			db="default";
			table=split[1];
		}else {
			db="default";
			table = split[0];
		}

		SampleData sampleData = new SampleData();

		// getHiveSchema splits the same path again, so the headers and the rows come from the same
		// database and table.
		FireSchema fireSchema = getHiveSchema(configurationService,path, currentSchema,userName);
		sampleData.headers = fireSchema.colNames;

		String[][] rows = null;
		
		if(configurationService.kerberos_enabled) {
			// The sample is capped at five rows by the LIMIT clause the helpers build.
			rows = HiveUtilUsingJDBCKerberos.getTableRows(configurationService,db, table, 5,userName);
		}else {
			rows = HiveUtilUsingJDBCNonKerberos.getTableRows(configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL,userName,db, table, 5);
		}
				
		sampleData.cells =rows;

		return sampleData;
	}
}

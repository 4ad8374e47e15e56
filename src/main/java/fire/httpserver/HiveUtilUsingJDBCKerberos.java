/*
 * Runs Hive metadata queries, sample-row queries and arbitrary statements as a given user on a
 * Kerberos cluster. Each public method gets a UserGroupInformation from UserUtil and runs its JDBC
 * work inside doAs. Inside, it builds a URI by appending the HiveServer2 principal and a
 * proxy-user parameter to the database URL. It opens a fresh connection, runs one statement and
 * closes the connection in a finally block. Results go into collections declared outside the
 * anonymous action so they outlive it. Four of the six public methods log and swallow driver and
 * SQL errors inside the action, so their callers can receive empty or partial results instead of
 * an exception.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.MLType;
import fire.workflowengine.FireSchema.Type;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveUtilUsingJDBCKerberos {

	private static Logger logger = LoggerFactory.getLogger(HiveUtilUsingJDBCKerberos.class);

	/**
	 * Runs SHOW TABLES against the given database and wraps each returned value as a HiveTable
	 * tagged with that database name.
	 */
	public static ArrayList<HiveTable> listAllTables(ConfigurationService configurationService,String db,String userName) throws Exception {

		ArrayList<HiveTable> arrayList = new ArrayList<HiveTable>();

		// The URL is computed before doAs and kept final so the anonymous action can capture it.
		final String JDBC_DB_URL= HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);

			ugi.doAs(new PrivilegedExceptionAction<Void>() {  
				public Void run() throws Exception {  

					Connection connection = null;

					try {


						logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
						logger.info("JDBC_DB_URL : "+JDBC_DB_URL);

						// Loading the driver class registers it with DriverManager before
						// getConnection is called.
						Class.forName(configurationService.hive_JDBC_DRIVER);

						// For example, with user u1 the URI becomes
						// "<url>;principal=<principal>;hive.server2.proxy.user=u1", so the server
						// runs the query as u1.
						String uri = JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+
								";hive.server2.proxy.user="+userName;

						logger.info("uri : "+uri);

						connection = DriverManager.getConnection(uri);

						logger.info("Successfully got the connection");
						// create statement
						Statement stmt = connection.createStatement();

						// list the tables of the database
						ResultSet rs = stmt.executeQuery("SHOW TABLES");
						// get the number of columns
						ResultSetMetaData metaData = rs.getMetaData();

						// collect the results
						while (rs.next()) {
							// Every column of every row becomes its own HiveTable entry, so a
							// result with two columns per row adds two entries per row.
							for (int i = 1; i <= metaData.getColumnCount(); i++) {
								logger.info("  " + rs.getString(i));

								arrayList.add(new HiveTable(db, rs.getString(i)));
							}
							System.out.println();
						}


					} finally {
						// A failed close is only logged, so it cannot replace an exception already
						// thrown from the try block.
						if(connection!=null) {
							try {
								connection.close();
							} catch (SQLException se2) {
								logger.error(se2.getMessage(),se2);
							}
						}
					}

					return null;
				}});
		}catch (Exception ex) {
			// This method has no inner catch, so driver and SQL failures travel out of doAs and
			// end up here.
			NestedExceptionUtil.handleNestedException(ex);
		}

		return arrayList;

	}

	/**
	 * SHOW DATABASES is run through a connection opened on the "default" database. Each value
	 * returned becomes a HiveDatabase.
	 */
	public static ArrayList<HiveDatabase> listAllDatabases(ConfigurationService configurationService,String userName) throws Exception
	{
		
		logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
		logger.info("hive_JDBC_DB_URL : "+configurationService.hive_JDBC_DB_URL);

		ArrayList<HiveDatabase> arrayList = new ArrayList<HiveDatabase>();
		final String db = "default";

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);

			ugi.doAs(new PrivilegedExceptionAction<Void>() {  
				@SuppressWarnings("resource")
				public Void run() throws Exception {  

					Connection connection = null;

					try {

						Class.forName(configurationService.hive_JDBC_DRIVER);

						String uri = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db)+";principal="+configurationService.kerberos_hiveServer2Principal+";hive.server2.proxy.user="+userName;

						logger.info("uri : "+uri);

						connection = DriverManager.getConnection(uri);

						logger.info("Successfully got the connection");

						Statement stmt = connection.createStatement();
						ResultSet rs = stmt.executeQuery("SHOW DATABASES");
						// get the number of columns
						ResultSetMetaData metaData = rs.getMetaData();

						// collect the results
						while (rs.next()) {
							for (int i = 1; i <= metaData.getColumnCount(); i++) {
								arrayList.add(new HiveDatabase(rs.getString(i)));
							}
						}

					}  finally {
						if(connection!=null) {
							try {
								connection.close();
							} catch (SQLException se2) {
								logger.error(se2.getMessage(),se2);
							}
						}
					}

					return null;
				}});
		}catch (Exception ex) {
			// The exception is logged here before it is handed on, which listAllTables does not
			// do.
			logger.error(ex.getMessage(),ex);
			NestedExceptionUtil.handleNestedException(ex);
		}

		return arrayList;


	}

	/**
	 * Reads column names and type names from the result-set metadata of a SELECT * on the table.
	 * No rows are read.
	 */
	public static ArrayList<HiveTableField> getTableFields(ConfigurationService configurationService,String db, String table, String userName) throws Exception {

		ArrayList<HiveTableField> fields = new ArrayList<HiveTableField>();

		final String JDBC_DB_URL = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);

		logger.info("JDBC_DB_URL : "+JDBC_DB_URL);

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);

			ugi.doAs(new PrivilegedExceptionAction<Void>() {  
				public Void run() throws Exception {  

					Connection connection = null;

					try {

						logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
						logger.info("JDBC_DB_URL : "+JDBC_DB_URL);

						Class.forName(configurationService.hive_JDBC_DRIVER);

						String uri = JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+
								";hive.server2.proxy.user="+userName;

						logger.info("uri : "+uri);

						connection = DriverManager.getConnection(uri);

						logger.info("Successfully got the connection");

						Statement stmt = connection.createStatement();

						// quoteTableName backquotes each dotted part, so names with reserved words
						// or dots still form a valid identifier.
						ResultSet rs = stmt.executeQuery("SELECT * FROM  "+quoteTableName(table));
						ResultSetMetaData rsmd = rs.getMetaData();
						int columnsNumber = rsmd.getColumnCount();

						logger.info("Number of columns in the table : "+columnsNumber);


						for (int i = 1; i <= columnsNumber; i++) {
							logger.info("Getting details for column : "+i);

							String colName = rsmd.getColumnName(i);

							// Hive may report columns as "orders.id". Stripping the prefix leaves
							// "id", and a name without a dot is kept unchanged.
							colName=stripTableNameFromField(colName);

							HiveTableField field = new HiveTableField(colName,rsmd.getColumnTypeName(i));
							logger.info("bbbbb-"+field.getName()+" "+field.getType());
							fields.add(field);

						}


					} catch (ClassNotFoundException e) {
						// Driver and SQL errors stop here, so the caller gets whatever fields were
						// added before the failure, possibly none, and the outer catch is not
						// reached.
						logger.error(e.getMessage(),e);
					} catch (SQLException se) {
						logger.error(se.getMessage(),se);
					} finally {
						if(connection!=null) {
							try {
								connection.close();
							} catch (SQLException se2) {
								logger.error(se2.getMessage(),se2);
							}
						}
					}

					return null;
				}});

		}catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
			NestedExceptionUtil.handleNestedException(ex);
		}

		return fields;

	}

	/**
	 * Builds a FireSchema from the table's metadata as three parallel arrays: names, types from
	 * FireSchema.getType, and ML types. The ML types are all first set to NUMERIC and then passed
	 * through setColMLTypes.
	 */
	public static FireSchema getTableSchema(ConfigurationService configurationService, String db,String table, String userName) throws Exception {

		ArrayList<String> colNames = new ArrayList<String>();
		ArrayList<Type> colTypes = new ArrayList<Type>();
		ArrayList<MLType> mlTypes = new ArrayList<MLType>();

		final String JDBC_DB_URL = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);

			ugi.doAs(new PrivilegedExceptionAction<Void>() {  
				public Void run() throws Exception {  

					Connection connection = null;

					try {

						logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
						logger.info("JDBC_DB_URL : "+JDBC_DB_URL);

						Class.forName(configurationService.hive_JDBC_DRIVER);

						String uri = JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+
								";hive.server2.proxy.user="+userName;

						logger.info("uri : "+uri);

						connection = DriverManager.getConnection(uri);

						logger.info("Successfully got the connection");

						Statement stmt = connection.createStatement();

						ResultSet rs = stmt.executeQuery("SELECT * FROM  "+quoteTableName(table));
						ResultSetMetaData rsmd = rs.getMetaData();
						int columnsNumber = rsmd.getColumnCount();

						logger.info("Number of columns fetched : "+columnsNumber);

						for (int i = 1; i <= columnsNumber; i++) {
							logger.info("Getting details of column : "+i);

							String colName = rsmd.getColumnName(i);

							colName=stripTableNameFromField(colName);

							colNames.add(colName);

							String colType = rsmd.getColumnTypeName(i);
							colTypes.add(FireSchema.getType(colType));

							// One entry is added to each of the three lists per column, which
							// keeps the resulting arrays the same length.
							mlTypes.add(MLType.NUMERIC);
						}

					} catch (ClassNotFoundException e) {
						logger.error(e.getMessage(),e);
					} catch (SQLException se) {
						logger.error(se.getMessage(),se);
					} finally {
						if(connection!=null) {
							try {
								connection.close();
							} catch (SQLException se2) {
								logger.error(se2.getMessage(),se2);
							}
						}
					}

					return null;
				}});
		}catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
			NestedExceptionUtil.handleNestedException(ex);
		}


		// The schema is still built after a swallowed SQL or driver error, so it can come back
		// with zero columns.
		FireSchema fireSchema = new FireSchema();

		fireSchema.colNames = colNames.toArray(new String[colNames.size()]);
		fireSchema.colTypes = colTypes.toArray(new Type[colTypes.size()]);
		fireSchema.colMLTypes = mlTypes.toArray(new MLType[mlTypes.size()]);

		fireSchema.setColMLTypes();

		return fireSchema;
	}

	/**
	 * Returns up to numRows rows as string arrays. Each cell is the toString of getObject, and SQL
	 * NULL cells stay null.
	 */
	public static String[][] getTableRows(ConfigurationService configurationService,String db,
			final String table, final int numRows, String userName) throws Exception {

		logger.info("In getTableRows");

		ArrayList<String[]> result = new ArrayList<String[]>();

		final String JDBC_DB_URL = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);

			ugi.doAs(new PrivilegedExceptionAction<Void>() {  
				public Void run() throws Exception {  

					Connection connection = null;

					try {

						logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
						logger.info("JDBC_DB_URL : "+JDBC_DB_URL);

						Class.forName(configurationService.hive_JDBC_DRIVER);

						String uri = JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+
								";hive.server2.proxy.user="+userName;

						logger.info("uri : "+uri);

						connection = DriverManager.getConnection(uri);

						logger.info("Successfully got the connection");

						Statement stmt = connection.createStatement();

						// numRows is an int, so only digits reach the query. For example, with 5
						// the query is SELECT * FROM `orders` LIMIT 5.
						ResultSet rs = stmt.executeQuery("SELECT * FROM "+quoteTableName(table)+" LIMIT "+numRows);

						ResultSetMetaData rsmd = rs.getMetaData();
						int columnsNumber = rsmd.getColumnCount();

						logger.info("Number of columns fetched : "+columnsNumber);

						int k = 0;

						while (rs.next()) {

							k++;

							logger.info("Fetching details of row : "+k);

							String [] arr = new String[columnsNumber];

							// The array is 0-based and JDBC columns are 1-based, hence the i+1
							// offset.
							for (int i = 0; i < columnsNumber; i++) 
							{

								// SQL NULL cells stay null, as in the non-Kerberos twin.
								Object value = rs.getObject(i+1);
								arr[i] = value == null ? null : value.toString();
								logger.info(arr[i]);
							}
							result.add(arr);
						} 

					} catch (ClassNotFoundException e) {
						logger.error(e.getMessage(),e);
					} catch (SQLException se) {
						logger.error(se.getMessage(),se);
					} finally {
						if(connection!=null) {
							try {
								connection.close();
							} catch (SQLException se2) {
								logger.error(se2.getMessage(),se2);
							}
						}
					}

					return null;
				}});

		}catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
			NestedExceptionUtil.handleNestedException(ex);
		}

		// Without this early return, result.get(0) below would fail when the query returned no
		// rows or an error was swallowed.
		if (result.isEmpty()) {
			return new String[0][0];
		}

		// The inner arrays allocated here are replaced by the stored rows. Every stored row has
		// columnsNumber cells, so the width taken from row 0 matches all of them.
		String[][] finalresult = new String[result.size()][result.get(0).length];
		for (int i = 0; i < result.size(); i++) {
			finalresult[i] = result.get(i);
		}

		return finalresult;
	}

	/**
	 * Keeps everything after the first dot, so "orders.id" gives "id" and "db.t.c" gives "t.c".
	 * With no dot, indexOf returns -1 and substring(0) returns the whole name.
	 */
	private static String stripTableNameFromField(String field) {
		return field.substring(field.indexOf('.') + 1);
	}

	private static String quoteTableName(String table) {
		// Splitting with limit -1 keeps empty parts, so "x." becomes `x`.`` instead of silently
		// losing the trailing part.
		String[] parts = table.split("\\.", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			// Each part is wrapped in backticks and inner backticks are doubled. For example,
			// "sales.orders" gives `sales`.`orders` and "a`b" gives `a``b`.
			sb.append('`').append(parts[i].replace("`", "``")).append('`');
		}
		return sb.toString();
	}

	/**
	 * Runs the given statement text unchanged on the "default" database as the given user. It
	 * returns "SUCCESSFULLY EXECUTED : " plus the statement once execute returns, or an empty
	 * string when a driver or SQL error was swallowed.
	 */
	public static String executeDDL(ConfigurationService configurationService, final String ddl, String userName) throws Exception {

		logger.info("In executeDDL");


		// The buffer is final so the anonymous action can append to it. It stays empty unless
		// execute completes.
		final StringBuffer result = new StringBuffer("");
		final String db = "default";
		final String JDBC_DB_URL = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);

			ugi.doAs(new PrivilegedExceptionAction<Void>() {  
				public Void run() throws Exception {  

					Connection connection = null;			

					try {

						logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
						logger.info("JDBC_DB_URL : "+JDBC_DB_URL);

						Class.forName(configurationService.hive_JDBC_DRIVER);

						String uri = JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+
								";hive.server2.proxy.user="+userName;

						connection = DriverManager.getConnection(uri);

						logger.info("Successfully got the connection");

						Statement stmt = connection.createStatement();

						stmt.execute(ddl);

						result.append("SUCCESSFULLY EXECUTED : "+ddl);

					} catch (ClassNotFoundException e) {
						logger.error(e.getMessage(),e);
					} catch (SQLException se) {
						logger.error(se.getMessage(),se);
					} finally {
						if(connection!=null) {
							try {
								connection.close();
							} catch (SQLException se2) {
								logger.error(se2.getMessage(),se2);
							}
						}
					}			

					return null;
				}});
		}catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
			NestedExceptionUtil.handleNestedException(ex);
		}

		return result.toString();

	}



}

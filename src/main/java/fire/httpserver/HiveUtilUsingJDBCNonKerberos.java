/*
 * Queries Hive over JDBC with an empty password to list databases and tables, read a table's
 * column names and types, fetch sample rows, and run DDL statements. Each call opens its own
 * connection through HIVEConnectionUtil, runs one statement, and closes the connection in a
 * finally block, so calls share no state beyond the logger. The methods that take a database first
 * default it to "default" and splice it into the URL with addDBtoJDBCURL; executeDDL always uses
 * "default". listAllTables, getTableFields and getTableSchema log errors and return empty results.
 * listAllDatabases and getTableRows let exceptions reach the caller, and executeDDL reports
 * failure in its returned string.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveUtilUsingJDBCNonKerberos {
	private static final Logger logger = LoggerFactory.getLogger(HiveUtilUsingJDBCNonKerberos.class);

	public static ArrayList<HiveTable> listAllTables(String JDBC_DRIVER,
			String JDBC_DB_URL, String user, String db) {
		// A null or empty database becomes "default", so addDBtoJDBCURL always gets a name to
		// insert.
		if (db == null || db.length() == 0) {
			db = "default";
		}

		JDBC_DB_URL = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(JDBC_DB_URL, db);

		ArrayList<HiveTable> arrayList = new ArrayList<HiveTable>();

		Connection conn = null;
		try {
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			logger.info("JDBC_DB_URL : " + JDBC_DB_URL);

			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,
					JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SHOW TABLES");
			ResultSetMetaData metaData = rs.getMetaData();

			// Process the result set
			while (rs.next()) {
				// Every column of every row of SHOW TABLES becomes its own HiveTable tagged with
				// the requested database, so a multi-column result yields more entries than there
				// are tables.
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					arrayList.add(new HiveTable(db, rs.getString(i)));
				}
			}
		} catch (Exception e) {
			// Failures are only logged, so the caller gets whatever was collected before the
			// error, possibly an empty list.
			logger.error(e.getMessage(), e);
		} finally {
			// Closing in finally releases the connection on both success and failure; an error
			// from close is logged rather than thrown, so it cannot replace the result.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return arrayList;
	}

	/**
	 * Unlike the table-level methods, the URL is used as given with no database spliced in, and
	 * there is no catch, so connection or query errors reach the caller.
	 */
	public static ArrayList<HiveDatabase> listAllDatabases(String JDBC_DRIVER,
			String JDBC_DB_URL, String user) throws Exception {
		ArrayList<HiveDatabase> arrayList = new ArrayList<HiveDatabase>();
		Connection conn = null;
		try {
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			logger.info("JDBC_DB_URL : " + JDBC_DB_URL);

			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,
					JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SHOW DATABASES");
			ResultSetMetaData metaData = rs.getMetaData();

			// Process the result set
			while (rs.next()) {
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					arrayList.add(new HiveDatabase(rs.getString(i)));
				}
			}
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return arrayList;
	}

	public static String addDBtoJDBCURL(String jdbcURL, String db) {
		logger.info("Adding DB to JDBC URL : " + jdbcURL + " : " + db);

		if (db == null || db.length() == 0) {
			db = "default";
		}

		// With no parameters, the database is appended, adding a '/' only when the URL lacks a
		// trailing one.
		if (!jdbcURL.contains(";")) {
			String result = jdbcURL + (jdbcURL.endsWith("/") ? "" : "/") + db;
			logger.info("Result : " + result);
			return result;
		}

		
		// Only the first ';' matters: everything from it onward is kept verbatim as part2.
		int idx = jdbcURL.indexOf(";");
		// A URL starting with ';' has no host part to extend, so it is returned unchanged and the
		// database is not added.
		if(idx==0){
			logger.info("Result : " + jdbcURL);
			return jdbcURL;
		}
		String part1 = jdbcURL.substring(0,idx);
		String part2 = jdbcURL.substring(idx);
		
		if(part1.endsWith("/")){
			String result = part1 + db + part2;
			logger.info("Result : " + result);
			return result;
		}
		
		String result = part1 + "/" + db + part2;
		logger.info("Result : " + result);
		return result;
	}

	public static ArrayList<HiveTableField> getTableFields(String JDBC_DRIVER,
			String JDBC_DB_URL, String user, String db, String table) {
		if (db == null || db.length() == 0) {
			db = "default";
		}

		ArrayList<HiveTableField> fields = new ArrayList<HiveTableField>();
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);

		logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
		logger.info("JDBC_DB_URL : " + JDBC_DB_URL);

		Connection conn = null;
		try {
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,
					JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			// Only the result metadata is read and no rows are iterated. Both names are
			// backtick-quoted, so names containing dots or backticks stay single identifiers.
			ResultSet rs = stmt.executeQuery("SELECT * FROM  " + quoteIdentifier(db) + "." + quoteIdentifier(table));
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnsNumber = rsmd.getColumnCount();

			for (int i = 1; i <= columnsNumber; i++) {
				String colName = rsmd.getColumnName(i);
				// Column labels may arrive as "table.column", so the prefix is removed before the
				// field is recorded.
				colName = HiveUtilUsingJDBCNonKerberos
						.stripTableNameFromField(colName);
				HiveTableField field = new HiveTableField(colName,
						rsmd.getColumnTypeName(i));
				fields.add(field);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return fields;
	}

	/**
	 * Wraps the name in backticks and doubles any embedded backtick. For example, a`b becomes
	 * `a``b`.
	 */
	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * Returns the text after the first dot. "t.c" gives "c", "t.c.d" gives "c.d", and a name with
	 * no dot is returned whole because indexOf gives -1 and the substring starts at 0.
	 */
	public static String stripTableNameFromField(String field) {
		return field.substring(field.indexOf('.') + 1);
	}

	/**
	 * Exercises the two string helpers: "table.field" logs as "field", and the ZooKeeper-style URL
	 * gains "default" between its trailing '/' and the first ';'.
	 */
	public static void main(String[] args) {
		String string = "table.field";
		string = HiveUtilUsingJDBCNonKerberos.stripTableNameFromField(string);
		logger.info(string);

		String jdbcURL = "jdbc:hive2://zk0-node.example:2181,zk2-node.example:2181,zk4-node.example:2181/;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=hiveserver2";
		String db = "default";
		String result = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(jdbcURL,
				db);
		logger.info(result);
	}

	public static FireSchema getTableSchema(String JDBC_DRIVER,
			String JDBC_DB_URL, String user, String db, String table) {
		if (db == null || db.length() == 0) {
			db = "default";
		}
		JDBC_DB_URL = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(JDBC_DB_URL, db);

		Connection conn = null;
		try {
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			logger.info("JDBC_DB_URL : " + JDBC_DB_URL);

			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,
					JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt
					.executeQuery("SELECT * FROM  " + quoteIdentifier(db) + "." + quoteIdentifier(table));
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnsNumber = rsmd.getColumnCount();

			FireSchema fireSchema = new FireSchema();
			ArrayList<String> colNames = new ArrayList<String>();
			ArrayList<FireSchema.Type> colTypes = new ArrayList<FireSchema.Type>();
			ArrayList<FireSchema.MLType> mlTypes = new ArrayList<FireSchema.MLType>();
			for (int i = 1; i <= columnsNumber; i++) {
				String colName = rsmd.getColumnName(i);
				colName = HiveUtilUsingJDBCNonKerberos
						.stripTableNameFromField(colName);
				logger.info("Column Name :: " + colName);
				colNames.add(colName);

				String colType = rsmd.getColumnTypeName(i);
				logger.info("Column Type :: " + colType);

				colTypes.add(FireSchema.getType(colType));
				// Every column starts with the NUMERIC ML type, whatever its column type, before
				// setColMLTypes is called on the completed schema.
				mlTypes.add(FireSchema.MLType.NUMERIC);
			}

			fireSchema.colNames = colNames.toArray(new String[colNames.size()]);
			fireSchema.colTypes = colTypes
					.toArray(new FireSchema.Type[colTypes.size()]);
			fireSchema.colMLTypes = mlTypes
					.toArray(new FireSchema.MLType[mlTypes.size()]);
			fireSchema.setColMLTypes();
			return fireSchema;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		// Reached only when an exception was caught, so errors surface to callers as an empty
		// FireSchema.
		return new FireSchema();
	}

	/**
	 * Exceptions propagate, and numRows is concatenated into the LIMIT clause as a plain number.
	 */
	public static String[][] getTableRows(String JDBC_DRIVER,
			String JDBC_DB_URL, String user, String db, String table,
			int numRows) throws Exception {
		logger.info("In getTableRows");

		if (db == null || db.length() == 0) {
			db = "default";
		}

		JDBC_DB_URL = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(JDBC_DB_URL, db);

		Connection conn = null;
		try {
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			logger.info("JDBC_DB_URL : " + JDBC_DB_URL);

			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,
					JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();

			ResultSet rs = stmt.executeQuery("SELECT * FROM " + quoteIdentifier(db) + "."
					+ quoteIdentifier(table) + " LIMIT " + numRows);

			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			logger.info("Number of columns : " + columnCount);

			ArrayList<String[]> result = new ArrayList<String[]>();
			Object tempObject = null;
			while (rs.next()) {
				String[] arr = new String[columnCount];
				for (int i = 1; i <= columnCount; i++) {
					// A SQL NULL stays a Java null in the row, while every other value is
					// converted with toString.
					arr[i - 1] = null;
					tempObject = rs.getObject(i);
					if (tempObject != null) {
						arr[i - 1] = tempObject.toString();
					}
				}
				result.add(arr);
			}
			// The outer length equals the number of rows read, and each row has columnCount
			// entries. An empty table gives a zero-length outer array.
			String[][] finalresult = new String[result.size()][columnCount];
			for (int i = 0; i < result.size(); i++) {
				finalresult[i] = result.get(i);
			}
			return finalresult;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
				logger.error(e.getMessage(), e);
			}
		}
	}

	public static String executeDDL(String JDBC_DRIVER, String JDBC_DB_URL,
			String user, String ddl) {
		// The connection always targets "default", so the DDL must qualify names in other
		// databases itself.
		String db = "default";
		JDBC_DB_URL = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(JDBC_DB_URL, db);

		new ArrayList<HiveTable>();

		Connection conn = null;
		try {
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			logger.info("JDBC_DB_URL : " + JDBC_DB_URL);

			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,
					JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			stmt.execute(ddl);
			// Success and failure both come back as text prefixed with the DDL, so callers tell
			// them apart by the prefix rather than by an exception.
			return "SUCCESSFULLY EXECUTED : " + ddl;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return "ERROR EXECUTING : " + ddl + " : " + e.getMessage();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}

/*
 * Reads Hive query results over JDBC and turns them into a Spark DataFrame. dataFrame opens a
 * connection, either with a user name or with a Kerberos principal and proxy user, and appends a
 * LIMIT when the query lacks one. It then runs the query twice: once in getTableRows for the
 * values and once in getTableSchema for column names and types. The two results travel together in
 * a HIVEDataHolder, whose toDataFrame calls createDataFrame to pair the rows with the Spark struct
 * type built from the schema.
 */
package fire.hive;

import fire.context.JobContext;
import fire.httpserver.HiveUtilUsingJDBCNonKerberos;
import fire.workflowengine.FireSchema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFrameFromHIVETableUsingJDBC
{
	private static final Logger logger = LoggerFactory
			.getLogger(DataFrameFromHIVETableUsingJDBC.class);

	/**
	 * Usage: DataFrameFromHIVETableUsingJDBC <jdbc driver> <jdbc driver url>
	 */
	public static void main(String[] args) throws Exception {
		String query = "select * from default.employee limit 10";
		// Kerberos is off here, so the principal argument is never read.
		dataFrame(false, args[0], args[1], query, 100, "centos",
				"...","default");
	}
	
	public static HIVEDataHolder dataFrame(boolean kerberos_enabled,String JDBC_DRIVER,String JDBC_DB_URL,String query,int numRows,String userName,String kerberos_hiveServer2Principal,String db) throws Exception
	{  
		String JDBC_DB_URL_withdb=HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(JDBC_DB_URL,db);
		Connection connection = null;
		// A LIMIT between any white space, a newline or a tab too, is the query's own.
		if (!query.toLowerCase().matches("(?s).*\\slimit\\s.*")) {
			// Example: "select * from t" with numRows 100 becomes "select * from t LIMIT 100".
			query += " LIMIT " + numRows;
		}
		
		try { 
			logger.info("JDBC_DRIVER : "+JDBC_DRIVER);
			logger.info("JDBC_DB_URL_withdb : "+JDBC_DB_URL_withdb);
			// Loading the driver class lets it register with DriverManager before getConnection is
			// called.
			Class.forName(JDBC_DRIVER);
			String uri = null;
			if (!kerberos_enabled) {
				// Without Kerberos the user name is sent with an empty password.
				connection = DriverManager.getConnection(JDBC_DB_URL_withdb, userName, "");
			} else {
				// With Kerberos no password is passed; the server principal and the proxy user go
				// into the URL as semicolon-separated parameters.
				uri = JDBC_DB_URL_withdb + ";principal=" + kerberos_hiveServer2Principal + ";hive.server2.proxy.user="+userName;
				logger.info("Hive uri for connection :"+uri);
				connection = DriverManager.getConnection(uri);
			}
			
			if (connection != null) {
				logger.info("Connection Created");
			} else {
				logger.info("Couldn't connect with hive with uri: "+uri);
				throw new Exception("Unable to connect to HIVE with JDBC");
			}
			
			logger.info("Getting Table Rows");			
			// Rows come first, then the schema; each call creates its own statement, so the query
			// is executed a second time for the metadata.
			Object[][] rows = getTableRows(connection,query,numRows);			

			logger.info("Getting Table Schema");			
			FireSchema schema = getTableSchema(connection,query);
					
			return new HIVEDataHolder(rows, schema);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The exception is logged and rethrown, so callers still see it; the finally block
			// closes the connection on both paths.
			throw e;
		}
		finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}		  
	}
	
	public static Dataset<Row> createDataFrame(JobContext jobContext, Object[][] rows, FireSchema fireSchema) {		
		logger.info("Creating DataFrame from Object[][]");
		FireSchema.Type[] fireSchemaType = fireSchema.colTypes;	
		StructType schema = fireSchema.toSparkSQLStructType();		
		List<Row> input = new ArrayList<Row>();
		for (int i = 0; i < rows.length; i++) {
			Object[] rowObject = rows[i];
			// Each Object[] becomes one Row as it stands, so its values must already match the
			// Spark types of the schema, in column order.
			input.add(RowFactory.create(rowObject));
		}		
		
		Dataset<Row> dataFrame = jobContext.session().createDataFrame(input, schema);
		
		logger.info("Successfully created DataFrame");
		return dataFrame;
	}	
	
	public static FireSchema getTableSchema(Connection conn,String query) throws Exception
	{
		Statement stmt = conn.createStatement();
		logger.info("--------DataFrameFromHIVETableUsingJDBC :: getTableSchema :: Executing query :: "+query);
		// Only the metadata of this result is read; its rows are not fetched.
		ResultSet rs = stmt.executeQuery(query);
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnsNumber = rsmd.getColumnCount();
		
		FireSchema fireSchema = new FireSchema();
		ArrayList<String> colNames = new ArrayList<String>();
		ArrayList<FireSchema.Type> colTypes = new ArrayList<FireSchema.Type>();
		ArrayList<FireSchema.MLType> mlTypes = new ArrayList<FireSchema.MLType>();
				
		for (int i = 1; i <= columnsNumber; i++) {			
			String colName = rsmd.getColumnName(i);
			colName = stripTableNameFromField(colName);
			colNames.add(colName);

			String colType = rsmd.getColumnTypeName(i);

			colTypes.add(FireSchema.getType(colType));
			//TODO: Check for column types and define ML columns
			//Always define all as TEXT as of now
			mlTypes.add(FireSchema.MLType.TEXT);
		}
		
		fireSchema.colNames = colNames.toArray(new String[colNames.size()]);
		fireSchema.colTypes = colTypes.toArray(new FireSchema.Type[colTypes.size()]);
		fireSchema.colMLTypes = mlTypes.toArray(new FireSchema.MLType[mlTypes.size()]);
		fireSchema.setColMLTypes();
		
		return fireSchema;
	}
	
	/**
	 * Example: employee.name becomes name; a name without a dot stays whole, because indexOf gives
	 * -1 and substring then starts at 0.
	 */
	private static String stripTableNameFromField(String field) {
		return field.substring(field.indexOf('.') + 1);
	}
	
	private static String quoteIdentifier(String identifier) {
		// Example: sales becomes `sales`, and a`b becomes `a``b`, so an embedded backtick cannot
		// end the quoted name early.
		return "`" + identifier.replace("`", "``") + "`";
	}
	
	public static Object[][] getTableRows(Connection connection, String db, String table, int numRows) throws Exception
	{
		// A null or blank database name falls back to default.
		db = HiveUtil.getDB(db);

		ArrayList<Object[]> result = new ArrayList<Object[]>();
		Statement stmt = connection.createStatement();
		// Example: db sales, table orders and numRows 5 give SELECT * FROM `sales`.`orders` LIMIT
		// 5.
		String query = "SELECT * FROM " + quoteIdentifier(db) + "." + quoteIdentifier(table) + " LIMIT " + numRows;
		logger.info("--------DataFrameFromHIVETableUsingJDBC :: getTableRows :: Executing query :: "+query);
		
		ResultSet rs = stmt.executeQuery(query);
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnsNumber = rsmd.getColumnCount();
		Object tempObj = null;
		while (rs.next()) 
		{
			Object [] arr = new Object[columnsNumber];
			    for (int i = 0;i<columnsNumber; i++)
			    {   
					// JDBC columns are numbered from 1 and the array from 0, hence i+1.
					tempObj = rs.getObject(i+1);
					if(tempObj!=null)
						arr[i] = rs.getObject(i+1);
					else
						arr[i]=null;
			    }
			result.add(arr);
		}
		
		if (result.size() == 0) {
			// With no rows an empty String[0][0] is returned, which fits the Object[][] return
			// type through array covariance.
			return new String[0][0];
		}
		// The inner arrays allocated here are replaced by the fetched row arrays in the loop
		// below, so the rows are shared, not copied.
		Object[][] finalresult = new Object[result.size()][result.get(0).length];
		
		for(int i =0;i<result.size();i++)
		{
			finalresult[i]=result.get(i);
		}
		return finalresult;
	}
	
	/**
	 * Runs any caller-supplied query rather than a table scan; numRows matters only when the query
	 * carries no LIMIT of its own.
	 */
	public static Object[][] getTableRows(Connection connection, String query, int numRows) throws Exception
	{		
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		Statement stmt = connection.createStatement();
		
		// Same LIMIT test as in dataFrame, so a query passed from there is not limited twice.
		if (!query.toLowerCase().matches("(?s).*\\slimit\\s.*")) {
			query += " LIMIT " + numRows;
		}
		
		logger.info("--------DataFrameFromHIVETableUsingJDBC :: getTableRows :: Executing query :: "+query);
		
		ResultSet rs = stmt.executeQuery(query);
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnsNumber = rsmd.getColumnCount();			
		logger.info("Number of columns fetched : "+columnsNumber);
		
		Object tempObj = null;
		int k = 0;
		while (rs.next()) 
		{
			// k counts rows only for the per-row log line.
			k++;
			logger.info("Fetching details of row : "+k);
			Object [] arr = new Object[columnsNumber];
			    for (int i = 0;i<columnsNumber; i++)
			    {   
					// Column indexes again shift by one from JDBC's 1-based numbering.
					tempObj = rs.getObject(i+1);
					if(tempObj!=null)
						arr[i] = rs.getObject(i+1);
					else
						arr[i]=null;
			    }
			result.add(arr);
		}
		
		if (result.size() == 0) {
			// An empty result gives a zero-length array, so createDataFrame then builds a
			// DataFrame with the schema but no rows.
			return new String[0][0];
		}
		Object[][] finalresult = new Object[result.size()][result.get(0).length];
		
		for(int i =0;i<result.size();i++)
		{
			finalresult[i]=result.get(i);
		}
		return finalresult;
	}
}

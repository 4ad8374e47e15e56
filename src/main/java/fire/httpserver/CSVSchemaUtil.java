/*
 * Reads CSV data through Spark to return sample rows and an inferred schema. getCSVSampleData
 * chooses the Hadoop identity the same way AvroSchemaUtil does, sets Spark's YARN keytab and
 * principal properties in the Kerberos case, and delegates to FetchSampleData.
 * getCSVSchemaUsingDatabricksAndSparkflows turns that sample into a schema: names come from the
 * headers, then each column's type widens from INTEGER to DOUBLE to STRING using
 * FireSchemaUtil.getType. The Old methods read at most 30 lines through a local JobContext and
 * clean the header line with getColNames.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.spark.api.java.JavaRDD;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVSchemaUtil {

	private static final Logger logger = LoggerFactory.getLogger(CSVSchemaUtil.class);
	/**
	 * Row cap passed to FetchSampleData; public and non-final, so changing it affects every later
	 * sample read.
	 */
	public static int NUM_TAKE_ROWS = 20;
	
    public static SampleData getCSVSampleData(final ConfigurationService configurationService,final String sparkPath,final String delimiter,final boolean header,final String userName) throws Exception {
		
		if (!configurationService.app_runOnCluster) {
			return getCSVSampleDataCommon(configurationService, sparkPath, delimiter, header);
		}
		if (!configurationService.kerberos_enabled) {
			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
				SampleData sampleData =  ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
				  public SampleData run() throws Exception {
					return getCSVSampleDataCommon(configurationService, sparkPath, delimiter, header);
				  }
				});
				return sampleData;
			}
			catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}
    	// Starts null, so if handleNestedException returns instead of throwing, this method
    	// returns null.
    	SampleData sampleData = null;
    	try {
    		UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
    		sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
    		  public SampleData run() throws Exception {
    			// System properties are JVM-wide, so these stay set for all later code in the
    			// process, not just this read.
    			System.setProperty("spark.yarn.keytab",configurationService.kerberos_keytab);
    			System.setProperty("spark.yarn.principal",configurationService.kerberos_principal);
    			return getCSVSampleDataCommon(configurationService, sparkPath, delimiter, header);
    		  }
    		});
    	} catch(Exception ex) {
    		NestedExceptionUtil.handleNestedException(ex);
    	}
    	
    	return sampleData;
		
	}

	private static SampleData getCSVSampleDataCommon(
			final ConfigurationService configurationService, final String sparkPath,
			final String delimiter, final boolean header) {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, hadoopConfDir,
						configurationService.spark_sql_context, configurationService.app_vars);
		return FetchSampleData.getCSVSampleData(jobContext, sparkPath, delimiter,header, NUM_TAKE_ROWS);
	}
    
	
	public static SampleData getCSVSampleDataOld(String path,String delimiter,FireSchema currentSchema)
	{
		// A null or empty delimiter falls back to a comma.
		if ( delimiter == null || delimiter.length() == 0 ) {
			delimiter = ",";
		}
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(null);
		// Always a local context with SQLContext and no app vars, whatever the configuration says.
		JobContext jobContext = ContextSingleton.createJobContext(false, "", hadoopConfDir,"SQLContext","");
		JavaRDD<String> lines = jobContext.sc().textFile(path);
		
		// Only the first 30 lines reach the driver. The first is the header, and at most 5 of the
		// rest become sample rows.
		List<String> ll = lines.take(30);
		// An empty file gives zero headers and zero cells rather than failing on the header
		// lookup.
		if ( ll.size() == 0 ) {
			SampleData sampleData = new SampleData();
			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];
			return sampleData;
		}
		String headerLine = ll.get(0);
		String[] cols = getColNames(headerLine,delimiter);
		SampleData sampleData = new SampleData();
		
		sampleData.headers = cols;
		// Allocates up to 5 rows, e.g. 3 lines give 2 rows. Lines that fail the length check are
		// skipped, so unfilled rows remain arrays of nulls.
		int numRows = Math.min(5, ll.size()-1);
		int numCols = cols.length;
		sampleData.cells = new String[numRows][numCols];
		int count = 0;
		for(int i=1;i<ll.size();i++) {
			String line = ll.get(i);
			// Pattern.quote makes the delimiter literal, so | or . split as plain characters.
			// String.split drops trailing empty fields, so a line ending in empty values can fail
			// the length check.
			String[] arr = line.split(Pattern.quote(delimiter));
			if ( arr.length == cols.length ) {
				sampleData.cells[count] = arr;
				++count;
				if( count >= 5 ) {
					break;
				}
			}
		}
		return sampleData;
	}
	
	/**
	 * Turns a header line into distinct column names. Quotes become spaces, the ends are trimmed
	 * and inner spaces become underscores. Numeric, blank or repeated names become col plus the
	 * index. E.g. with a comma, "a b",1,,a_b gives a_b, col1, col2, col3.
	 */
	public static String[] getColNames(String firstLine,String delimiter)
	{
		String[] cols = firstLine.split(Pattern.quote(delimiter));
		HashMap<String,String> colNamesHashMap = new HashMap<String,String>();
		for(int i=0;i<cols.length;i++) {
			cols[i] = cols[i].replace('"',' ').trim();
			cols[i] = cols[i].replace(' ', '_');
			try {
				// Anything Double.parseDouble accepts, such as 2.5 or NaN, is treated as a data
				// value rather than a name.
				Double.parseDouble(cols[i]);
				cols[i] = "col"+i;
			} catch (Exception ex) { }
			if ( cols[i].trim().length() == 0 ) {
				cols[i] = "col"+i;
			}
			if ( colNamesHashMap.get(cols[i]) != null ) {
				cols[i] = "col"+i;
			}
			colNamesHashMap.put(cols[i], cols[i]);
		}
		return cols;
	}
	
    public static FireSchema getCSVSchemaUsingDatabricksAndSparkflows(final ConfigurationService configurationService,String sparkPath,String delimiter, String filterLinesContaining,boolean header, FireSchema currentSchema,final String userName) throws Exception {
    	logger.info("getCSVSchema:Path - " + sparkPath);
    
    	SampleData sampleData = getCSVSampleData(configurationService, sparkPath, delimiter, header, userName);
    	
		FireSchema schema = new FireSchema();
		
		// Without a header, names are positional (C0, C1, ...); with one they come from the sample
		// headers. Every column starts as STRING/TEXT.
		if ( header == false ) {
			for(int i=0;i < sampleData.headers.length;i++) {
				schema.addColumn("C" + i,FireSchema.Type.STRING, FireSchema.MLType.TEXT);
			}
		} 
		else {
			for(int i=0;i < sampleData.headers.length;i++) {
				schema.addColumn(sampleData.headers[i],FireSchema.Type.STRING, FireSchema.MLType.TEXT);
			}	
		}
		// With no sample rows, the all-string schema is returned as is.
		if (sampleData.cells.length == 0) {
			return schema;
		}
	
		
		
		// The column count comes from the first sample row. Each column starts at INTEGER and only
		// widens. DOUBLE moves INTEGER to DOUBLE, STRING forces STRING, and INTEGER changes
		// nothing. E.g. 1, 2.5, 3 give DOUBLE, and 1, x, 2.5 give STRING.
		for(int i=0;i<sampleData.cells[0].length;i++) {
			FireSchema.Type curType = FireSchema.Type.INTEGER;
			FireSchema.MLType curmltype = FireSchema.MLType.NUMERIC;
			int j = 0;
			// When header is true, the first sample row is skipped during type inference.
			if ( header ) {
				j = 1;
			}
			for(;j < sampleData.cells.length;j++) {
				FireSchema.Type newType = FireSchemaUtil.getType(sampleData.cells[j][i]);
				if ( newType == FireSchema.Type.DOUBLE && curType == FireSchema.Type.INTEGER) {
					curType = FireSchema.Type.DOUBLE;
				}
				else if (newType == FireSchema.Type.STRING) {
					curType = FireSchema.Type.STRING;
				}
			}
			// The ML type follows the final type: STRING maps to TEXT and anything numeric to
			// NUMERIC.
			if (curType == FireSchema.Type.STRING) {
				curmltype = FireSchema.MLType.TEXT;
			} else {
				curmltype = FireSchema.MLType.NUMERIC;
			}
	
			schema.colTypes[i] = curType;
			schema.colMLTypes[i] = curmltype;
	
		}
		
		return schema;
		
	}
    
    public static FireSchema getCSVSchemaUsingSparkflowsOldCommon(String path,String delimiter,FireSchema currentSchema)
    {
    	logger.info("getCSVSchema:Path - " + path);
    	String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(null);
    	// A null or empty delimiter falls back to a comma, as in getCSVSampleDataOld.
    	if ( delimiter == null || delimiter.length() == 0 ) {
    		delimiter = ",";
    	}
    	// Always a local context with SQLContext and no app vars.
    	JobContext jobContext = ContextSingleton.createJobContext(false,"",hadoopConfDir,"SQLContext","");
    	JavaRDD<String> lines = jobContext.sc().textFile(path);
    	
    	List<String> ll = lines.take(30);
    	if ( ll.size() == 0 ) {
    		return new FireSchema();
    	}
    	String headerLine = ll.get(0);
    	String[] cols = getColNames(headerLine,delimiter);
    	FireSchema schema = new FireSchema();
    	schema.colNames = cols;
    	FireSchema.Type[] types = new FireSchema.Type[cols.length];
    	String[] formats = new String[cols.length];
    	FireSchema.MLType[] mlTypes = new FireSchema.MLType[cols.length];
    	for(int i=0;i < cols.length;i++) {
    		
    		types[i] = FireSchema.Type.STRING;
    		formats[i] = "";
    		mlTypes[i] = FireSchema.MLType.TEXT;
    	}
    	// If there is only a header line, every column stays STRING/TEXT with an empty format.
    	if ( ll.size() <= 1 ) {
        	schema.colTypes = types;
        	schema.colFormats = formats;
        	schema.colMLTypes = mlTypes;
    		return schema;
    	}
    	
    	// Once data rows exist, every column restarts at INTEGER/NUMERIC and widens by the same
    	// rules as the sample-based method.
    	for(int i=0;i < cols.length;i++) {
    		
    		types[i] = FireSchema.Type.INTEGER;
    		mlTypes[i] = FireSchema.MLType.NUMERIC;
    	}
    	
    	for(int i=1;i<ll.size();i++) {
    		
    		String values = ll.get(i);
    		
    		String[] valuesarr = values.split(Pattern.quote(delimiter));
    		// A short line updates only the columns it has, and fields beyond the header count are
    		// ignored. The ML type is recomputed after each value, so it always matches the
    		// current type.
    		for(int j=0;j < valuesarr.length && j < cols.length;j++) {
    			FireSchema.Type temp = FireSchemaUtil.getType(valuesarr[j]);
    			if ( temp == FireSchema.Type.DOUBLE && types[j] == FireSchema.Type.INTEGER) {
    				types[j] = FireSchema.Type.DOUBLE;
    			}
    			else if (temp == FireSchema.Type.STRING) {
    				types[j] = FireSchema.Type.STRING;
    			}
    			if ( types[j] == FireSchema.Type.STRING ) {
    				mlTypes[j] = FireSchema.MLType.TEXT;
    			} else {
    				mlTypes[j] = FireSchema.MLType.NUMERIC;
    			}
    		}
    	}
    	schema.colTypes = types;
    	schema.colFormats = formats;
    	schema.colMLTypes = mlTypes;
    	return schema;
    }

}

/*
 * Routes schema inference by dataset type and provides the per-value type test used in CSV
 * inference. getSchemaForPath handles HIVE on the raw path. Other types get a Spark path from
 * SparkPathUtil, except JDBC, which splits the raw path into connection fields. Each then calls
 * the matching helper. getType classifies one string as INTEGER, DOUBLE or STRING.
 */
package fire.httpserver;

import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FireSchemaUtil {

	private static final Logger logger = LoggerFactory.getLogger(FireSchemaUtil.class);
	public static FireSchema getSchemaForPath(ConfigurationService configurationService,String path,String delimiter,String filterLinesContaining,boolean header,String datasetTypeString,FireSchema currentSchema,final String userName) throws Exception
	{
		// A null type string throws at toUpperCase, and an unknown name makes valueOf throw
		// IllegalArgumentException.
		DatasetType datasetType = DatasetType.valueOf(datasetTypeString.toUpperCase());
		logger.info(datasetType.toString());
		
		if ( datasetType == DatasetType.HIVE) {
			return HiveSchemaUtil.getHiveSchema(configurationService,path,currentSchema,userName);
		}
		// Computed before the type checks, so it also runs for JDBC, which then uses the raw path
		// instead.
		String sparkPath = SparkPathUtil.getSparkPath(configurationService,path,userName);
		if ( datasetType == DatasetType.CSV ) {
			if ( delimiter == null || delimiter.length() == 0 ) {
				delimiter = ",";
			}
			// A non-empty filter forces header to true before the CSV schema is built.
			if ( filterLinesContaining != null && filterLinesContaining.length() > 0 ) {
				header = true;
			}
		
			return CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(configurationService,sparkPath,delimiter, filterLinesContaining,header,currentSchema,userName);
		} 
		else if ( datasetType == DatasetType.JDBC ) {
			// path format: driver|url|user|password|db|table
			String[] arr = path.split("\\|");
			// A path with fewer than six fields throws ArrayIndexOutOfBoundsException at these
			// lookups.
			String driver   = arr[0].trim();
			String url      = arr[1].trim();
			String user     = arr[2].trim();
			String password = arr[3].trim();
			String db       = arr[4].trim();
			String table    = arr[5].trim();
			return JDBCSchemaUtil.getJDBCSchema(configurationService,url,user,password,db,table,driver,userName);
		} 
		else if (datasetType == DatasetType.JSON) {
			return JsonSchemaUtil.getJsonSchema(configurationService,sparkPath,userName);
		} 
		else if (datasetType == DatasetType.PARQUET) {
			return ParquetSchemaUtil.getParquetSchema(configurationService,sparkPath,userName);
		} 
		else if ( datasetType == DatasetType.AVRO) {
			return AvroSchemaUtil.getAvroSchema(configurationService, sparkPath,userName);
		}
    	// Any dataset type not handled above returns null.
    	return null;
	}

	
	/**
	 * Tries int first, then double. So 7 is INTEGER, 7.0 or 1e3 is DOUBLE, and abc is STRING. A
	 * value too large for int, such as 3000000000, falls to DOUBLE. Null and empty strings give
	 * STRING because both parses throw.
	 */
	public static FireSchema.Type getType(String value) {
    
        try {
            Integer.parseInt(value);
            return FireSchema.Type.INTEGER;
        } catch(Exception ex)
        {

        }
        try {
            Double.parseDouble(value);
            return FireSchema.Type.DOUBLE;
        } catch(Exception ex)
        {

        }
        return FireSchema.Type.STRING;
    }
}

/*
 * Routes a sample-data request to the reader for its dataset type, passing the configuration and
 * user name through. The type string is upper-cased and matched to DatasetType. Hive and JDBC use
 * the raw path, while the file-based types first have it converted by SparkPathUtil.
 */
package fire.httpserver;

import fire.schema.SampleData;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleDataUtil {
	
	private static final Logger logger = LoggerFactory.getLogger(SampleDataUtil.class);

	public static SampleData getSampleDataForPath(ConfigurationService configurationService, String path, String delimiter, boolean header,
			String datasetTypeString, FireSchema currentSchema, String userName) throws Exception {

		// valueOf is case-sensitive, hence the upper-casing: "parquet" becomes PARQUET, and an
		// unknown name throws IllegalArgumentException.
		DatasetType datasetType = DatasetType.valueOf(datasetTypeString.toUpperCase());
		
		// An empty or null delimiter defaults to a comma before any branch uses it.
		if (delimiter == null || delimiter.length() == 0) {
			delimiter = ",";
		}
		
		logger.info(datasetType.toString());
		
		if (datasetType == DatasetType.HIVE) {
			return HiveSchemaUtil.getHiveSampleData(configurationService, path, currentSchema, userName);
		}
		
		String sparkPath = SparkPathUtil.getSparkPath(configurationService, path, userName);
		
		logger.info("SPARKPATH : " + sparkPath);
	
		if (datasetType == DatasetType.CSV) {
			
			if (delimiter == null || delimiter.length() == 0) {
				delimiter = ",";
			}
			return CSVSchemaUtil.getCSVSampleData(configurationService, sparkPath, delimiter, header, userName);	
		} 
			
		if (datasetType == DatasetType.JDBC) {
		 	// The JDBC path packs six pipe-separated fields in the order
		 	// driver|url|user|password|db|table, each trimmed; fewer than six fields throws
		 	// ArrayIndexOutOfBoundsException.
		 	String arr[] = path.split("\\|");
			String driver = arr[0].trim();
			String url = arr[1].trim();
			String user = arr[2].trim();
			String password = arr[3].trim();
			String db = arr[4].trim();
			String table = arr[5].trim();
			
			return JDBCSchemaUtil.getJDBCSampleData(configurationService, url, user, password, db, table, driver, userName);	
		} 
			
		if (datasetType == DatasetType.JSON) {
			return JsonSchemaUtil.getJsonSampleData(configurationService, sparkPath, userName);	
		} 
		
		if (datasetType == DatasetType.PARQUET) {
			return ParquetSchemaUtil.getParquetSampleData(configurationService, sparkPath, userName);	
		} 
			
		if (datasetType == DatasetType.AVRO) {
			return AvroSchemaUtil.getAvroSampleData(configurationService, sparkPath, userName);	
		} 
		
		// unsupported dataset type: empty sample data
		return new SampleData();
	}
	
	
}

/*
 * Infers the storage format of a dataset path. A "databricks:" or "hive:" prefix decides at once.
 * Otherwise an "hdfs:" prefix is stripped, the entries at the path are listed through the Kerberos
 * or non-Kerberos HDFS utility, and file-name suffixes are collected as distinct formats. More
 * than one distinct format yields MIXED.
 */
package fire.httpserver;

import fire.workflowengine.DatasetType;

import java.util.HashMap;

public class GetDatasetType {

	public static DatasetType getDatasetTypeOfPath(ConfigurationService configurationService, String path, String userName) throws Exception {
    	if (path.startsWith("databricks:")) return DatasetType.DATABRICKS;
    	if (path.startsWith("hive:")) return DatasetType.HIVE;
    	
    	String p = path;
    	if (path.startsWith("hdfs:")) {
    		String[] split = path.split(":", 2);
    		if (split.length > 1) {
    			p = split[1];
    		}
    	}
    	
    	DatasetType type = DatasetType.CSV;
    	
    	// get hdfs items
    	Iterable<HdfsItem> iterable = null;
    	
		if (configurationService.kerberos_enabled) {
			iterable = HdfsUtilKerberos.listEntries(configurationService, p, userName);
		} else {
			iterable = HdfsUtilNonKerberos.listEntries(p, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
		}

    	// process hdfs items to get the DatasetType
    	HashMap<String, DatasetType> hashMap = new HashMap<String, DatasetType>();
    	for (HdfsItem item : iterable) {
    		String name = item.getName();
    		// The later suffix checks have no leading dot, so "data.json" and "rawjson" both count
    		// as JSON. With one format the last match decides, and with no matches the CSV default
    		// stands.
    		if (name.endsWith(".csv") || name.endsWith(".tsv")) {
    			hashMap.put("csv", DatasetType.CSV);
    			type = DatasetType.CSV;
    		} else if (name.endsWith("json")) {
    			hashMap.put("json", DatasetType.JSON);
    			type = DatasetType.JSON;
    		} else if (name.endsWith("sequence")) {
    			hashMap.put("sequence", DatasetType.SEQUENCE);
    			type = DatasetType.SEQUENCE;
    		} else if (name.endsWith("avro") || name.endsWith("avsc")) {
    			hashMap.put("avro", DatasetType.AVRO);
    			type = DatasetType.AVRO;
    		} else if (name.endsWith("parquet")) {
    			hashMap.put("parquet", DatasetType.PARQUET);
    			type = DatasetType.PARQUET;
    		}
    	}
    	
    	if (hashMap.size() == 0) return type;
    	if (hashMap.size() == 1) return type;
    	if (hashMap.size() > 1) return DatasetType.MIXED;
    	
    	return type;
    }
	
	
	
}

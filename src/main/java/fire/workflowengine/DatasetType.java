/*
 * Enumerates the dataset kinds, from file formats to JDBC and Hive.
 */
package fire.workflowengine;

public enum DatasetType {
    CSV, JSON, PARQUET, AVRO, JDBC, HIVE, SEQUENCE, DATABRICKS, MIXED
}

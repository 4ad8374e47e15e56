/*
 * Each method loads a source only to read its schema and wraps the Spark StructType in a
 * FireSchema. JDBC goes through FetchSampleData's reader, so sampling and schema lookup use the
 * same connection properties.
 */
package fire.schema;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;

/**
 * The schema that Spark reads off a dataset.
 */
public class InferSchema {

    public static FireSchema getJsonSchema(JobContext jobContext, String path) {
        // JSON has no stored schema, so Spark scans the files to infer one.
        return new FireSchema(jobContext.session().read().json(path).schema());
    }

    public static FireSchema getParquetSchema(JobContext jobContext, String path) {
        return new FireSchema(jobContext.session().read().parquet(path).schema());
    }

    public static FireSchema getAvroSchema(JobContext jobContext, String path) {
        return new FireSchema(jobContext.session().read().format("avro").load(path).schema());
    }

    public static FireSchema getJDBCSchema(JobContext jobContext, String url, String user, String password,
                                           String dbtable, String driver) {
        return new FireSchema(FetchSampleData.jdbc(jobContext, url, user, password, dbtable, driver).schema());
    }
}

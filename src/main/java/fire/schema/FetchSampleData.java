/*
 * Each public method builds a DataFrame for one source format and sends it through sampleData.
 * sampleData collects the first rows to the driver and turns every cell into text. The JDBC reader
 * is package-visible so that InferSchema can read schemas through the same settings.
 */
package fire.schema;

import fire.context.JobContext;

import java.util.List;
import java.util.Properties;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Reads the first rows of a dataset with the job's Spark session.
 */
public class FetchSampleData {

    public static SampleData getCSVSampleData(JobContext jobContext, String path, String delimiter, boolean header, int numRows) {
        return sampleData(jobContext.session().read().option("sep", delimiter).option("header", header).csv(path), numRows);
    }

    public static SampleData getJsonSampleData(JobContext jobContext, String path, int numRows) {
        return sampleData(jobContext.session().read().json(path), numRows);
    }

    public static SampleData getParquetSampleData(JobContext jobContext, String path, int numRows) {
        return sampleData(jobContext.session().read().parquet(path), numRows);
    }

    public static SampleData getAvroSampleData(JobContext jobContext, String path, int numRows) {
        return sampleData(jobContext.session().read().format("avro").load(path), numRows);
    }

    public static SampleData getJDBCSampleData(JobContext jobContext, String url, String user, String password,
                                               String dbtable, String driver) {
        // JDBC samples are fixed at 20 rows, while the other formats let the caller choose.
        return sampleData(jdbc(jobContext, url, user, password, dbtable, driver), 20);
    }

    static Dataset<Row> jdbc(JobContext jobContext, String url, String user, String password, String dbtable, String driver) {
        // Properties is a Hashtable, so a null user, password or driver throws
        // NullPointerException here.
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        properties.setProperty("driver", driver);
        return jobContext.session().read().jdbc(url, dbtable, properties);
    }

    /**
     * Headers come from the schema, so they are filled even when no rows come back; in that case
     * cells is an empty array.
     */
    private static SampleData sampleData(Dataset<Row> df, int numRows) {
        SampleData sampleData = new SampleData();
        sampleData.headers = df.columns();
        // limit before collect brings only numRows rows to the driver.
        List<Row> rows = df.limit(numRows).collectAsList();
        sampleData.cells = new String[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            sampleData.cells[i] = new String[row.size()];
            for (int j = 0; j < row.size(); j++) {
                // Null cells stay null rather than becoming the text "null"; other values use
                // toString, so a Double 2.5 becomes "2.5".
                sampleData.cells[i][j] = row.isNullAt(j) ? null : row.get(j).toString();
            }
        }
        return sampleData;
    }
}

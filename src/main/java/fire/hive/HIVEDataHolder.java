/*
 * Pairs fetched Hive rows with their schema so both can be passed along together and later turned
 * into a Spark DataFrame.
 */
package fire.hive;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HIVEDataHolder {

    public Object[][] rows;
    public FireSchema fireSchema;
    private static final Logger logger =
	    LoggerFactory.getLogger(HIVEDataHolder.class);

    public HIVEDataHolder(Object[][] dataRows, FireSchema schema) {
        // The array and schema are stored by reference, so later changes made by the caller show
        // through.
        this.rows = dataRows;
        this.fireSchema = schema;
    }

    public Dataset<Row> toDataFrame(JobContext jobContext) {
		logger.info("Creating DataFrame");
        return DataFrameFromHIVETableUsingJDBC.createDataFrame(jobContext, rows, fireSchema);
    }
}

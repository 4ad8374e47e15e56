/*
 * Loads a delimited text file from the inherited path into a DataFrame and hands it to the
 * following nodes.
 */
package fire.nodes.dataset;

import fire.context.JobContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Reads a CSV file and infers the types of its columns.
 */
public class NodeDatasetCSV extends NodeDataset {
    private static final long serialVersionUID = 1L;

    public String separator = ",";
    public boolean header = false;

    public NodeDatasetCSV() {
    }

    public NodeDatasetCSV(int id, String name) {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        // inferSchema makes Spark scan the data to guess column types; with header false, the
        // columns get Spark's default names such as _c0.
        Dataset<Row> df = jobContext.session().read().option("sep", separator).option("header", header)
                .option("inferSchema", true).csv(path);
        passDataFrameToNextNodesAndExecute(jobContext, df);
    }
}

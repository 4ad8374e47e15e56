package fire.nodes.structuredstreaming;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;

import org.apache.spark.api.java.function.VoidFunction2;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Streams the CSV files that arrive in the folder at path, with the given schema. Each micro-batch
 * goes through the next nodes, which run again for every batch.
 */
public class NodeStructuredStreamingCSV extends NodeStructuredStreaming {
    private static final long serialVersionUID = 1L;

    public String path = "";
    public String separator = ",";
    public FireSchema schema = new FireSchema();

    public NodeStructuredStreamingCSV() {
    }

    public NodeStructuredStreamingCSV(int id, String name) {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        Dataset<Row> df = jobContext.session().readStream().option("sep", separator)
                .schema(schema.toSparkSQLStructType()).csv(path);
        df.writeStream().foreachBatch((VoidFunction2<Dataset<Row>, Long>) (batch, batchId) -> {
            clearExecutedOfNextNodes(jobContext);
            passDataFrameToNextNodesAndExecute(jobContext, batch);
        }).start();
    }
}

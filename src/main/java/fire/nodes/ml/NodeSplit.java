package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Splits its DataFrame at random by the given fractions, and hands the i-th part to the i-th next
 * node.
 */
public class NodeSplit extends Node {
    private static final long serialVersionUID = 1L;

    public String fractions = "0.7 0.3";
    public long seed = 42;

    public NodeSplit() {
    }

    public NodeSplit(int id, String name) {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        String[] parts = fractions.trim().split("\\s+");
        double[] weights = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            weights[i] = Double.parseDouble(parts[i]);
        }
        Dataset<Row>[] splits = dataFrame.randomSplit(weights, seed);
        passDataFrameToNextNodes(jobContext, splits);
        executeNextNodes(jobContext, dataFrame);
    }
}

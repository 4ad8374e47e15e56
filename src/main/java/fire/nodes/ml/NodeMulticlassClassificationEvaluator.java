package fire.nodes.ml;

import fire.context.JobContext;

import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;

/**
 * Evaluates predictions of a classifier by one metric (f1, accuracy, ...). It hands the evaluator
 * to a next cross-validator or train-validation split; otherwise it evaluates its DataFrame and
 * sends the metric.
 */
public class NodeMulticlassClassificationEvaluator extends NodeEvaluator {
    private static final long serialVersionUID = 1L;

    public String labelCol = "label";
    public String predictionCol = "prediction";
    public String metricName = "f1";

    public NodeMulticlassClassificationEvaluator() {
    }

    public NodeMulticlassClassificationEvaluator(int id, String name) {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator()
                .setLabelCol(labelCol).setPredictionCol(predictionCol).setMetricName(metricName);
        if (!passEvaluatorToNextNodes(jobContext, evaluator)) {
            jobContext.workflowctx().out(this, metricName + " : " + evaluator.evaluate(dataFrame));
        }
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
}

package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.TrainValidationSplit;
import org.apache.spark.ml.tuning.TrainValidationSplitModel;

/**
 * Tunes the estimator that an estimator or pipeline node hands it, over the param maps it
 * receives, on one split of its data into training and validation parts, with the evaluator of
 * the evaluator node before it. The best model goes to the next nodes.
 */
public class NodeTrainValidationSplit extends Node {
    private static final long serialVersionUID = 1L;

    public double trainRatio = 0.75;

    public transient Estimator estimator;
    public transient Evaluator evaluator;
    public transient ArrayList<ParamMap> paramMaps = new ArrayList<>();

    public NodeTrainValidationSplit() {
    }

    public NodeTrainValidationSplit(int id, String name) {
        super(id, name);
    }

    public void addParamMaps(ParamMap[] arr) {
        paramMaps.addAll(Arrays.asList(arr));
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        TrainValidationSplit trainValidationSplit = new TrainValidationSplit().setEstimator(estimator)
                .setEvaluator(evaluator).setEstimatorParamMaps(paramMaps.toArray(new ParamMap[0]))
                .setTrainRatio(trainRatio);
        TrainValidationSplitModel model = trainValidationSplit.fit(dataFrame);
        jobContext.workflowctx().out(this, "Validation metrics : " + Arrays.toString(model.validationMetrics()));
        passModelToNextNodes(jobContext, model.bestModel());
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
}

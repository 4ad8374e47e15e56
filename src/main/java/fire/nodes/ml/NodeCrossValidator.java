package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.CrossValidator;
import org.apache.spark.ml.tuning.CrossValidatorModel;

/**
 * Tunes the estimator that an estimator or pipeline node hands it, over the param maps it
 * receives, with the evaluator of the evaluator node before it. The best model goes to the next
 * nodes.
 */
public class NodeCrossValidator extends Node {
    private static final long serialVersionUID = 1L;

    public int numFolds = 3;

    public transient Estimator estimator;
    public transient Evaluator evaluator;
    public transient ArrayList<ParamMap> paramMaps = new ArrayList<>();

    public NodeCrossValidator() {
    }

    public NodeCrossValidator(int id, String name) {
        super(id, name);
    }

    public void addParamMaps(ParamMap[] arr) {
        paramMaps.addAll(Arrays.asList(arr));
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        CrossValidator crossValidator = new CrossValidator().setEstimator(estimator).setEvaluator(evaluator)
                .setEstimatorParamMaps(paramMaps.toArray(new ParamMap[0])).setNumFolds(numFolds);
        CrossValidatorModel model = crossValidator.fit(dataFrame);
        jobContext.workflowctx().out(this, "Average metrics : " + Arrays.toString(model.avgMetrics()));
        passModelToNextNodes(jobContext, model.bestModel());
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
}

package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.param.ParamMap;

/**
 * Base of the nodes that build a Spark ML Estimator: they hand it to a pipeline or, through an
 * evaluator, to a cross-validator or train-validation split, or fit it themselves and pass the
 * model on.
 */
public abstract class NodeEstimator extends NodePipelineStage {
    private static final long serialVersionUID = 1L;

    public NodeEstimator() {
    }

    public NodeEstimator(int id, String name) {
        super(id, name);
    }

    /**
     * Forwards the estimator through the first next evaluator, which gives it to a tuning node.
     *
     * @return true if a tuning node took it
     */
    public boolean passEstimatorToNextNodes(JobContext jobContext, Estimator estimator) {
        for (Node nextNode : nextNodes) {
            if (nextNode instanceof NodeEvaluator) {
                return ((NodeEvaluator) nextNode).passEstimatorToNextNodes(jobContext, estimator);
            }
        }
        return false;
    }

    /**
     * Forwards the grid through a first next evaluator, as NodePipeline does; otherwise walks to a
     * pipeline or tuning node.
     */
    @Override
    public boolean passParamMapToNextNodes(JobContext jobContext, ParamMap[] paramMaps) {
        if (!nextNodes.isEmpty() && nextNodes.get(0) instanceof NodeEvaluator) {
            return ((NodeEvaluator) nextNodes.get(0)).passParamMapToNextNodes(jobContext, paramMaps);
        }
        return super.passParamMapToNextNodes(jobContext, paramMaps);
    }
}

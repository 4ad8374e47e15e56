package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.param.ParamMap;

/**
 * The node pipeline can be used to chain multiple Transformers and Estimators together
 * to specify the spark-ml pipeline.
 * <br>
 * A pipeline is specified as a sequence of stages,
 * and each stage is either a Transformer or an Estimator.
 * <br>
 * These stages are run in order, and the input DataFrame is transformed
 * as it passes through each stage. For Transformer stages, the transform()
 * method is called on the DataFrame. For Estimator stages, the fit() method
 * is called to produce a Transformer (which becomes part of the PipelineModel,
 * or fitted Pipeline), and that Transformer’s transform() method is called on the DataFrame.
 * <br>
 * The user can create the spark-ml pipeline using this node. It is used along with
 * NodePipelineStage, NodeCrossValidator and NodeTrainValidationSplit.
 * <br>
 *
 */
public class NodePipeline extends NodeEstimator {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: stages and param maps are filled at run time by upstream stage nodes and are not
     * written with the node.
     */
    public transient ArrayList<PipelineStage> stages = new ArrayList<PipelineStage>();
    public transient ArrayList<ParamMap> paramMaps = new ArrayList<ParamMap>();

    public NodePipeline() {


    }

    public NodePipeline(int id, String name) {

        super(id, name);

    }

    /**
     * Stages keep the order in which upstream nodes add them, and that becomes the pipeline order.
     */
    public void addPipelineStage(PipelineStage pipelineStage) {
        this.stages.add(pipelineStage);
    }

    public void addParamMaps(ParamMap[] arr) {

        if (arr == null || arr.length == 0)
            return;

        for (int i = 0; i < arr.length; i++) {
            this.paramMaps.add(arr[i]);
        }

    }

    /**
     * Passes paramMap to the next evaluator node, if the first next node is one
     **/
    @Override
    public boolean passParamMapToNextNodes(JobContext jobContext, ParamMap[] paramMaps) {
        // Only the first next node is examined, so an evaluator placed second is not found.
        Iterator<Node> iterator = nextNodes.iterator();
        if (!iterator.hasNext())
            return false;
        Node nextNode = iterator.next();

        // look for NodeEvaluator
        if (nextNode instanceof NodeEvaluator) {
            NodeEvaluator evaluator = (NodeEvaluator) nextNode;
            return evaluator.passParamMapToNextNodes(jobContext, paramMaps);
        }
        return false;
    }

    /**
     * Passes the collected paramMaps to the next nodes
     **/
    public boolean passParamMapToNextNodes(JobContext jobContext) {
        // An empty list gives an empty array, which is still offered downstream.
        ParamMap[] paramGrid = new ParamMap[paramMaps.size()];
        for (int i = 0; i < paramMaps.size(); i++) {
            paramGrid[i] = this.paramMaps.get(i);
        }
        return this.passParamMapToNextNodes(jobContext, paramGrid);
    }

    /**
     * Passes estimator to the first next evaluator node
     **/
    @Override
    public boolean passEstimatorToNextNodes(JobContext jobContext, Estimator estimator) {
        // Scans all next nodes but hands off only to the first evaluator. It reports true whatever
        // that evaluator does with the estimator.
        Iterator<Node> iterator = nextNodes.iterator();

        while (iterator.hasNext()) {
            Node nextNode = iterator.next();
            if (nextNode instanceof NodeEvaluator) {
                NodeEvaluator evaluator = (NodeEvaluator) nextNode;
                evaluator.passEstimatorToNextNodes(jobContext, estimator);
                return true;
            }
        }
        return false;
    }

    /**
     * The node pipeline can be used to chain multiple Transformers and Estimators together
     * to specify the spark-ml pipeline.
     * <br>
     */
    @Override
    public void execute(JobContext jobContext) throws Exception {
        Pipeline pipeline = new Pipeline();
        PipelineStage[] stagesArr = new PipelineStage[stages.size()];
        stagesArr = stages.toArray(stagesArr);
        pipeline.setStages(stagesArr);
        // The estimator is offered before the param maps, and both calls always run.
        boolean passedEstimator = passEstimatorToNextNodes(jobContext, pipeline);
        boolean passedParamMap = passParamMapToNextNodes(jobContext);

        if (passedEstimator || passedParamMap) {
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        } else {
            // Without input data nothing is fitted, yet the next nodes are still executed.
            if (dataFrame != null) {
                PipelineModel model = pipeline.fit(dataFrame);
                jobContext.workflowctx().outPipelineModel(this, model);
                passModelToNextNodes(jobContext, model);
                // Data is passed first and execution is triggered separately, so the null case
                // above still reaches executeNextNodes.
                passDataFrameToNextNodes(jobContext, dataFrame);
            }
            executeNextNodes(jobContext, dataFrame);

        }

    }

}

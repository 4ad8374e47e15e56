package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.clustering.KMeansModel;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.linalg.Vectors;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node is used for prediction.
 *
 * {@link NodePredictor}
 **/

public class NodePredict extends NodeTransformer implements Serializable {

    private final static Logger logger = LoggerFactory.getLogger(NodePredict.class);
    private static final long serialVersionUID = 1L;

    public NodePredict() {
    }

    public NodePredict(int id, String name) {
        super(id, name);

    }

    public void setModel(Model model) {
        this.mlmodel = model;
    }

    /**
     * Executes prediction node
     *
     * @param jobContext the job context
     */
    @Override
    public void execute(JobContext jobContext) throws Exception {

        //Check if there is ml model
        if (mlmodel != null) {
            // Without a model nothing is transformed and the next nodes are not executed.
            predictMLModel(jobContext);

        }
    }

    /**
     * Predicts the target value of the machine learning model.
     * calculates evaluation metrics (WSSSE) for k-means model.
     *
     * @param jobContext Job Context
     * @throws Exception
     */
    public void predictMLModel(JobContext jobContext) throws Exception {
        Dataset<Row> pdf = this.mlmodel.transform(dataFrame);

        // The cost is the sum of the squared distances of the points to their cluster centres.
        if (this.mlmodel instanceof KMeansModel) {
            KMeansModel kMeansModel = (KMeansModel) this.mlmodel;
            Vector[] centers = kMeansModel.clusterCenters();
            double cost = pdf.select(kMeansModel.getFeaturesCol(), kMeansModel.getPredictionCol()).toJavaRDD()
                    .mapToDouble(row -> Vectors.sqdist((Vector) row.get(0), centers[row.getInt(1)])).sum();
            logger.info("Within Set Sum of Squared Errors = " + cost);
        }
        passDataFrameToNextNodesAndExecute(jobContext, pdf);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // prediction is added first so that the LDA branch can remove it.
        String modelPrediction = "prediction";
        inputSchema.addColumn(modelPrediction, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC);
        // add prediction field
        ArrayList<Node> parentNodes = workflow.getParentNodes(this);
        // going through the list of parent nodes
        for (int i = 0; i < parentNodes.size(); i++) {
            // find out which parent to see whether it returns a prediction model.
            Node node = parentNodes.get(i);
            // The first matching classifier parent adds both columns and ends the scan.
            if (node instanceof NodeLogisticRegression ||
                    node instanceof NodeDecisionTreeClassifier ||
                    node instanceof NodeRandomForestClassifier ||
                    node instanceof NodeGBTClassifier
                    ) {
                // these classifiers output raw prediction and probability along with the prediction
                String modelRawPrediction = "rawPrediction";
                inputSchema.addColumn(modelRawPrediction, FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC);
                String modelProbability = "probability";
                inputSchema.addColumn(modelProbability, FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC);
                break;
            } else if (node instanceof NodeLDA) {
                // check which classifier is being used. This model outputs topic distribution and
                // does not need "prediction".
                String topicDistribution = "topicDistribution";
                // LDA does not end the scan, so a classifier parent listed later still adds its
                // columns.
                inputSchema.addColumn(topicDistribution, FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC);
                // remove prediction column from output schema
                inputSchema.removeColumn("prediction");
            }
        }
        return inputSchema;
    }

}

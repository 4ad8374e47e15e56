/*
 * Tests estimator nodes by fitting them inside workflows built with the MlWorkflows helpers, then
 * checking both the run's messages and the rows that reach a plain sink Node. fitAndPredict wires
 * the messages dataset, the estimator, a NodePredict and the sink in that order. Afterwards the
 * predict node holds the fitted model in mlmodel and the sink holds the predicted DataFrame.
 * correct counts the sink rows whose prediction equals the label; the tests expect 16, the full
 * messages data, or at least 14.
 */
package fire.nodes.ml;

import static fire.nodes.ml.MlWorkflows.messages;
import static fire.nodes.ml.MlWorkflows.rows;
import static fire.nodes.ml.MlWorkflows.run;
import static fire.nodes.ml.MlWorkflows.words;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.ml.clustering.GaussianMixture;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

public class MlEstimatorsTest {

    /** Runs messages (1) → estimator (2) → predict (3) → sink (4) and returns the sink. */
    static Node fitAndPredict(Workflow wf, NodeEstimator estimator) throws Exception {
        Node sink = new Node(4, "sink");
        NodePredict predict = new NodePredict(3, "predict");
        wf.addLink(messages(1), estimator);
        wf.addLink(estimator, predict);
        wf.addLink(predict, sink);
        return sink;
    }

    /**
     * Exact double comparison works because classifiers predict class indices such as 0.0 and 1.0;
     * the regression test uses a tolerance instead.
     */
    static int correct(Node sink) {
        int correct = 0;
        for (Row row : rows(sink, "label", "prediction")) {
            correct += row.getDouble(0) == row.getDouble(1) ? 1 : 0;
        }
        return correct;
    }

    /**
     * Generic, so the caller gets back its own node type and can go on setting that type's fields.
     */
    static <T extends NodePredictor> T columns(T node) {
        node.labelCol = "label";
        node.featuresCol = "features";
        return node;
    }

    @Test
    public void naiveBayesFitsOnTheSplitsTrainingPartAndPredictScoresItsTestPart() throws Exception {
        Workflow wf = words(new Workflow());
        NodeHashingTF tf = MlTransformersTest.hashingTF(3, "tf");
        NodeSplit split = new NodeSplit(4, "split");
        NodeNaiveBayes bayes = columns(new NodeNaiveBayes(5, "bayes"));
        bayes.featuresCol = "tf";
        NodePredict predict = new NodePredict(6, "predict");
        NodeMulticlassClassificationEvaluator evaluator = new NodeMulticlassClassificationEvaluator(7, "accuracy");
        evaluator.metricName = "accuracy";
        Node sink = new Node(8, "sink");
        wf.addLink(wf.getNode(2), tf);
        wf.addLink(tf, split);
        // The split feeds its training part to bayes and its test part to predict, which scores it
        // with the model from bayes.
        wf.addLink(split, bayes);
        wf.addLink(bayes, predict);    // before the split's edge to predict
        wf.addLink(split, predict);
        wf.addLink(predict, evaluator);
        wf.addLink(evaluator, sink);
        String messages = run(wf);

        // bayes.dataFrame holds the rows the model was fitted on, and their ids form the training
        // set.
        Set<Object> train = new HashSet<>(bayes.dataFrame.select("id").as(Encoders.INT()).collectAsList());
        List<Row> scored = rows(sink, "id", "prediction");
        // Training and scored rows must add up to all 16 rows, and no scored id may appear in
        // training, so every row falls in exactly one part.
        assertTrue(!scored.isEmpty() && train.size() + scored.size() == 16, train + " " + scored);
        for (Row row : scored) {
            assertTrue(!train.contains(row.getInt(0)), row + " was trained on");
        }
        // The evaluator sends its metric as text of the form "accuracy : " followed by the value.
        assertTrue(messages.contains("\"text\" : \"accuracy : "), messages);
    }

    @Test
    public void gaussianMixtureTakesItsOwnDefaultsAsSet() throws Exception {
        Workflow wf = new Workflow();
        NodeGaussianMixture mixture = new NodeGaussianMixture(2, "mixture");
        mixture.featuresCol = "features";
        mixture.k = 2;
        mixture.maxIter = 20;
        mixture.tol = 0.0001;
        mixture.seed = 7L;
        Node sink = fitAndPredict(wf, mixture);
        run(wf);

        // The fitted model's parent is the GaussianMixture the node configured, so its getters
        // show the node passed maxIter and tol on.
        GaussianMixture fitted = (GaussianMixture) wf.getNode(3).mlmodel.parent();
        assertEquals(20, fitted.getMaxIter());
        assertEquals(0.0001, fitted.getTol());
        for (Row row : rows(sink, "prediction", "probability")) {
            // With k = 2 each prediction is the cluster index 0 or 1.
            assertTrue(row.getInt(0) == 0 || row.getInt(0) == 1, row.toString());
        }
    }

    @Test
    public void multilayerPerceptronSendsItsModel() throws Exception {
        Workflow wf = new Workflow();
        NodeMultilayerPerceptron perceptron = new NodeMultilayerPerceptron(2, "perceptron");
        // Three inputs match the three features, then one hidden layer of 4 and 2 output classes;
        // the message reports exactly these counts.
        perceptron.layers = "3,4,2";
        Node sink = fitAndPredict(wf, perceptron);
        String messages = run(wf);
        assertTrue(messages.contains("numLayers=3, numClasses=2, numFeatures=3, weights : "), messages);
        // At least 14 of the 16 rows, as the perceptron need not fit every row.
        assertTrue(correct(sink) >= 14, rows(sink, "label", "prediction").toString());
    }

    @Test
    public void gbtClassifierPredictsWithProbabilities() throws Exception {
        Workflow wf = new Workflow();
        NodeGBTClassifier gbt = columns(new NodeGBTClassifier(2, "gbt"));
        gbt.maxDepth = 2;
        gbt.maxBins = 32;
        gbt.maxIter = 5;
        gbt.stepSize = 0.1;
        gbt.subsamplingRate = 1.0;
        gbt.checkpointInterval = 10;
        gbt.maxMemoryInMB = 256;
        Node sink = fitAndPredict(wf, gbt);
        run(wf);
        assertEquals(16, correct(sink));
        // getOutputSchema for node 3 is what predict declares, and it must list all three columns
        // the classifier adds.
        assertTrue(Arrays.asList(wf.getOutputSchema(wf, 3).colNames).containsAll(Arrays.asList("prediction", "rawPrediction", "probability")));
        // The probability vector has one entry per class, so 2 here.
        assertEquals(2, rows(sink, "probability").get(0).<org.apache.spark.ml.linalg.Vector>getAs(0).size());
    }

    @Test
    public void gbtRegressionSendsItsFeatureImportances() throws Exception {
        Workflow wf = new Workflow();
        NodeGBTRegression gbt = columns(new NodeGBTRegression(2, "gbt"));
        gbt.maxDepth = 2;
        gbt.maxBins = 32;
        gbt.maxIter = 5;
        gbt.stepSize = 0.1;
        gbt.subsamplingRate = 1.0;
        gbt.checkpointInterval = 10;
        gbt.maxMemoryInMB = 256;
        // minInstancesPerNode, lossType and impurity left unset take Spark's defaults
        Node sink = fitAndPredict(wf, gbt);
        String messages = run(wf);
        // numTrees=5 follows from maxIter 5, one tree per boosting round.
        assertTrue(messages.contains("numTrees=5, numFeatures=3, feature importances : 0 : "), messages);
        for (Row row : rows(sink, "label", "prediction")) {
            // Each prediction must be within 0.5 of its label.
            assertEquals(row.getDouble(0), row.getDouble(1), 0.5);
        }
    }
}

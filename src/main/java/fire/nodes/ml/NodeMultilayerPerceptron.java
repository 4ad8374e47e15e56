package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.ml.classification.MultilayerPerceptronClassificationModel;
import org.apache.spark.ml.classification.MultilayerPerceptronClassifier;

/**
 * In NodeMultilayerPerceptron create Multilayer perceptron classifier.
 **/

public class NodeMultilayerPerceptron extends NodeEstimator implements Serializable {

    private static final long serialVersionUID = 1L;
    /**Comma separated sizes of each layer.**/
    public String layers;
    /** Maximum number of iterations**/
    public int maxIter = 100;
    /** The number of examples in each block, which trades-off the accuracy and speed. Default is 128.**/
    public int blockSize = 128;
    /**random seed**/
    public long seed = 1234;

    public NodeMultilayerPerceptron() {
    }

    public NodeMultilayerPerceptron(int id, String name) {
        super(id, name);
    }


    @Override
    public void execute(JobContext jobContext) throws Exception {

        // create MultilayerPerceptronClassifier
        MultilayerPerceptronClassifier neuralNets = new MultilayerPerceptronClassifier();
        // Entries are parsed as plain integers, so a space inside an entry such as "4, 3" makes
        // parseInt throw.
        String[] temp = layers.split(",");
        int size = temp.length;
        // This is the fallback when fewer than two sizes are given: "5" alone yields layers 2, 2,
        // 5. The first size must match the feature vector length and the last the number of
        // classes.
        int[] unitsInLayersTemp = {2, 2, 5};

        if (size >= 2) {
            unitsInLayersTemp = new int[size];
            for (int i = 0; i < temp.length; i++) {
                unitsInLayersTemp[i] = Integer.parseInt(temp[i]);
            }
        }
        // set layers from input
        neuralNets.setLayers(unitsInLayersTemp);
        //set maxIter
        neuralNets.setMaxIter(maxIter);
        //set blocksize
        neuralNets.setBlockSize(blockSize);
        //set seed
        neuralNets.setSeed(seed);


        // Each hand-off is a separate statement, so all three are attempted even after one
        // succeeds. If any of them accepts the classifier, it is not fitted here.
        boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, neuralNets);
        boolean passedEstimator = passEstimatorToNextNodes(jobContext, neuralNets);
        boolean passedParamMap = passParamMapToNextNodes(jobContext, neuralNets);
        if (passedToPipeline || passedEstimator || passedParamMap) {
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        } else {
            // fit model
            MultilayerPerceptronClassificationModel neuralNetsModel = neuralNets.fit(dataFrame);
            // Registers the fitted model with the workflow context before it goes to the next
            // nodes.
            jobContext.workflowctx().outNeuralNetsModel(this, neuralNetsModel);
            passModelToNextNodes(jobContext, neuralNetsModel);
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        }
    }
}

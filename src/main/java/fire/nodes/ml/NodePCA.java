package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.PCA;
import org.apache.spark.ml.feature.PCAModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * PCA trains a model to project vectors to a low-dimensional
 * space using PCA. This class maps vector column to a projected
 * vector column and create k eigen-vectors.
 * <br>
 */

public class NodePCA extends NodeEstimator implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Name of input column
     **/
    public String inputCol;
    /**
     * Name of output column
     **/
    public String outputCol;

    /**
     * Number of principal components for output
     **/
    public int k;


    public NodePCA() {
    }

    /**
     * Constructor setting the name and id of the node
     **/
    public NodePCA(int id, String name) {
        super(id, name);
    }

    /**
     * Always fits and transforms here on the same dataFrame; this node never hands its stage to a
     * pipeline. k must not exceed the length of the input vectors.
     */
    @Override
    public void execute(JobContext jobContext) throws Exception {
        PCA pca = new PCA();
        pca.setInputCol(inputCol);
        pca.setOutputCol(outputCol);
        pca.setK(k);
        /**
         * Fit the model
         **/
        PCAModel pcaModel = pca.fit(dataFrame);
        // The projected column holds k values per row.
        Dataset<Row> result = pcaModel.transform(dataFrame);

        passDataFrameToNextNodesAndExecute(jobContext, result);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
        return inputSchema;
    }
}

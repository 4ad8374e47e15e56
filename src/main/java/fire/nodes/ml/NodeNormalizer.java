/*
 * Applies Spark's Normalizer, which scales each vector in inputCol to unit p-norm and writes it to
 * outputCol. Like the other transformer nodes, it offers the stage to a downstream pipeline or
 * param-map consumer; only if neither accepts is the transform run here. getOutputSchema records
 * outputCol as a vector column.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.Normalizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * NodeNormalizer transforms dataset of vectors to normalized vectors.
 */
public class NodeNormalizer extends NodeTransformer implements Serializable {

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
     * p-norm used for Normalization (defult = 2)
     **/
    public double p = 2.0;


    public NodeNormalizer() {
    }

    public NodeNormalizer(int id, String name) {
        super(id, name);

    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        Normalizer normalizer = new Normalizer();
        normalizer.setInputCol(inputCol);
        normalizer.setOutputCol(outputCol);

        // 2.0 is Spark's default. For example, p = 2 maps [3, 4] to [0.6, 0.8], while p = 1 maps
        // [3, -1] to [0.75, -0.25].
        if (p != 2.0) {
            normalizer.setP(p);
        }
        boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, normalizer);
        boolean passedParamMap = passParamMapToNextNodes(jobContext, normalizer);

        if (passedToPipeline || passedParamMap) {
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        } else {
            Dataset<Row> outDf = normalizer.transform(dataFrame);
            passDataFrameToNextNodesAndExecute(jobContext, outDf);
        }
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // The given schema object is changed in place and returned.
        inputSchema.addColumn(this.outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
        return inputSchema;
    }
}

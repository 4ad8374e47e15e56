package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.PolynomialExpansion;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Polynominal expansion is implemented in Spark.
 * It is the process of expanding your features into a polynomial space,
 * which is formulated by an n-degree combination of original dimensions.
 * It can help to solve linear inseparable problem.
 * <br>
 */

public class NodePolynominalExpansion extends NodeTransformer implements Serializable {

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
     * The polynomial degree to expand, which should be >= 1.
     * A value of 1 means no expansion. Default: 2
     **/
    public int degree = 2;


    public NodePolynominalExpansion() {
    }

    public NodePolynominalExpansion(int id, String name) {
        super(id, name);
    }


    @Override
    public void execute(JobContext jobContext) throws Exception {
        // Always transforms here; this node never hands its stage to a pipeline.
        PolynomialExpansion npe = new PolynomialExpansion();
        npe.setInputCol(inputCol);
        npe.setOutputCol(outputCol);

        // 2 is also the Spark default. With degree 2 the vector (2, 1) expands to (2, 4, 1, 2, 1),
        // that is x, x squared, y, xy, y squared. Degree 1 keeps the input as is.
        if (degree != 2) {
            npe.setDegree(degree);
        }
        /**
         * Transform the value
         **/
        Dataset<Row> outdf = npe.transform(dataFrame);
        passDataFrameToNextNodesAndExecute(jobContext, outdf);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        inputSchema.addColumn(this.outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
        return inputSchema;
    }
}

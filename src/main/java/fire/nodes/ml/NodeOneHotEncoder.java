package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.OneHotEncoder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-hot encoding is implemented in Spark.
 * It is a technique of transforming categorical features into binary vectors.
 * The input columns need to be indexed using StringIndexer.
 * <br>
 * Columns whose output column name is empty are skipped.
 * <br>
 */
public class NodeOneHotEncoder extends NodeTransformer implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(NodeOneHotEncoder.class);

    private static final long serialVersionUID = 1L;

    public String[] inputCols;
    public String[] outputCols;

    /**
     * Default constructor which is used for deserialization
     **/
    public NodeOneHotEncoder() {
    }

    /**
     * Constructor setting the id, name and the space separated input and output columns of the node
     **/
    public NodeOneHotEncoder(int id, String name, String inputColumns, String outputColumns) {
        super(id, name);
        // Both lists are split on single spaces after trimming, so position i of each list pairs
        // an input with its output.
        this.inputCols = inputColumns.trim().split(" ");
        this.outputCols = outputColumns.trim().split(" ");
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        // On a count mismatch nothing is encoded and the next nodes are not executed.
        if (this.inputCols.length != this.outputCols.length) {
            logger.error("number of input column should be equal to number of output column");
            return;
        }

        for (int i = 0; i < this.inputCols.length; i++) {
            // A blank output name skips that input column.
            if (this.outputCols[i].trim().length() == 0) {
                logger.info("Skipping column : " + this.inputCols[i]);
            } else {
                logger.info("Encoding column : " + this.inputCols[i]);
                /**
                 * Create an instance of OneHotEncoder
                 **/
                OneHotEncoder encoder = new OneHotEncoder();
                encoder.setInputCol(this.inputCols[i]);
                encoder.setOutputCol(this.outputCols[i]);

                Dataset<Row> encoded = encoder.fit(dataFrame).transform(dataFrame);
                // Encoders run in order on the updated dataFrame field, so each later one sees the
                // columns added before it.
                dataFrame = encoded;
            }
        }
        logger.info("Finished NodeOneHotEncoder");
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        for(int i = 0;i < this.outputCols.length; i++){
            // Uses the same blank-name rule as execute, so skipped columns are not added to the
            // schema.
            if(this.outputCols[i].trim().length() > 0)
                inputSchema.addColumn(this.outputCols[i], FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
        }
        return inputSchema;
    }

}

package fire.nodes.ml;

import fire.context.JobContext;
import fire.schemautil.DataFrameConvertColumnToArray;

import java.io.Serializable;

import org.apache.spark.ml.feature.NGram;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/*
 * In nodeNGramTransformer  NGram transformation is performed inside the execute method. wherein Each sequence of N words form an array. 
 */

/**
 * Class to perform NGram transformation
 */
public class NodeNGramTransformer  extends NodeTransformer implements Serializable {

    private static final long serialVersionUID = 1L;
    /**By default input column will be initialized to text**/
    public String inputCol = "text";
    /**By default inputColStringArrCol will be initialized to textarr**/
    public String inputColStringArrCol = "textarr";
    /**By default output column will be initialized to result**/
    public String outputCol = "result";
    /**Number of words in a phrase.Default is 3**/
    public Integer numberOfGrams = 3;

    public NodeNGramTransformer(int id, String name) {
        super(id, name);
    }

    public NodeNGramTransformer() {
        super();
    }

    /**
     * The NGram stage reads the array column, not inputCol. With numberOfGrams 3, the words a b c
     * d give "a b c" and "b c d". A row with fewer than 3 words gives an empty array.
     */
    @Override
    public void execute(JobContext jobContext) throws Exception {
        /**
         * Code to create NGram object
         */
        NGram ngramTransformer = new NGram().setInputCol(inputColStringArrCol)
                .setOutputCol(outputCol)
                .setN(numberOfGrams);
        /**
         * Passing Pipeline and Paramap to next Nodes
         */
        boolean passedToPipeline     = passPipelineStageToNextNodes(jobContext, ngramTransformer);
        // In both branches the text column is converted to the array column that the stage reads;
        // only when neither hand-off is accepted is it transformed here.
        boolean passedParamMap       = passParamMapToNextNodes(jobContext,      ngramTransformer);
        /**
         * Converts the inputcolumn (String type) to inputColstringArrCol (string Array type) column
         */
        Dataset<Row> results = DataFrameConvertColumnToArray.call(jobContext.session(), dataFrame,inputCol ,inputColStringArrCol);
        /**
         * if either was passed to a next node, the dataframe with the array column is passed on and the next nodes are executed.
         */
        if (passedToPipeline || passedParamMap)
            passDataFrameToNextNodesAndExecute(jobContext, results);
        else {
            /**
             * Generating N-gram
             */
            Dataset<Row> ngramDataFrame = ngramTransformer.transform(results);
            /**
             * Passing DataFrame to next Node and executing the node.
             */
            passDataFrameToNextNodesAndExecute(jobContext, ngramDataFrame);
        }


    }

}

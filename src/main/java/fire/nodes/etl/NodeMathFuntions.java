/*
 * Appends one column, outputCol, computed from inputCol by the chosen mathFunction while keeping
 * every existing column, and hands the new frame to the next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 *
 * @category ETL
 */
public class NodeMathFuntions extends  NodeETL implements Serializable {
    private static final long serialVersionUID = 1L;
    public String inputCol;
    public MathFunction mathFunction;
    public String outputCol;
    // scale is only needed for round and power functions
    public int scale;

    public NodeMathFuntions() {}
    public NodeMathFuntions(int id, String name) {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        Dataset<Row> df = dataFrame;
        Dataset<Row> temp = null;
        // Each case selects * plus the aliased result, so outputCol becomes the last column; a
        // null mathFunction makes this switch throw a NullPointerException.
        switch (mathFunction) {
            case log:
                temp = df.select(
                        new Column[] { functions.col("*"), functions.log(inputCol).alias(outputCol)
                        });
                break;
            case sqrt:
                temp = df.select(
                        new Column[] { functions.col("*"), functions.sqrt(inputCol).alias(outputCol)
                        });
                break;
            case pow: 
                // scale serves as the exponent, so scale 3 gives inputCol cubed.
                double pwr = scale*1.0;
                temp = df.select(
                        new Column[] { functions.col("*"), functions.pow(inputCol, pwr).alias(outputCol) 
                        });
                break;
            case exp:
                temp = df.select(
                        new Column[] { functions.col("*"), functions.exp(inputCol).alias(outputCol)
                        });
                break;
            case round:
                // round resolves the column through df.col, so a missing inputCol fails here;
                // scale is the count of decimal places, so 2 rounds 2.718 to 2.72.
                Column column = df.col(inputCol);
                temp = df.select(
                           new Column[] { functions.col("*"), functions.round(column, scale).alias(outputCol) 
                           });
                break;
            default:
        		throw new Exception("Specify the math function");

        }
        
        passDataFrameToNextNodesAndExecute(jobContext, temp);
    }
   
}

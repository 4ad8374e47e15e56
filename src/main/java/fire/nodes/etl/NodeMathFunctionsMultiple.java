/*
 * Applies one math function per selected numeric column, with inputCols, functions_2,
 * replaceExistingCols and scales matched by index. execute runs validate first, then for each
 * column appends a new column named from the input name and the function. If replace is set, it
 * drops the original and renames the new column to the original name. getOutputSchema walks the
 * same columns but adds a schema entry only for columns that are not replaced.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.NumericType;
import org.apache.spark.sql.types.StructField;

/**
 *
 * @category ETL
 */
public class NodeMathFunctionsMultiple   extends  NodeETL implements Serializable {
    private static final long serialVersionUID = 1L;
    public String[] inputCols;
    public String[] functions_2;
    public String[] replaceExistingCols;
    // scale is only needed for round and power functions
    public int[] scales;

    public NodeMathFunctionsMultiple() {}
    public NodeMathFunctionsMultiple(int id, String name) {
        super(id, name);
    }

    /**
     * Passes only when the frame is non-null and holds at least one row; rdd().isEmpty() runs a
     * Spark job to check, and every other case ends in the final throw.
     */
    public void validate() throws Exception {
        if(null != dataFrame && (null==dataFrame || !dataFrame.rdd().isEmpty())) {
            // isAnyBlank rejects an array containing any null, empty or whitespace-only entry.
            if (StringUtils.isAnyBlank(inputCols)) {
                throw new Exception("COLUMNS cannot be empty or null");
            }
            if (StringUtils.isAnyBlank(functions_2)) {
                throw new Exception("Function cannot be empty or null");
            }
            if (StringUtils.isAnyBlank(replaceExistingCols)) {
                throw new Exception("'Replace Existing Cols' should be either TRUE or FALSE, it can not be left blank");
            }
            List<String> listOfNumericFields = new ArrayList<String>();
            List<String> inputColList = Arrays.asList(inputCols);
            for(StructField sf : dataFrame.schema().fields()) {
                if(sf.dataType() instanceof NumericType) {
                    listOfNumericFields.add(sf.name());
                }
            }
            // Names match case-sensitively, so a name absent from the frame also fails here; with
            // fields price (double) and name (string), inputCols [price, name] throws.
            boolean containsAll = listOfNumericFields.containsAll(inputColList);
            if(!containsAll){
                throw new Exception(" Input column should be of numeric type ");
            }
            return;
        }
        throw new Exception("input dataframe cannot be null or empty");
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	//validate the user inputs
    	validate();

    	//create the math df
        Dataset<Row> df = dataFrame;
        // Each pass works on the frame produced by the previous one, and valueOf on the
        // lower-cased function name throws IllegalArgumentException before the switch when no
        // constant matches.
        for (int i=0; i <inputCols.length; i++) {
        	//get the math function
        	MathFunction mathFunction = MathFunction.valueOf(functions_2[i].toLowerCase());

            //check if user wants to drop the original column
        	boolean replace = false;
            // Only a trimmed, case-insensitive "true" replaces; null, blank or any other text
            // keeps the original column.
            if (replaceExistingCols[i] != null && replaceExistingCols[i].trim().equalsIgnoreCase("true"))
            	replace = true;

            //Apply the function
            switch (mathFunction) {
                case log:
                    df = df.withColumn(inputCols[i] + "_" + mathFunction.getName(), functions.log(df.col(inputCols[i])));
                    // Replacing moves the column to the end, because withColumn appends the result
                    // and drop removes the original; for columns [a, b] with a replaced, the
                    // output order is [b, a].
                    if (replace) {
                    	df = df.drop(inputCols[i]);
                    	df = df.withColumnRenamed(inputCols[i] + "_" + mathFunction.getName(), inputCols[i]);
                    }
                    break;
                case sqrt:
                    df = df.withColumn(inputCols[i] + "_" + mathFunction.getName(), functions.sqrt(df.col(inputCols[i])));
                    if (replace) {
                    	df = df.drop(inputCols[i]);
                    	df = df.withColumnRenamed(inputCols[i] + "_" + mathFunction.getName(), inputCols[i]);
                    }
                    break;
                case pow: 
                    // scales[i] is the exponent here, so 2 squares each value.
                    double pwr = scales[i]*1.0;
                    df = df.withColumn(inputCols[i] + "_" + mathFunction.getName(), functions.pow(df.col(inputCols[i]), pwr));
                    if (replace) {
                    	df = df.drop(inputCols[i]);
                    	df = df.withColumnRenamed(inputCols[i] + "_" + mathFunction.getName(), inputCols[i]);
                    }
                    break;
                case exp:
                	df = df.withColumn(inputCols[i] + "_" + mathFunction.getName(), functions.exp(df.col(inputCols[i])));
                    if (replace) {
                    	df = df.drop(inputCols[i]);
                    	df = df.withColumnRenamed(inputCols[i] + "_" + mathFunction.getName(), inputCols[i]);
                    } 
                    break;
                case round:
                	// scales[i] is the count of decimal places here, so 2 turns 3.14159 into 3.14.
                	df = df.withColumn(inputCols[i] + "_" + mathFunction.getName(),  functions.round(df.col(inputCols[i]), scales[i]));
                    if (replace) {
                    	df = df.drop(inputCols[i]);
                    	df = df.withColumnRenamed(inputCols[i] + "_" + mathFunction.getName(), inputCols[i]);
                    }
                    break;
                default:
                	throw new Exception("Specify the math function");
            }
        }
        passDataFrameToNextNodesAndExecute(jobContext, df);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        //apply the input schema
        for (int i=0; i <inputCols.length; i++) {
        	boolean replace = false;
            if (replaceExistingCols[i] != null && replaceExistingCols[i].trim().equalsIgnoreCase("true"))
            	replace = true;
			// round keeps the column's type, the other functions give doubles
			MathFunction mathFunction = MathFunction.valueOf(functions_2[i].toLowerCase());
			// getColIdx finds the input column's position so that round can report the column's
			// current type.
			FireSchema.Type type = mathFunction == MathFunction.round ? inputSchema.getColTypes()[inputSchema.getColIdx(inputCols[i])] : FireSchema.Type.DOUBLE;
			// A replaced column adds no entry, and the schema object is changed in place and
			// returned.
			if (!replace)
				inputSchema.addColumn(inputCols[i] + "_" + mathFunction.getName(), type, FireSchema.MLType.TEXT);
        }
		return inputSchema;
    }
}

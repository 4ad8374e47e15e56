/*
 * Applies one StringFunction (trim, upper, lower, left trim, right trim or whitespace removal) to
 * every column in inputCols and passes the resulting dataset to the next nodes. Each input column
 * gets a new column named after it plus "_" and the function. When replaceExistingCols is true,
 * the originals are dropped and the new columns take their names. getOutputSchema mirrors this by
 * adding one STRING text column per input only when the originals are kept.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeStringFunctions extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;

	public String[] inputCols;
	public StringFunction stringFunction;
	/**
	 * Defaults to true, so unless it is set otherwise the transformed values overwrite the input
	 * columns under their own names.
	 */
	public boolean replaceExistingCols = true;

	public NodeStringFunctions(){


	}

	public NodeStringFunctions(int i, String nm){
		super(i,nm);
	}


	public NodeStringFunctions(int i, String nm, String[] inputCols, StringFunction stringFunction){
		super(i,nm);
		this.inputCols = inputCols;
		this.stringFunction = stringFunction;
	}

	public NodeStringFunctions(int i, String nm, String[] inputCols, StringFunction stringFunction, boolean replaceExistingCols){
		super(i,nm);
		this.inputCols = inputCols;
		this.stringFunction = stringFunction;
		this.replaceExistingCols = replaceExistingCols;
	}

	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = dataFrame; 

		// A null stringFunction makes this switch throw a NullPointerException before any column
		// is touched.
		switch (stringFunction) {
		case trim:

			for (int i = 0; i < inputCols.length; i++) {
				// The expression reads from dataFrame, the node's input, while the new column is
				// added to df. For column "name" the added column is "name_" followed by the
				// function's string form.
				df = df.withColumn(inputCols[i] +"_"+stringFunction, functions.trim(dataFrame.col(inputCols[i])));
			}

			// drop the old columns and rename the new ones
			if (replaceExistingCols){
				// The originals must be dropped first so that the renames below do not collide
				// with existing names; drop removes the whole array in one call.
				df = df.drop(inputCols);
				for (int i = 0; i < inputCols.length; i++) {
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction, inputCols[i]);
				}

			}
			break;

		case upper:

			for (int i = 0; i < inputCols.length; i++) {
				df = df.withColumn(inputCols[i] +"_"+stringFunction, functions.upper(dataFrame.col(inputCols[i])));
			}

			// drop the old columns and rename the new ones
			if (replaceExistingCols){
				df = df.drop(inputCols);
				for (int i = 0; i < inputCols.length; i++) {
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction, inputCols[i]);
				}

			}
			break;

		case lower:

			for (int i = 0; i < inputCols.length; i++) {
				df = df.withColumn(inputCols[i] +"_"+stringFunction, functions.lower(dataFrame.col(inputCols[i])));
			}

			// drop the old columns and rename the new ones
			if (replaceExistingCols){
				df = df.drop(inputCols);
				for (int i = 0; i < inputCols.length; i++) {
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction, inputCols[i]);
				}

			}
			break;

		case lefttrim:

			for (int i = 0; i < inputCols.length; i++) {
				df = df.withColumn(inputCols[i] +"_"+stringFunction, functions.ltrim(dataFrame.col(inputCols[i])));
			}

			// drop the old columns and rename the new ones
			if (replaceExistingCols){
				df = df.drop(inputCols);
				for (int i = 0; i < inputCols.length; i++) {
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction, inputCols[i]);
				}

			}
			break;

		case righttrim:

			for (int i = 0; i < inputCols.length; i++) {
				df = df.withColumn(inputCols[i] +"_"+stringFunction, functions.rtrim(dataFrame.col(inputCols[i])));
			}

			// drop the old columns and rename the new ones
			if (replaceExistingCols){
				df = df.drop(inputCols);
				for (int i = 0; i < inputCols.length; i++) {
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction, inputCols[i]);
				}

			}
			break;

		case removewhitespace:

			for (int i = 0; i < inputCols.length; i++) {
				// The character class matches any whitespace character, so every run of spaces,
				// tabs or line breaks is removed: "a b\t c" becomes "abc".
				df = df.withColumn(inputCols[i] +"_"+stringFunction, functions.regexp_replace(dataFrame.col(inputCols[i]),"[\\s\\s]+","") );
			}

			// drop the old columns and rename the new ones
			if (replaceExistingCols){
				df = df.drop(inputCols);
				for (int i = 0; i < inputCols.length; i++) {
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction, inputCols[i]);
				}

			}
			break;

		default:
			// Reached for any StringFunction constant that is not handled by the cases above.
			throw new Exception("Specify the math function");
		}

		// pass the new dataframe on to the next nodes
		passDataFrameToNextNodesAndExecute(jobContext, df); 
	}

	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema){
		// inputSchema is changed in place and returned. When replaceExistingCols is true nothing
		// is added, because the replaced columns keep their names.
		for ( int i = 0 ; i < inputCols.length; i++){
			if (!replaceExistingCols){
				inputSchema.addColumn(inputCols[i] +"_"+stringFunction, FireSchema.Type.STRING, FireSchema.MLType.TEXT); // add new output text column
			}
		}
		return inputSchema;
	}

}

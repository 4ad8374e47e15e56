/*
 * Applies a possibly different string function to each listed column, driven by three parallel
 * arrays indexed together: inputCols names the column, functions_2 the function, and
 * replaceExistingCols whether the result overwrites the column. Columns are handled in array
 * order. Each adds a column suffixed with "_" and the function name, optionally drops the original
 * and renames the new column into its place. The final dataset is passed to the next nodes, and
 * getOutputSchema applies the same per-index replace rule when adding the new text columns.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeStringFunctionsMultiple extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;

	public String[] inputCols;
	/**
	 * Must hold at least as many entries as inputCols; each entry is matched case-insensitively
	 * against the StringFunction constant names.
	 */
	public String[] functions_2;
	/**
	 * May be null, meaning no column is replaced. If set, it must be at least as long as
	 * inputCols, and only an entry that trims to exactly "true" (case-sensitive) counts as
	 * replace.
	 */
	public String[] replaceExistingCols;

	public NodeStringFunctionsMultiple(){


	}

	public NodeStringFunctionsMultiple(int i, String nm){
		super(i,nm);
	}


	public NodeStringFunctionsMultiple(int i, String nm, String[] inputCols, String[ ] stringFunction){
		super(i,nm);
		this.inputCols = inputCols;
		this.functions_2 = stringFunction;
	}

	public NodeStringFunctionsMultiple(int i, String nm, String[] inputCols, String[ ] stringFunction, String[] replaceExistingCols){
		super(i,nm);
		this.inputCols = inputCols;
		this.functions_2 = stringFunction;
		this.replaceExistingCols = replaceExistingCols;
	}

	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = dataFrame; 

		for ( int i = 0 ; i < inputCols.length ; i++){

			// Lowercasing lets "UPPER" or "Trim" select upper or trim; a name matching no constant
			// makes Enum.valueOf throw IllegalArgumentException.
			StringFunction stringFunction = StringFunction.valueOf(functions_2[i].toLowerCase());
			boolean replace = false;
			if (replaceExistingCols != null && replaceExistingCols[i] != null && replaceExistingCols[i].trim().equals("true")){
				replace = true;
			}

			switch (stringFunction) {
			case trim:


				// The source column comes from dataFrame, the node's input, not from df, so each
				// step reads the input column rather than the results of earlier iterations.
				df = df.withColumn(inputCols[i] +"_"+stringFunction.getName(), functions.trim(dataFrame.col(inputCols[i])));

				// drop the old column and rename the new one
				if (replace){
					// Dropping before renaming leaves only one column under the original name.
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction.getName(), inputCols[i]);
				}
				break;

			case upper:


				df = df.withColumn(inputCols[i] +"_"+stringFunction.getName(), functions.upper(dataFrame.col(inputCols[i])));

				// drop the old column and rename the new one
				if (replace){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction.getName(), inputCols[i]);
				}

				break;

			case lower:

				df = df.withColumn(inputCols[i] +"_"+stringFunction.getName(), functions.lower(dataFrame.col(inputCols[i])));

				// drop the old column and rename the new one
				if (replace){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction.getName(), inputCols[i]);
				}

				break; 

			case lefttrim:

				df = df.withColumn(inputCols[i] +"_"+stringFunction.getName(), functions.ltrim(dataFrame.col(inputCols[i])));

				// drop the old column and rename the new one
				if (replace){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction.getName(), inputCols[i]);
				}

				break;

			case righttrim:

				df = df.withColumn(inputCols[i] +"_"+stringFunction.getName(), functions.rtrim(dataFrame.col(inputCols[i])));

				// drop the old column and rename the new one
				if (replace){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction.getName(), inputCols[i]);
				}

				break;

			case removewhitespace:

				df = df.withColumn(inputCols[i] +"_"+stringFunction.getName(),  functions.regexp_replace(dataFrame.col(inputCols[i]),"[\\s\\s]+","") );

				// drop the old column and rename the new one
				if (replace){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] +"_"+stringFunction.getName(), inputCols[i]);
				}

				break;

			default:
				throw new Exception("Specify the math function");
			}

		} // end of for loop 

		// pass the new dataframe on to the next nodes
		passDataFrameToNextNodesAndExecute(jobContext,  df); 

	}


	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema){
		for ( int i = 0 ; i < inputCols.length; i++){
			boolean replace = false;
			if (replaceExistingCols != null && replaceExistingCols[i] != null && replaceExistingCols[i].trim().equals("true")){
				replace = true;
			}
			if (!replace){
				// The suffix of the new schema column is the functions_2 entry exactly as written.
				inputSchema.addColumn(inputCols[i] +"_"+functions_2[i], FireSchema.Type.STRING, FireSchema.MLType.TEXT); // add new output text column
			}
		}
		return inputSchema; 
	}
}

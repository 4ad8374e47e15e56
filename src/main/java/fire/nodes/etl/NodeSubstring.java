/*
 * Extracts a character range of inputCol into a new outputCol appended after all existing columns,
 * then passes the dataset to the next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeSubstring extends NodeETL implements Serializable {

	public String inputCol;
	public int startIdx;
	public int endIdx;
	public String outputCol;

	public NodeSubstring(){


	}

	public NodeSubstring(int i, String nm){
		super(i,nm);
	}


	/**
	 * Passing a null Integer for either index throws a NullPointerException when it is unboxed
	 * into the int fields.
	 */
	public NodeSubstring(int i, String nm, String inputCol, String outputCol, Integer startIdx, Integer endIdx){
		super(i,nm);
		this.inputCol = inputCol;
		this.outputCol = outputCol;
		this.startIdx = startIdx;
		this.endIdx = endIdx;
	}

	/**
	 * With startIdx 2 and endIdx 4, Spark receives position 3 and length 3, so "abcdef" yields
	 * "cde".
	 */
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = dataFrame; 
		Dataset<Row> out = null;

		// startIdx and endIdx are 0-based and inclusive; spark's substring is 1-based and takes a length
		out = df.select(functions.col("*"),functions.substring(dataFrame.col(inputCol), startIdx +1 ,  endIdx -startIdx + 1  ).alias(outputCol));

		passDataFrameToNextNodesAndExecute(jobContext, out); 
	}

}

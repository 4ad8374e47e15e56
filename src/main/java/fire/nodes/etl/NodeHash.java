/*
 * Appends outputCol holding a hex digest of the chosen input columns joined by sep. The digest is
 * SHA-2 with bitLength bits when hashingAlgorithm is SHA2, and MD5 for MD5 or any other name,
 * matched ignoring case. All input columns are kept, and getOutputSchema adds outputCol as a
 * string.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

import scala.collection.mutable.ListBuffer;

/**
 *
 * @category ETL
 */
public class NodeHash extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String[] inputCols;
	public String hashingAlgorithm;
	public String outputCol;
	public Integer bitLength;
	public String sep = "";
	public NodeHash() {}
	public NodeHash(int id, String name) {
		super(id, name);
	}

	public NodeHash(int id, String name, String columNames, String hashingAlgorithm, String outputCol,
			Integer bitLength) {
		super(id, name);
		// The ends are trimmed, then the names are split on each single space, so "a b" gives [a,
		// b] while two inner spaces in a row yield an empty name.
		this.inputCols = columNames.trim().split(" ");
		this.hashingAlgorithm = hashingAlgorithm;
		this.outputCol = outputCol;
		this.bitLength = bitLength;
	}

	@Override 
	public void execute(JobContext jobContext) throws Exception {
		ListBuffer<Column> list = new ListBuffer<Column>();
		for (String s: inputCols) {
			Column col = new Column(s);
			list.$plus$eq(col);
		}
		
		Dataset<Row> out;
		if (hashingAlgorithm.equalsIgnoreCase("MD5")) {
			// concat_ws joins the values with sep and skips nulls; with sep "" and a = "x", b =
			// "y" the hashed text is "xy", the same text as for a = "xy", b = "".
			out = dataFrame.select(
			        new Column[] {functions.col("*"), functions.md5(functions.concat_ws(sep, list)).as(outputCol) });

		} else if (hashingAlgorithm.equalsIgnoreCase("SHA2")) {
			out =  dataFrame.select(
			        new Column[] {functions.col("*"), functions.sha2(functions.concat_ws(sep, list), bitLength.intValue()).as(outputCol) });	
		} else {
			out = dataFrame.select(
			        new Column[] {functions.col("*"), functions.md5(functions.concat_ws(sep, list)).as(outputCol) });
		}
		
		passDataFrameToNextNodesAndExecute(jobContext, out);
		
	}
	
	

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		inputSchema.addColumn(outputCol, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		return inputSchema;
	}
}

/*
 * Joins the incoming data frames on the shared column joinCol, folding left to right: the first
 * two are joined, then each later input is joined onto that result. getOutputSchema applies the
 * same fold to the input schemas after sorting them by edge, and execute passes the joined frame
 * to the next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 *
 * @category ETL
 */
public class NodeJoinUsingColumn extends NodeJoinAndUnion implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String joinCol = "id";
	
	public NodeJoinUsingColumn(int id, String nm, String jcol) {
		super(id, nm);
		this.joinCol = jcol;
	}
	public NodeJoinUsingColumn() {}

	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Until two inputs have schemas there is nothing to join, so null is returned.
		if (inputSchemas.size() < 2) {
			return null;
		}
		
		//Sort the schemas in the edge order
		sortInputSchemasByEdgeEd();
		
		FireSchema schema0 = inputSchemas.get(0).fireSchema;
		FireSchema schema1 = inputSchemas.get(1).fireSchema;
		FireSchema joinSchema = schema0.join(schema1, joinCol);
		// execute joins every input in turn
		for (int i = 2; i < inputSchemas.size(); i++) {
			joinSchema = joinSchema.join(inputSchemas.get(i).fireSchema, joinCol);
		}
		return joinSchema;
	}
	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> joindf = null;
		// Frames are taken in dataFrames order and only the first six are joined; with fewer than
		// two, joindf stays null and null is passed on.
		if (dataFrames.size() >= 2) {
			Dataset<Row> df1 = dataFrames.get(0).dataFrame;
			Dataset<Row> df2 = dataFrames.get(1).dataFrame;
			joindf = df1.join(df2, joinCol);
		}
		if (dataFrames.size() >= 3) {
			Dataset<Row> df = dataFrames.get(2).dataFrame;
			joindf = joindf.join(df, joinCol);
		}
		if (dataFrames.size() >= 4) {
			Dataset<Row> df = dataFrames.get(3).dataFrame;
			joindf = joindf.join(df, joinCol);
		}

		if (dataFrames.size() >= 5) {
			Dataset<Row> df = dataFrames.get(4).dataFrame;
			joindf = joindf.join(df, joinCol);
		}

		if (dataFrames.size() >= 6) {
			Dataset<Row> df = dataFrames.get(5).dataFrame;
			joindf = joindf.join(df, joinCol);
		}
		
		passDataFrameToNextNodesAndExecute(jobContext, joindf);
	}
	
}

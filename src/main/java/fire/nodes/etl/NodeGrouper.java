/*
 * Groups the input frame by groupingCols and computes aggregates over it, pairing aggregateCols[i]
 * with aggregateOperations[i] by index, then hands the grouped frame to the next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

import scala.collection.mutable.ListBuffer;

public class NodeGrouper extends  NodeETL implements Serializable {
	private static final long serialVersionUID = 1L;
	public String[] groupingCols = new String[]{};
	public String[] aggregateCols = new String[]{};
	public AggregateFunction[] aggregateOperations = new AggregateFunction[]{};

	public NodeGrouper() {}
	public NodeGrouper(int id, String name, String inputcolumns) {
		super(id, name);
	}
	@Override
	public void execute(JobContext jobContext) throws Exception {
		ListBuffer<Column> grpCols = new ListBuffer<Column>();
		for (String col : groupingCols) {
			grpCols.$plus$eq(functions.col(col));
		}
		// one aggregation a column, such as avg(price), named as Spark names it
		Column[] aggCols = new Column[aggregateCols.length];
		for (int i = 0; i < aggregateCols.length; i++) {
			// Backticks let names with spaces or dots be used, and aggregateOperations must be at
			// least as long as aggregateCols; an operation named avg on price builds avg(`price`).
			aggCols[i] = functions.expr(aggregateOperations[i].name() + "(`" + aggregateCols[i] + "`)");
		}
		// agg takes a first column plus a varargs rest, so at least one aggregate column is
		// required, since aggCols[0] is read directly.
		Dataset<Row> out = dataFrame.groupBy(grpCols).agg(aggCols[0], Arrays.copyOfRange(aggCols, 1, aggCols.length));
		passDataFrameToNextNodesAndExecute(jobContext, out);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return inputSchema;
	}
}

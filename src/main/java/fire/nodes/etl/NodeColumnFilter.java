/*
 * Keeps only the columns named in outputCols and passes that projection downstream.
 * getOutputSchema derives the matching schema from the input schema for the same names, so the
 * workflow can see the result's columns without running the node.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.collection.Seq;

/**
 * Node to filter columns from a DataFrame
 */
public class NodeColumnFilter extends NodeETL {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty array rather than null.
	 */
	public String outputCols[] = new String[0];

	public NodeColumnFilter(){
		//no args constructor
	}
	public NodeColumnFilter(int id, String nm){
		super(id, nm);
	}
	public NodeColumnFilter(int id, String nm, String[] outputCols){
		super(id, nm);
		this.outputCols = outputCols;
	}
	
	public NodeColumnFilter(int id, String nm, String cols){
		super(id, nm);
		// Only the ends are trimmed, so two spaces in a row inside the string yield an empty name
		// in the array.
		outputCols = cols.trim().split(" ");
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		Seq<Column> seq = SchemaUtil.getColumnsAsSeq(this.dataFrame, this.outputCols);
		Dataset<Row> selectColumndf = this.dataFrame.select(seq);
		passDataFrameToNextNodesAndExecute(jobContext, selectColumndf);
	}
	
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return inputSchema.getSchemaForColumns(this.outputCols);
	}	

}

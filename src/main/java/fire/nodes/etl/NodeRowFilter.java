/*
 * Keeps only the rows of the incoming DataFrame that satisfy a SQL condition string and passes
 * them on. The columns are unchanged, so the reported output schema is the input schema itself.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Filter rows based on a column condition
 * 
 *
 */

public class NodeRowFilter extends NodeETL {

	private static final long serialVersionUID = 1L;
	public String conditionExpr = "";


	public NodeRowFilter() {
	}

	public NodeRowFilter(int id, String nm) {
		super(id, nm);
	}
	
	public NodeRowFilter(int id, String nm, String conditionExpr) {
		super(id, nm);
		this.conditionExpr = conditionExpr;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Parameter placeholders are resolved before filtering, and the resolved text is stored
		// back into conditionExpr rather than into a local variable.
		conditionExpr = jobContext.replaceParameters(conditionExpr);
		
		Dataset<Row> filteredDF = dataFrame.filter(conditionExpr);
		super.passDataFrameToNextNodesAndExecute(jobContext, filteredDF);
	}

	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return inputSchema;
	}

}

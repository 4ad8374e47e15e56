package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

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
		ListBuffer<String> grpCols = new ListBuffer<String>();
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return inputSchema;
	}
}

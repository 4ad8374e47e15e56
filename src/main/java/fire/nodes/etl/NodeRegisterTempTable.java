/*
 * Registers the incoming DataFrame as a temporary table under the name in tempTable, so later SQL
 * in the same session can query it, then forwards the unchanged DataFrame downstream.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

/**
 * This node will register current data frame as temp table. 
 *
 */

public class NodeRegisterTempTable extends Node implements Serializable{

	private static final long serialVersionUID = 1L;
	public String tempTable;
	
	public NodeRegisterTempTable() {
		
	}
	
	public NodeRegisterTempTable(int id, String nm, String tempTable) {
		super(id, nm);
		this.tempTable = tempTable;
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Registering a name that is already in use replaces the earlier temporary table.
		dataFrame.registerTempTable(tempTable);
		super.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	
}

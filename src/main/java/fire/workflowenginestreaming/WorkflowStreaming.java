/*
 * Starts a streaming workflow by attaching itself to the job context, loading parameters and
 * variables and recomputing node connection data, then running only the starting nodes chosen for
 * executeTillNodeId. The method returns once those nodes have run, and any failure is logged,
 * reported as a failure message and rethrown.
 */
package fire.workflowenginestreaming;

import fire.context.JobContext;
import fire.nodes.ml.NodeALS;
import fire.nodes.streaming.NodeStreaming;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowStreaming extends Workflow implements Serializable
{
	static private final Logger logger = LoggerFactory.getLogger(WorkflowStreaming.class);

	private static final long serialVersionUID = 1L;

	public WorkflowStreaming()
	{
		
	}


	@Override
	public void execute(JobContext jobContext) throws Exception 
	{
		outputSparkContextDetails(jobContext);

		jobContext.workflow = this;
		jobContext.setParametersAndVariables();

		clearNextNodes();
		setNextNodes();
		setNumIncomingConnections();

		ArrayList<Node> startingNodesToExecute = startingNodesToExecute(jobContext.executeTillNodeId); 

		try
		{
			for(Node startingNode: startingNodesToExecute)
			{
				jobContext.workflowctx().outHeader(startingNode, startingNode.getExecutingString());

				// The flag is set before execution, so a node that throws still counts as
				// executed.
				startingNode.nodeExecuted = true;

				if(startingNode instanceof NodeStreaming)
				{
					jobContext.workflowctx().out(startingNode, "Executing streaming node...");
					NodeStreaming nodeStreaming = (NodeStreaming)startingNode;
					// Streaming nodes go through the three-argument execute with both extra
					// arguments null, while other nodes use execute(jobContext).
					nodeStreaming.execute(jobContext, null, null);
				}
				else
				{
					startingNode.execute(jobContext);
				}
			}

			// The NodeALS instance only labels the message and is never executed.
			jobContext.workflowctx().out(new NodeALS(10, "Success"), "Started the Streaming Workflow Successfully...");
		}
		catch(Throwable ex)
		{
			logger.error(ex.getMessage(), ex);
			jobContext.workflowctx().outFailure(new NodeALS(10, "Failure"), "Received an Exception : "+ ex.getMessage());
			throw ex;
		}
	}
}

/*
 * Starts a structured streaming workflow and keeps the calling thread waiting on it. It attaches
 * itself to the job context, loads parameters and recomputes node connection data, then executes
 * each starting node chosen for executeTillNodeId and blocks until a streaming query on the
 * session stops. A failure in any step inside the try, including one raised while waiting, is
 * logged, reported and rethrown.
 */
package fire.workflowenginestreaming;

import fire.context.JobContext;
import fire.nodes.ml.NodeALS;
import fire.nodes.structuredstreaming.NodeStructuredStreaming;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowStructuredStreaming extends Workflow implements Serializable
{
	static private final Logger logger = LoggerFactory.getLogger(WorkflowStructuredStreaming.class);

	private static final long serialVersionUID = 1L;

	public WorkflowStructuredStreaming()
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
				startingNode.nodeExecuted = true;

				// Both branches call the same execute(jobContext), and structured streaming nodes
				// only get an extra progress message first.
				if(startingNode instanceof NodeStructuredStreaming)
				{
					jobContext.workflowctx().out(startingNode, "Executing structured streaming node...");
					startingNode.execute(jobContext);
				}
				else
				{
					startingNode.execute(jobContext);
				}
			}

			jobContext.workflowctx().out(new NodeALS(10, "Success"), "Started the Structured Streaming Workflow Successfully...");

			// This blocks until any active query on the session terminates, so the success message
			// above is written while the queries are still running.
			jobContext.session().streams().awaitAnyTermination();
		}
		catch(Throwable ex)
		{
			logger.error(ex.getMessage(), ex);
			jobContext.workflowctx().outFailure(new NodeALS(10, "Failure"), "Received an Exception : "+ ex.getMessage());
			throw ex;
		}
	}
}

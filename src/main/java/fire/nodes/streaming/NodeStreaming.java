/*
 * Base class for streaming source nodes. It adds a batch duration and an abstract DStream-based
 * execute for subclasses, and by default reports that the node cannot run synchronously.
 */
package fire.nodes.streaming;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.streaming.api.java.JavaDStream;

public abstract class NodeStreaming extends NodeDataset implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public int batchDuration = 30000; 

	public NodeStreaming() 
	{
	}

	public NodeStreaming(int nodeId, String nodeName){
		super(nodeId, nodeName);
	}

	public NodeStreaming(int nodeId, String nodeName,String inputCol, String outputCol) 
	{
		super(nodeId, nodeName);
	}
	
	public NodeStreaming(int nodeId, String nodeName,int batchDuration)
	{
		super(nodeId, nodeName);
		this.batchDuration = batchDuration;		
	}

	@Override
	public boolean canRunSynchronous()
	{
		return false;
	}
	
	@Override
	public void passDataFrameToNextNodesAndExecute(JobContext jobContext, Dataset<Row> df) throws Exception
	{
	    // In debug mode, materialize the dataset before the next nodes execute.
	    if (jobContext.debug)
	    {
	        if (df != null)
	        {
	            // count forces the whole dataset to be computed at this point; a null df is
	            // skipped.
	            df.count();
	        }
	    }
	    
	    clearExecutedOfNextNodes(jobContext);	    
		passDataFrameToNextNodes(jobContext, df);
		executeNextNodes(jobContext, df);
	}
	
	public abstract void execute(JobContext jobContext, JavaDStream<Row> dstream, FireSchema incomingFireSchema) throws Exception;
}

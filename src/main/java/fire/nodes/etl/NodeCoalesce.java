/*
 * Reduces the partition count of the incoming dataset with Spark's coalesce and passes the result
 * to the downstream nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeCoalesce extends NodeETL{
	private static final long serialVersionUID = 1L;


	public int numPartitions = 8;
	
	
	public NodeCoalesce(){
		//no args constructor
	}
	public NodeCoalesce(int id, String nm){
		super(id, nm);
	}
	public NodeCoalesce(int id, String nm, int numPartitions){
		super(id, nm);
		this.numPartitions = numPartitions;
	}
	
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Coalesce merges partitions without a shuffle, so a value above the current count leaves
		// the partition count unchanged.
		Dataset<Row> coalesceDF = this.dataFrame.coalesce(this.numPartitions);
		passDataFrameToNextNodesAndExecute(jobContext, coalesceDF);
	}

}

/*
 * Workflow node that holds a code string and a user-declared output schema. Because outDF is set
 * to null just before the check, its execute always passes the input dataFrame on unchanged.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeSparkR extends Node implements Serializable {

	private static final long serialVersionUID = 1L;
	public String code;
	public String[] outputColNames;
	public FireSchema.Type[] outputColTypes;
	public String[] outputColFormats;


	public NodeSparkR(){
		code = "some R code";
		outputColNames = new String[0];
		outputColTypes = new FireSchema.Type[0];
		outputColFormats = new String[0];
	}

	public NodeSparkR(int i, String nm){
		super(i,nm);
		code = "some R code";
		outputColNames = new String[0];
		outputColTypes = new FireSchema.Type[0];
		outputColFormats = new String[0];
	}

	public void execute(JobContext jobContext) throws Exception {



		
		Dataset<Row> outDF = null;
		if (outDF != null){
			passDataFrameToNextNodesAndExecute(jobContext, outDF);
		}else{
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}


	}


	/**
	 * Builds the schema only from the three parallel output arrays and ignores inputSchema; with
	 * the constructor defaults the schema has zero columns.
	 */
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema){
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
}

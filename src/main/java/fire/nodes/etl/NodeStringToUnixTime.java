/*
 * Parses the string column inputColName with the date-time pattern inputColFormat and appends the
 * result as outputColName, holding Unix time in seconds, while keeping every input column.
 * validate must pass first, and getOutputSchema adds the matching LONG numeric column.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeStringToUnixTime extends NodeETL implements Serializable  {

	private static final long serialVersionUID = 1L;

	public String inputColName;
	public String inputColFormat;
	public String outputColName;



	public NodeStringToUnixTime(){

	}

	public NodeStringToUnixTime(int i, String nm){
		super(i,nm);
	}

	public void validate() throws Exception {
		// isEmpty runs a Spark job on the input, so an empty dataset is rejected here at the cost
		// of evaluating it.
		if (null == dataFrame || dataFrame.rdd().isEmpty()){
			throw new Exception("input dataframe cannot be null or empty");
		}
		// isBlank treats null, empty and whitespace-only values alike.
		if (StringUtils.isBlank(inputColName)){
			throw new Exception("inputColName cannot be empty or null");
		}
		if (StringUtils.isBlank(outputColName)){
			throw new Exception("outputColName cannot be empty or null");
		}
		if (StringUtils.isBlank(inputColFormat)){
			throw new Exception("inputColFormat cannot be empty or null");
		}
	}

	public void execute(JobContext jobContext) throws Exception {

		Dataset<Row> temp = null;
		validate();

		// With format "yyyy-MM-dd" in a UTC session, the value "1970-01-02" yields 86400.
		temp = dataFrame.select(functions.col("*"), functions.unix_timestamp(dataFrame.col(inputColName),inputColFormat).alias(outputColName));

		passDataFrameToNextNodesAndExecute(jobContext, temp);
	}

	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema){
		inputSchema.addColumn(outputColName, FireSchema.Type.LONG, FireSchema.MLType.NUMERIC);
		return inputSchema;
	}
}

/*
 * Compares two input datasets and emits a single result chosen by compareOption: left except
 * right, left intersect right, or right except left. Missing or empty inputs throw, as does a left
 * schema lacking any right column name. An empty result is not passed on.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCompareAllColumnsSingleOutput extends NodeJoinAndUnion implements Serializable{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeCompareAllColumns.class);
	/**
	 * Matched case-insensitively against the CompareOptions names; any other value, null included,
	 * fails the node.
	 */
	public String compareOption;
		
	public NodeCompareAllColumnsSingleOutput(){
		//no args constructor
	}
	
	public NodeCompareAllColumnsSingleOutput(int id, String name){
		super(id,name);
	}

	public NodeCompareAllColumnsSingleOutput(int id, String name, String compareOption) {
		super(id, name);
		this.compareOption = compareOption;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception{
		Dataset<Row> out = null;
		// Each isEmpty call runs a Spark job; an empty input is handled the same as a missing one.
		if(null != this.dataFrame && null != this.dataFrame1 && !((null != this.dataFrame && this.dataFrame.rdd().isEmpty()) || (null != this.dataFrame1 && this.dataFrame1.rdd().isEmpty()))) {
			List<String> columnNamesDf1 = Arrays.asList(this.dataFrame.schema().fieldNames());
			List<String> columnNamesDf2 = Arrays.asList(this.dataFrame1.schema().fieldNames());

			// Only names are compared, and only in one direction; column types and order are not
			// checked here.
			if(!columnNamesDf1.containsAll(columnNamesDf2)) {
				logger.error("Both input datasets schemas are not equal.");
				throw new Exception("Both input datasets schemas are not equal.");
			} else {
				if(CompareOptions.LEFTDATAFRAME_EXCEPT_RIGHTDATAFRAME.getName().equalsIgnoreCase(compareOption)) {
					out = this.dataFrame.except(this.dataFrame1);		
				} else if(CompareOptions.LEFTDATAFRAME_INTERSECT_RIGHTDATAFRAME.getName().equalsIgnoreCase(compareOption)) {
					out = this.dataFrame.intersect(this.dataFrame1);
				} else if(CompareOptions.RIGHTDATAFRAME_EXCEPT_LEFTDATAFRAME.getName().equalsIgnoreCase(compareOption)) {
					out = this.dataFrame1.except(this.dataFrame);		
				} else {
					// The failure is reported to the workflow context before the exception is
					// thrown.
					jobContext.workflowctx().outFailure(this, "Compare Option is mandetory field.");
					throw new Exception("Compare Option field is empty.");
				}
			}

			// An empty result ends this branch: no downstream node is executed.
			if(null != out  && !out.rdd().isEmpty())
				passDataFrameToNextNodesAndExecute(jobContext, out);
		}else {
			logger.error("Did not get the 2 DataFrames as Inputs");
			throw new Exception("Did not get the 2 DataFrames as Inputs");
		}
	}
}

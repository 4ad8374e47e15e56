/*
 * Turns a column of terms into term-frequency vectors of fixed size with Spark's HashingTF, using
 * 1000 features. The transformer is offered to following pipeline and tuning nodes. Only when
 * neither takes it is the incoming frame transformed here.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.HashingTF;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeHashingTF extends NodeTransformer implements Serializable {
	private static final long serialVersionUID = 1L;
	public String inputCol="words";
	public String outputCol="features";

	public NodeHashingTF(int id, String name) {
		super(id, name);
	}
	
	public NodeHashingTF() {
	}

	/**
	 * No grid axes are added, so build() returns a single empty ParamMap; the result still tells
	 * execute whether a tuning node received it.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext,
			HashingTF hashingTF) {

		ParamGridBuilder gridBuilder = new ParamGridBuilder();
		
		ParamMap[] paramGrid = gridBuilder.build();
		return passParamMapToNextNodes(jobContext, paramGrid);

	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// With 1000 features each term hashes to an index from 0 to 999, so distinct terms can
		// share a slot.
		HashingTF hashingTF = new HashingTF().setNumFeatures(1000)
				.setInputCol(inputCol).setOutputCol(outputCol);

		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, hashingTF);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, hashingTF);

		if (passedToPipeline || passedParamMap) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {
			if(dataFrame!=null){
				Dataset<Row> newdf = hashingTF.transform(dataFrame);
				passDataFrameToNextNodesAndExecute(jobContext, newdf);
			}else{
				executeNextNodes(jobContext, dataFrame);
			}
	
		}
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The input schema object is changed in place and returned with the new vector column
		// added.
		inputSchema.addColumn(this.outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
		return inputSchema;
	}
}

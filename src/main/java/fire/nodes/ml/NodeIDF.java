/*
 * Rescales term-frequency vectors by inverse document frequency with Spark's IDF, adding the
 * result as a new column. The estimator is offered to following pipeline and tuning nodes.
 * Otherwise it is fitted on the incoming frame, and that same frame is transformed.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.IDF;
import org.apache.spark.ml.feature.IDFModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeIDF extends NodeTransformer implements Serializable {
	private static final long serialVersionUID = 1L;
	public String inputCol="words";
	public String outputCol="features";

	public NodeIDF(int id, String name) {
		super(id, name);
	}
	
	public NodeIDF() {
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		IDF idf = new IDF().setInputCol(inputCol).setOutputCol(outputCol);

		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, idf);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, idf);
		
		if (passedToPipeline || passedParamMap) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {

			// Fitting learns document frequencies from this frame, and the model is then applied
			// to that same frame.
			IDFModel idfModel = idf.fit(dataFrame);
			Dataset<Row> rescaledData = idfModel.transform(dataFrame);
			passDataFrameToNextNodesAndExecute(jobContext, rescaledData);
		}
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Adds the output vector column to the given schema object in place.
		inputSchema.addColumn(this.outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
		return inputSchema;
	}
}

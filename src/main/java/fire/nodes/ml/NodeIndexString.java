/*
 * Maps a numeric index column back to its original string labels with Spark's IndexToString. The
 * converter is either handed as a stage to following nodes or applied to the incoming frame here.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.ml.feature.IndexToString;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeIndexString extends NodeTransformer implements Serializable {

	public String inputCol;
	public String outputCol;

	public NodeIndexString() {
		super();
	}

	/**
	 * categoryIndex becomes the input column and originalCategory becomes the output column.
	 */
	public NodeIndexString(int id, String name, String categoryIndex,
			String originalCategory) {
		super(id, name);
		this.inputCol = categoryIndex;
		this.outputCol = originalCategory;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		// No labels are set, so IndexToString reads them from the input column's ML attribute
		// metadata.
		IndexToString converter = new IndexToString();
		converter.setInputCol(inputCol); // categoryIndex
		converter.setOutputCol(outputCol); // originalCategory
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, converter);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, converter);

		if (passedToPipeline || passedParamMap) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {

			Dataset<Row> converted = converter.transform(dataFrame);
			passDataFrameToNextNodesAndExecute(jobContext, converted);

		}
	}
}

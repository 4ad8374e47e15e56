/*
 * Sets up a Spark Gaussian mixture clustering estimator from the node's fields. It then either
 * offers the estimator to following pipeline and tuning nodes or fits it on the incoming data
 * frame. The node declares its own featuresCol and predictionCol fields and sets no label column.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.ml.clustering.GaussianMixture;
import org.apache.spark.ml.clustering.GaussianMixtureModel;

public class NodeGaussianMixture extends NodeEstimator implements Serializable {
	private static final long serialVersionUID = 1L;
	public String featuresCol;
	public int k;
	public int maxIter;
	public String predictionCol;
	public Long seed;
	public double tol;

	public NodeGaussianMixture() {
		super();
	}

	public NodeGaussianMixture(int id, String name) {
		super(id, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		GaussianMixture gaussianMixture = new GaussianMixture();
		gaussianMixture.setFeaturesCol(featuresCol);

		if (predictionCol != null && predictionCol.trim().length() > 0) {
			gaussianMixture.setPredictionCol(predictionCol);
		}

		// maxIter, k and tol are set only when they differ from 100, 2 and 0.01 respectively.
		if (maxIter != 100) {
			gaussianMixture.setMaxIter(maxIter);
		}

		if (k != 2) {
			gaussianMixture.setK(k);
		}

		if (tol != 0.01) {
			gaussianMixture.setTol(tol);
		}

		if (seed != null && seed != 0) {
			gaussianMixture.setSeed(seed);
		}

		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, gaussianMixture);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, gaussianMixture);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, gaussianMixture);

		if (passedToPipeline || passedEstimator || passedParamMap) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {
			// fit the model on the data frame
			GaussianMixtureModel gaussianMixtureModel = gaussianMixture.fit(dataFrame);
			// The fitted model goes to the following nodes first; then the same frame, unchanged,
			// is passed on and those nodes run.
			passModelToNextNodes(jobContext, gaussianMixtureModel);
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}
}

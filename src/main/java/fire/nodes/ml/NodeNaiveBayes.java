/*
 * Builds a Spark NaiveBayes estimator from the node's fields, then either hands it to downstream
 * nodes or fits it here. Column names are applied only when non-blank, smoothing only when it is
 * not 1, and thresholds only when non-empty, so anything left unset keeps Spark's default. If any
 * hand-off is accepted, the unchanged dataFrame goes on and nothing is fitted; otherwise the
 * fitted model and then the dataFrame are passed on.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.ml.classification.NaiveBayes;
import org.apache.spark.ml.classification.NaiveBayesModel;

/**
 * In NodeNaiveBayes, Naive bayes classifier is generated.
 */
public class NodeNaiveBayes extends NodePredictor implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Model type, multinomial by default
	 **/
	public String modelType = "multinomial";

	/**
	 * raw prediction (a.k.a. confidence) column name
	 **/
	public String rawPredictionCol;

	/**
	 * Default smoothing parameters
	 **/
	public double smoothing = 1;

	/**
	 * thresholds in multi-class classification to adjust
	 * the probability of predicting each class.
	 **/
	public double[] thresholds;

	public NodeNaiveBayes() {
	}

	public NodeNaiveBayes(int id, String name) {
		super(id, name);

	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		NaiveBayes nb = new NaiveBayes();
		nb.setModelType(modelType);
		if (labelCol != null && labelCol.trim().length() > 0)
			nb.setLabelCol(labelCol);
		if (featuresCol != null && featuresCol.trim().length() > 0)
			nb.setFeaturesCol(featuresCol);
		if (predictionCol != null && predictionCol.trim().length() > 0)
			nb.setPredictionCol(predictionCol);

		if (rawPredictionCol != null && rawPredictionCol.trim().length() > 0)
			nb.setRawPredictionCol(rawPredictionCol);

		// Skipping 1 gives the same result, because Spark's own default smoothing is 1.0.
		if( smoothing !=1){
			nb.setSmoothing(smoothing);
		}

		if(thresholds != null && thresholds.length > 0){
			nb.setThresholds(thresholds);
		}
		

		// Each hand-off is stored in its own variable before the test, so all three are always
		// attempted even after one succeeds.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, nb);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, nb);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, nb);
		if (passedToPipeline || passedEstimator || passedParamMap) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {

			// fit model
			NaiveBayesModel navieBayesModel = nb.fit(dataFrame);

			// The model is handed over before the next nodes are executed, so they already hold it
			// when they run.
			passModelToNextNodes(jobContext, navieBayesModel);
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}

}

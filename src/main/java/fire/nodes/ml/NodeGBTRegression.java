/*
 * Builds a Spark gradient-boosted tree regressor from the node's public fields, applying each one
 * only when it differs from the value it is tested against, such as "variance" for impurity and
 * "squared" for lossType. The regressor is offered to following pipeline and tuning nodes,
 * together with a parameter grid built from the *Grid strings. When none of them takes it, the
 * model is fitted here, reported to the workflow context with a mapping read from the features
 * column, and passed on with the data frame.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;
import fire.util.parse.ParseDouble;
import fire.util.parse.ParseInt;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.regression.GBTRegressionModel;
import org.apache.spark.ml.regression.GBTRegressor;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.types.StructField;

public class NodeGBTRegression extends NodePredictor implements Serializable {
	private static final long serialVersionUID = 1L;
	public int maxDepth;
	public String impurity;
	public int maxBins;
	public Long seed;
	public double minInfoGain;
	public int minInstancesPerNode;
	public double subsamplingRate;
	public int checkpointInterval;
	public int maxMemoryInMB;
	public boolean cacheNodeIds;
	public String lossType;
	public double stepSize;
	public int maxIter;

	/**
	 * Input parameters specifically for cross validation
	 */

	public String minInfoGainGrid = null;
	public String maxBinsGrid = null;
	public String maxDepthGrid = null;
	public String maxIterGrid = null;

	public NodeGBTRegression() {
		super();
	}

	public NodeGBTRegression(int id, String name) {
		super(id, name);
	}

	/**
	 * Parses each grid string and adds one axis per non-empty result; build() forms the cross
	 * product, so three minInfoGain values and two maxBins values give six ParamMaps, and no axes
	 * give one empty ParamMap.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext,
			GBTRegressor gr) {

		ParamGridBuilder gridBuilder = new ParamGridBuilder();

		double[] minInfoGainGridDouble = ParseDouble.toDoubleArray(minInfoGainGrid);
		if (minInfoGainGridDouble.length > 0)
			gridBuilder.addGrid(gr.minInfoGain(), minInfoGainGridDouble);

		int[] maxBinsInt = ParseInt.toIntArray(maxBinsGrid);
		if (maxBinsInt.length > 0)
			gridBuilder.addGrid(gr.maxBins(), maxBinsInt);

		int[] maxDepthInt = ParseInt.toIntArray(maxDepthGrid);
		if (maxDepthInt.length > 0)
			gridBuilder.addGrid(gr.maxDepth(), maxDepthInt);

		int[] maxIterInt = ParseInt.toIntArray(maxIterGrid);
		if (maxIterInt.length > 0)
			gridBuilder.addGrid(gr.maxIter(), maxIterInt);

		ParamMap[] paramGrid = gridBuilder.build();
		return passParamMapToNextNodes(jobContext, paramGrid);

	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		GBTRegressor gbtr = new GBTRegressor();
		gbtr.setLabelCol(labelCol);
		gbtr.setFeaturesCol(featuresCol);

		if (predictionCol != null && predictionCol.trim().length() > 0) {
			gbtr.setPredictionCol(predictionCol);
		}

		if (maxDepth != 5) {
			gbtr.setMaxDepth(maxDepth);
		}

		if (maxBins != 32) {
			gbtr.setMaxBins(maxBins);
		}

		if (impurity != null && !impurity.equals("variance")) {
			gbtr.setImpurity(impurity);
		}

		// A null or zero seed keeps the estimator's own seed.
		if (seed != null && seed != 0) {
			gbtr.setSeed(seed);
		}

		if (maxIter != 20) {
			gbtr.setMaxIter(maxIter);
		}

		if (stepSize != 0.1) {
			gbtr.setStepSize(stepSize);
		}

		if (lossType != "squared" && lossType != null
				&& lossType.trim().length() > 0) {
			gbtr.setLossType(lossType);
		}

		if (minInfoGain != 0.0) {
			gbtr.setMinInfoGain(minInfoGain);
		}

		// Zero, the value of an int field that was never set, is skipped as well as 1.
		if (minInstancesPerNode != 1 && minInstancesPerNode != 0) {
			gbtr.setMinInstancesPerNode(minInstancesPerNode);
		}

		if (subsamplingRate != 1.0) {
			gbtr.setSubsamplingRate(subsamplingRate);
		}

		if (checkpointInterval != 10) {
			gbtr.setCheckpointInterval(checkpointInterval);
		}

		if (maxMemoryInMB != 256) {
			gbtr.setMaxMemoryInMB(maxMemoryInMB);
		}

		if (cacheNodeIds) {
			gbtr.setCacheNodeIds(cacheNodeIds);
		}

		// Each offer runs whatever the others return, so a tuning node can get both the estimator
		// and the grid.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, gbtr);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, gbtr);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, gbtr);

		if (passedToPipeline || passedEstimator || passedParamMap) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {
			if (dataFrame != null) {
				// The features column's schema field is read before fitting so that its column
				// mapping can be stored with the model in the workflow context.
				StructField field = SchemaUtil.getStructField(dataFrame, featuresCol);
				HashMap<Integer, String> fieldMapping = SchemaUtil.getColumnMapping(field);
				GBTRegressionModel gbtModel = gbtr.fit(dataFrame);
				jobContext.workflowctx().outGBTRegressionModel(this, gbtModel, fieldMapping);
				passModelToNextNodes(jobContext, gbtModel);
				passDataFrameToNextNodes(jobContext, dataFrame);
			}

			// Runs even when dataFrame is null, in which case no model is fitted or reported.
			executeNextNodes(jobContext, dataFrame);
		}

	}

}

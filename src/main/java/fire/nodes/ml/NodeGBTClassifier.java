/*
 * Configures a Spark gradient-boosted tree classifier from the node's public fields, then either
 * hands it to following pipeline or tuning nodes or fits it here. execute copies each field into
 * the estimator only when it differs from the value it is tested against. It then offers the
 * estimator as a pipeline stage, as an estimator and, through passParamMapToNextNodes, as a
 * parameter grid built from the *Grid strings. If any of these offers is taken, the data frame
 * goes on unchanged; otherwise the model is fitted here and passed on with the data.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.util.parse.ParseDouble;
import fire.util.parse.ParseInt;

import java.io.Serializable;

import org.apache.spark.ml.classification.GBTClassificationModel;
import org.apache.spark.ml.classification.GBTClassifier;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;

public class NodeGBTClassifier extends NodePredictor implements Serializable {
	private static final long serialVersionUID = 1L;
	public int maxDepth;
	public String impurity;
	public int maxBins;
	public Long seed;
	public double minInfoGain;
	public int minInstancesPerNode;
	public double subsamplingRate;
	public String lossType;
	public double stepSize;
	public int maxIter;
	// ===========advanced parameters
	public int checkpointInterval;
	public int maxMemoryInMB;
	public boolean cacheNodeIds;

	/**
	 * Input parameters specifically for cross validation
	 */
	public String minInfoGainGrid=null;
	public String maxBinsGrid=null ;
	public String maxDepthGrid=null;
	public String maxIterGrid=null;

	/**
	 * Constructor to call default parent class' constructor
	 */
	public NodeGBTClassifier() {
		super();
	}

	/**
	 * Constructor to call super class' constructor to initialize all variables
	 * 
	 * @param id
	 * @param name
	 */
	public NodeGBTClassifier(int id, String name) {
		super(id, name);
	}
	
	/**
	 * Creates the parameter grid that the user specifies if the node is a part
	 * of the cross validation pipeline
	 * 
	 * @param jobContext
	 * @param gc
	 * @return boolean
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, GBTClassifier gc) {

		// Each grid string that parses to a non-empty array adds one axis, and build() forms the
		// cross product: two maxDepth values and three maxIter values give six ParamMaps. With no
		// axes it gives a single empty ParamMap.
		ParamGridBuilder gridBuilder = new ParamGridBuilder();

		double[] minInfoGainGridDouble = ParseDouble.toDoubleArray(minInfoGainGrid);
		if (minInfoGainGridDouble.length > 0)
			gridBuilder.addGrid(gc.minInfoGain(), minInfoGainGridDouble);

		int[] maxBinsInt = ParseInt.toIntArray(maxBinsGrid);
		if (maxBinsInt.length > 0)
			gridBuilder.addGrid(gc.maxBins(), maxBinsInt);

		int[] maxDepthInt = ParseInt.toIntArray(maxDepthGrid);
		if (maxDepthInt.length > 0)
			gridBuilder.addGrid(gc.maxDepth(), maxDepthInt);

		int[] maxIterInt = ParseInt.toIntArray(maxIterGrid);
		if (maxIterInt.length > 0)
			gridBuilder.addGrid(gc.maxIter(), maxIterInt);

		ParamMap[] paramGrid = gridBuilder.build();
		// The grid is handed on through the ParamMap[] overload, and the boolean it returns is
		// what execute uses to decide whether to fit here.
		return passParamMapToNextNodes(jobContext, paramGrid);

	}

	/**
	 * Execute function - All spark related logic for the GBTreeClassifier node
	 * is written in this function
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		GBTClassifier gbtc = new GBTClassifier();
		gbtc.setLabelCol(labelCol);
		gbtc.setFeaturesCol(featuresCol);

		if (maxDepth != 5) {
			gbtc.setMaxDepth(maxDepth);
		}

		if (maxBins != 32) {
			gbtc.setMaxBins(maxBins);
		}

		if (impurity != null && !impurity.equals("gini")) {
			gbtc.setImpurity(impurity);
		}

		if (maxIter != 20) {
			gbtc.setMaxIter(maxIter);
		}

		if (stepSize != 0.1) {
			gbtc.setStepSize(stepSize);
		}

		if (lossType != "logistic" && lossType != null
				&& lossType.trim().length() > 0) {
			gbtc.setLossType(lossType);
		}

		if (minInfoGain != 0.0) {
			gbtc.setMinInfoGain(minInfoGain);
		}

		// Both 1 and 0 skip the setter, so an int field that was never set (0) also leaves the
		// estimator's own value.
		if (minInstancesPerNode != 1 && minInstancesPerNode != 0) {
			gbtc.setMinInstancesPerNode(minInstancesPerNode);
		}

		// A null or zero seed leaves the estimator's seed as it is.
		if (seed != null && seed != 0)
			gbtc.setSeed(seed);

		if (predictionCol != null && predictionCol.trim().length() > 0) {
			gbtc.setPredictionCol(predictionCol);
		}

		if (subsamplingRate != 1.0) {
			gbtc.setSubsamplingRate(subsamplingRate);
		}

		if (checkpointInterval != 10) {
			gbtc.setCheckpointInterval(checkpointInterval);
		}

		if (maxMemoryInMB != 256) {
			gbtc.setMaxMemoryInMB(maxMemoryInMB);
		}

		if (cacheNodeIds) {
			gbtc.setCacheNodeIds(cacheNodeIds);
		}

		// All three offers run before the check, so a following tuning node can get both the
		// estimator and its grid.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, gbtc);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, gbtc);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, gbtc);

		if (passedToPipeline || passedEstimator || passedParamMap) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {
			// With no input frame nothing is fitted, but the following nodes still run with the
			// null frame.
			if (dataFrame != null) {
				GBTClassificationModel gbtModel = gbtc.fit(dataFrame);
				passModelToNextNodes(jobContext, gbtModel);
				passDataFrameToNextNodes(jobContext, dataFrame);				
			}

			executeNextNodes(jobContext, dataFrame);
		}

	}

}

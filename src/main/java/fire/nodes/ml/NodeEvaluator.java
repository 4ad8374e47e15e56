package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;
import org.apache.spark.ml.param.ParamMap;

/**
 * Base for nodes that build a Spark ML stage and hand the estimator, evaluator or parameter grid
 * to a downstream NodeCrossValidator or NodeTrainValidationSplit instead of running it alone.
 */
public abstract class NodeEvaluator extends Node implements Serializable {

	public NodeEvaluator() {
		super();
	}

	/**
	 * Constructor to call super class' constructor to initialize all variables
	 * 
	 * @param id
	 * @param name
	 */
	public NodeEvaluator(int id, String name) {
		super(id, name);
	}

	/**
	 * Passes the Evaluator that it takes as an argument to the next nodes that
	 * are an instance of NodeCrossValidator or NodeTrainValidationSplit and
	 * returns true or false based on whether the Evaluator was passed on or not
	 * 
	 * @param jobContext
	 * @param evaluator
	 * @return true or false
	 */
	public boolean passEvaluatorToNextNodes(JobContext jobContext,
			Evaluator evaluator) {
		// Stops at the first tuning node found in nextNodes, so when several follow, only the
		// first of them receives the evaluator.
		Iterator<Node> iterator = nextNodes.iterator();
		while (iterator.hasNext()) {
			Node nextNode = iterator.next();
			if (nextNode instanceof NodeCrossValidator) {
				NodeCrossValidator crossValidator = (NodeCrossValidator) nextNode;
				crossValidator.evaluator = evaluator;
				return true;
			} else if (nextNode instanceof NodeTrainValidationSplit) {
				NodeTrainValidationSplit trainValidationSplit = (NodeTrainValidationSplit) nextNode;
				trainValidationSplit.evaluator = evaluator;
				return true;
			}
		}
		// Also returned when nextNodes is empty or holds no tuning node; callers then run the
		// stage themselves.
		return false;

	}

	/**
	 * Passes the ParamMap variable that it takes as an argument to the next
	 * nodes if they are instances of NodeTrainValidationSplit or
	 * NodeCrossValidator and returns true or false based on whether the ParamMap 
	 * was passed on or not
	 * 
	 * @param jobContext
	 * @param paramGrid
	 * @return true or false
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext,
			ParamMap[] paramGrid) {
		// Stops at the first tuning node found, in the same way as the other two methods.
		Iterator<Node> iterator = nextNodes.iterator();
		while (iterator.hasNext()) {
			Node nextNode = iterator.next();
			if (nextNode instanceof NodeTrainValidationSplit) {
				NodeTrainValidationSplit trainValidationSplit = (NodeTrainValidationSplit) nextNode;
				// The grid is handed to addParamMaps rather than assigned, leaving how it merges with
				// earlier grids to that node.
				trainValidationSplit.addParamMaps(paramGrid);
				return true;
			} else if (nextNode instanceof NodeCrossValidator) {
				NodeCrossValidator crossValidator = (NodeCrossValidator) nextNode;
				crossValidator.addParamMaps(paramGrid);
				return true;
			}
		}
		return false;

	}

	/**
	 * Passes the Estimator that it takes as an argument to the next nodes that
	 * are an instance of NodeTrainValidationSplit or NodeCrossValidator and
	 * returns true or false based on whether the Estimator was passed on or not
	 * 
	 * @param jobContext
	 * @param estimator
	 * @return true or false
	 */
	public boolean passEstimatorToNextNodes(JobContext jobContext,
			Estimator estimator) {
		// Stops at the first tuning node found, in the same way as passEvaluatorToNextNodes.
		Iterator<Node> iterator = nextNodes.iterator();
		while (iterator.hasNext()) {
			Node nextNode = iterator.next();
			if (nextNode instanceof NodeCrossValidator) {
				NodeCrossValidator cv = (NodeCrossValidator) nextNode;
				cv.estimator = estimator;
				return true;
			} else if (nextNode instanceof NodeTrainValidationSplit) {
				NodeTrainValidationSplit tvs = (NodeTrainValidationSplit) nextNode;
				tvs.estimator = estimator;
				return true;
			}
		}
		return false;

	}

}

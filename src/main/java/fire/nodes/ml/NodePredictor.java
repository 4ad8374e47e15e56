package fire.nodes.ml;

import java.io.Serializable;

/**
 * NodePredictor can be used as a parent of the classifiers
 * and creating the class definitions of supervised learning.
 *
 */

public abstract class NodePredictor extends NodeEstimator implements Serializable{

	private static final long serialVersionUID = 1L;
	/**Dependent column||Label of Training example**/
	public String labelCol;
	/**Independent column ||Feature of training example**/
	public String featuresCol;
	/**MLModel predicted value column.**/
	public String predictionCol;
	public NodePredictor() {
	}
	public NodePredictor(int id, String name) {
		super(id, name);
		
	}
	/**
	 * All classifier nodes report false here unless a subclass overrides it.
	 */
	@Override
	public boolean canRunSynchronous() {
		return false;
	}
}

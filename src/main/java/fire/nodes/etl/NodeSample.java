/*
 * Draws a random sample of the incoming DataFrame's rows with Dataset.sample and passes it to the
 * next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * create a random sample from a given dataframe
 * 
 *
 */

public class NodeSample extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(NodeSample.class);

	public boolean withReplacement;

	/**
	 * Without replacement this is the chance of keeping each row, in the range 0 to 1. With
	 * replacement it is the expected number of times each row is picked and may exceed 1.
	 */
	public double fraction;

	public long seed;

	public NodeSample() {
	}

	public NodeSample(int id, String nm, boolean withReplacement, double fraction, long seed) {
		super(id, nm);
		this.withReplacement = withReplacement;
		this.fraction = fraction;
		this.seed = seed;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		logger.info("Sampling data with  withReplacement :" + withReplacement + " fraction :" + fraction + " seed :"
				+ seed);

		Dataset<Row> outDF = null;
		// A seed of 0 means no fixed seed, so Spark picks one and each run differs, while any
		// other value makes the sample repeatable.
		if (seed == 0) {
			outDF = dataFrame.sample(withReplacement, fraction);

		} else {
			outDF = dataFrame.sample(withReplacement, fraction, seed);
		}

		super.passDataFrameToNextNodesAndExecute(jobContext, outDF);

	}

}

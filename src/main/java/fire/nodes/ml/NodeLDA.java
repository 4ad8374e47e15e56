package fire.nodes.ml;

/**
 * The topic model node named by NodePredict, whose schema gets topicDistribution after it. Not
 * built here.
 */
public abstract class NodeLDA extends NodeEstimator {
    private static final long serialVersionUID = 1L;
}

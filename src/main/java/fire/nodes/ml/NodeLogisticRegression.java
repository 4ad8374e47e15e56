package fire.nodes.ml;

/**
 * A classifier node named by NodePredict, whose schema gets rawPrediction and probability after
 * it. Not built here.
 */
public abstract class NodeLogisticRegression extends NodePredictor {
    private static final long serialVersionUID = 1L;
}

package fire.nodes.ml;

/**
 * Base of the nodes that build a Spark ML Transformer: they hand it to a pipeline, or transform
 * their DataFrame themselves.
 */
public abstract class NodeTransformer extends NodePipelineStage {
    private static final long serialVersionUID = 1L;

    public NodeTransformer() {
    }

    public NodeTransformer(int id, String name) {
        super(id, name);
    }
}

package fire.nodes.ml;

import fire.workflowengine.Node;

/**
 * Names the messages of a run that are about no node of the workflow.
 */
public class NodeALS extends Node {
    private static final long serialVersionUID = 1L;

    public NodeALS(int id, String name) {
        super(id, name);
    }
}

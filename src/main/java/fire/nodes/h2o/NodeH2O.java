package fire.nodes.h2o;

import fire.workflowengine.Node;

/**
 * Base of the nodes that run on H2O; a workflow with one stops the H2O context at its end.
 */
public abstract class NodeH2O extends Node {
    private static final long serialVersionUID = 1L;

    public NodeH2O() {
    }

    public NodeH2O(int id, String name) {
        super(id, name);
    }
}

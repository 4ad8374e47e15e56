package fire.nodes.structuredstreaming;

import fire.workflowengine.Node;

/**
 * Base of the nodes that start a structured stream.
 */
public abstract class NodeStructuredStreaming extends Node {
    private static final long serialVersionUID = 1L;

    public NodeStructuredStreaming() {
    }

    public NodeStructuredStreaming(int id, String name) {
        super(id, name);
    }
}

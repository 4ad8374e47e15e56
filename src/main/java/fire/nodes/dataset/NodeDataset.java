package fire.nodes.dataset;

import fire.workflowengine.Node;

import java.io.Serializable;

/**
 * A node that reads a dataset from its path and starts the flow of data.
 */
public class NodeDataset extends Node implements Serializable {
    private static final long serialVersionUID = 1L;

    public String path = "";

    public NodeDataset() {
    }

    public NodeDataset(int id, String name) {
        super(id, name);
    }
}

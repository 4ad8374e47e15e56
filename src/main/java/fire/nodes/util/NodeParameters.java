package fire.nodes.util;

import fire.context.JobContext;
import fire.workflowengine.Node;

/**
 * Sets the parameters of the run: each key gets the value beside it, and $key in the nodes'
 * settings is replaced by it.
 */
public class NodeParameters extends Node {
    private static final long serialVersionUID = 1L;

    public String[] keys = new String[0];
    public String[] values = new String[0];

    public NodeParameters() {
    }

    public NodeParameters(int id, String name) {
        super(id, name);
    }

    public void putVariablesIntoJobContext(JobContext jobContext) {
        for (int i = 0; i < keys.length && i < values.length; i++) {
            jobContext.parameters.put(keys[i], values[i]);
        }
    }
}

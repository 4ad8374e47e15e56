package fire.workflowengine;

import java.io.Serializable;

/**
 * A schema that reached a node, with the id of the edge it came over.
 */
public class EdgeFireSchemaTuple implements Serializable {
    private static final long serialVersionUID = 1L;
    public int edgeId;
    public FireSchema fireSchema;

    public EdgeFireSchemaTuple(int edgeId, FireSchema fireSchema) {
        this.edgeId = edgeId;
        this.fireSchema = fireSchema;
    }
}

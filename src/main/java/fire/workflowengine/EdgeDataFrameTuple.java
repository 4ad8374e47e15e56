package fire.workflowengine;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * A DataFrame that reached a node, with the id of the edge it came over.
 */
public class EdgeDataFrameTuple implements Serializable {
    private static final long serialVersionUID = 1L;
    public int edgeId;
    public transient Dataset<Row> dataFrame;

    public EdgeDataFrameTuple(int edgeId, Dataset<Row> dataFrame) {
        this.edgeId = edgeId;
        this.dataFrame = dataFrame;
    }
}

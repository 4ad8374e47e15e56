package fire.nodes.streaming;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.spark.sql.Row;

/**
 * The last node of the tests' streaming workflows: keeps the rows of every batch it is given.
 */
public class SeenRows extends Node {
    private static final long serialVersionUID = 1L;

    public static final List<String> rows = new CopyOnWriteArrayList<>();

    public SeenRows() {
    }

    public SeenRows(int id, String name) {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) {
        for (Row row : dataFrame.collectAsList()) {
            rows.add(row.mkString(","));
        }
    }
}

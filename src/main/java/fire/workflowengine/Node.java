package fire.workflowengine;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import fire.context.JobContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.ml.Model;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * A node of the workflow DAG. It receives the DataFrames of its parents, does its work in execute
 * and hands its result on to its next nodes. Nodes are saved as JSON by their fields; what a run
 * builds (DataFrames, models, next nodes) is transient.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Node implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;

    public transient boolean nodeExecuted = false;
    public transient int numIncomingEdges = 0;
    public transient ArrayList<Node> nextNodes = new ArrayList<>();

    // inputs of the node: the first one, the second one, and all of them in edge order
    public transient Dataset<Row> dataFrame;
    public transient Dataset<Row> dataFrame1;
    public transient List<EdgeDataFrameTuple> dataFrames = new ArrayList<>();
    public transient List<EdgeFireSchemaTuple> inputSchemas = new ArrayList<>();
    public transient Model mlmodel;
    // the edge the model came in by: a DataFrame from another parent is scored with it
    private transient int mlmodelEdgeId = -1;

    private transient boolean onTraversalPath = false;

    public Node() {
    }

    public Node(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public void execute(JobContext jobContext) throws Exception {
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

    public String getExecutingString() {
        return "Executing " + getClass().getSimpleName() + " : " + name;
    }

    public boolean canRunSynchronous() {
        return true;
    }

    public void addNextNode(int edgeId, Node next) {
        nextNodes.add(next);
    }

    public void passDataFrameToNextNodesAndExecute(JobContext jobContext, Dataset<Row> df) throws Exception {
        passDataFrameToNextNodes(jobContext, df);
        executeNextNodes(jobContext, df);
    }

    /**
     * One DataFrame goes to every next node; of several, the i-th goes to the i-th next node in
     * edge order, and a null one to none.
     */
    public void passDataFrameToNextNodes(JobContext jobContext, Dataset<Row>... dfs) {
        for (int i = 0; i < nextNodes.size(); i++) {
            Dataset<Row> df = dfs.length == 1 ? dfs[0] : (i < dfs.length ? dfs[i] : null);
            if (df != null) {
                Node next = nextNodes.get(i);
                next.receiveDataFrame(jobContext.workflow.getEdgeId(this, next), df);
            }
        }
    }

    private void receiveDataFrame(int edgeId, Dataset<Row> df) {
        if (dataFrames == null) {
            dataFrames = new ArrayList<>();
        }
        dataFrames.removeIf(tuple -> tuple.edgeId == edgeId);
        dataFrames.add(new EdgeDataFrameTuple(edgeId, df));
        dataFrames.sort((a, b) -> Integer.compare(a.edgeId, b.edgeId));
        dataFrame = dataFrames.stream().filter(tuple -> tuple.edgeId != mlmodelEdgeId).findFirst()
                .orElse(dataFrames.get(0)).dataFrame;
        dataFrame1 = dataFrames.size() > 1 ? dataFrames.get(1).dataFrame : null;
    }

    public void passModelToNextNodes(JobContext jobContext, Model model) {
        for (Node next : nextNodes) {
            next.mlmodel = model;
            next.mlmodelEdgeId = jobContext.workflow.getEdgeId(this, next);
        }
    }

    /**
     * Runs each next node whose parents have all run. In a run till a node, that node sends its
     * rows or its schema, and the run stops there.
     */
    public void executeNextNodes(JobContext jobContext, Dataset<Row> df) throws Exception {
        WorkflowContext ctx = jobContext.workflowctx();
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && id == jobContext.executeTillNodeId) {
            if (jobContext.gettingOutputSchmemaOfNode) {
                ctx.outputSchema = df == null ? null : new FireSchema(df.schema());
            } else if (df != null) {
                List<String> rows = df.limit(jobContext.numRowsForLocallySynchronous).toJSON().collectAsList();
                ctx.outText(this, new fire.output.OutputText(id, name, "[" + String.join(",", rows) + "]"));
            }
            jobContext.stopExecution = true;
            return;
        }
        for (Node next : nextNodes) {
            if (jobContext.stopExecution) {
                return;
            }
            if (jobContext.workflow.canExecuteNode(next)) {
                next.nodeExecuted = true;
                ctx.outHeader(next, next.getExecutingString());
                next.execute(jobContext);
            }
        }
    }

    public void clearExecutedOfNextNodes(JobContext jobContext) {
        for (Node next : nextNodes) {
            next.nodeExecuted = false;
            next.clearExecutedOfNextNodes(jobContext);
        }
    }

    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        return inputSchema;
    }

    /**
     * Walks the graph from this node as a run would, and returns the output schema of nodeId, or
     * null when it is not reached from here.
     */
    public FireSchema getOutputSchema(Workflow workflow, int nodeId, FireSchema inputSchema) {
        FireSchema out = getOutputSchema(workflow, firstInputSchema(inputSchema));
        if (id == nodeId) {
            return out;
        }
        for (Node next : nextNodes) {
            int edgeId = workflow.getEdgeId(this, next);
            next.receiveSchema(edgeId, copy(out));
            if (workflow.canExecuteNode(next)) {
                next.nodeExecuted = true;
                FireSchema result = next.getOutputSchema(workflow, nodeId, copy(out));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns the input schemas of nodeId, one per incoming edge in edge order, or null when it is
     * not reached from here.
     */
    public ArrayList<FireSchema> getInputSchema(Workflow workflow, int nodeId, FireSchema inputSchema, int edgeId) {
        if (id == nodeId) {
            sortInputSchemasByEdgeEd();
            ArrayList<FireSchema> result = new ArrayList<>();
            for (EdgeFireSchemaTuple tuple : inputSchemas) {
                result.add(tuple.fireSchema);
            }
            return result;
        }
        FireSchema out = getOutputSchema(workflow, firstInputSchema(inputSchema));
        for (Node next : nextNodes) {
            int nextEdgeId = workflow.getEdgeId(this, next);
            next.receiveSchema(nextEdgeId, copy(out));
            if (workflow.canExecuteNode(next)) {
                next.nodeExecuted = true;
                ArrayList<FireSchema> result = next.getInputSchema(workflow, nodeId, copy(out), nextEdgeId);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private FireSchema firstInputSchema(FireSchema inputSchema) {
        if (inputSchemas == null || inputSchemas.isEmpty()) {
            return inputSchema;
        }
        sortInputSchemasByEdgeEd();
        return inputSchemas.get(0).fireSchema;
    }

    private void receiveSchema(int edgeId, FireSchema schema) {
        if (inputSchemas == null) {
            inputSchemas = new ArrayList<>();
        }
        inputSchemas.removeIf(tuple -> tuple.edgeId == edgeId);
        inputSchemas.add(new EdgeFireSchemaTuple(edgeId, schema));
    }

    private static FireSchema copy(FireSchema schema) {
        if (schema == null) {
            return null;
        }
        FireSchema result = new FireSchema(schema.colNames.clone(), schema.colTypes.clone(), schema.colFormats.clone());
        result.colMLTypes = schema.colMLTypes.clone();
        return result;
    }

    public void sortInputSchemasByEdgeEd() {
        inputSchemas.sort((a, b) -> Integer.compare(a.edgeId, b.edgeId));
    }

    /**
     * Number of edges from this node to the target, or -1 when the target is not reached.
     */
    public int distanceToNode(int targetId, int distSoFar) {
        if (id == targetId) {
            return distSoFar;
        }
        int result = -1;
        for (Node next : nextNodes) {
            int distance = next.distanceToNode(targetId, distSoFar + 1);
            if (distance >= 0 && (result < 0 || distance < result)) {
                result = distance;
            }
        }
        return result;
    }

    public boolean isTraversalCircular(Integer numNodesVisited) {
        if (onTraversalPath) {
            return true;
        }
        onTraversalPath = true;
        boolean result = false;
        for (Node next : nextNodes) {
            if (next.isTraversalCircular(numNodesVisited + 1)) {
                result = true;
                break;
            }
        }
        onTraversalPath = false;
        return result;
    }
}

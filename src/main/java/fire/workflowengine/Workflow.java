package fire.workflowengine;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.nodes.h2o.NodeH2O;
import fire.nodes.ml.NodeALS;
import fire.nodes.streaming.NodeStreaming;
import fire.nodes.structuredstreaming.NodeStructuredStreaming;
import fire.output.OutputText;
import fire.util.error.ExceptionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.spark.SparkContext;
import org.apache.spark.h2o.H2OContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// A workflow is a DAG
// A graph can have multiple datasets and any number of storage nodes and ML nodes
public class Workflow implements Serializable {

    private static final long serialVersionUID = 1L;
    public String name = "Fire";
    public ArrayList<Node> nodes = new ArrayList<Node>();
    public ArrayList<Edge> edges = new ArrayList<Edge>();

    private static final Logger logger = LoggerFactory.getLogger(Workflow.class);

    public int getEdgeId(Node node1, Node node2) {
        int retVal = -1;
        // return the edge id between node1 and node2
        Edge edge = null;
        for (int i = 0; i < edges.size(); i++) {
            edge = edges.get(i);
            if (edge.from == node1.id && edge.to == node2.id) {
                retVal = edge.id;
                return retVal;
            }
        }
        return retVal;
    }

    public int getNumIncomingEdges(Node node) {
        // Number of edges flowing into this node.
        int numIncomingEdged = 0;
        for (int i = 0; i < edges.size(); i++) {
            Edge edge = edges.get(i);
            if (edge.to == node.id) {
                numIncomingEdged++;
            }
        }
        return numIncomingEdged;
    }

    public boolean isStreamingWorkflow() {
        // A streaming workflow has NodeStreaming in it
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node instanceof NodeStreaming) {
                return true;
            }
        }
        return false;
    }

    public boolean isStructuredStreamingWorkflow() {
        // A structured streaming workflow has NodeStructuredStreaming in it
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node instanceof NodeStructuredStreaming) {
                return true;
            }
        }
        return false;
    }

    public boolean isH2OWorkflow() {
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node instanceof NodeH2O) {
                return true;
            }
        }
        return false;
    }

    public int getBatchDurationInSeconds() {
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node instanceof NodeStreaming) {
                NodeStreaming nodeStreaming = (NodeStreaming) node;
                return nodeStreaming.batchDuration / 1000;
            }
        }
        return 30;
    }

    public boolean isDatabricksWorkflow() {
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node instanceof NodeDatasetStructured) {
                NodeDatasetStructured temp = (NodeDatasetStructured) node;
                if (temp.path.trim().startsWith("databricks:")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean canExecuteNode(Node node) {
        // A node can be executed when all its parents are executed
        // First check if node is already executed.
        boolean retVal = !node.nodeExecuted;
        if (retVal == false) {
            return retVal;
        }
        HashMap<Integer, Node> nodeHashMap = new HashMap<Integer, Node>();
        for (int i = 0; i < nodes.size(); i++) {
            Node temp = nodes.get(i);
            nodeHashMap.put(temp.id, temp);
        }
        int nodeId = node.id;
        for (int i = 0; i < edges.size(); i++) {
            Edge edge = edges.get(i);
            if (edge.to == nodeId) {
                Node temp = nodeHashMap.get(edge.from);
                if (temp.nodeExecuted) {
                    // cool. do nothing
                } else {
                    // bad. got a parent node which is not executed yet
                    retVal = false;
                    return retVal;
                }
            }
        }
        return retVal;
    }

    public ArrayList<NodeDataset> datasetNodes() {
        ArrayList<NodeDataset> arrayList = new ArrayList<NodeDataset>();
        for (Node node : nodes) {
            if (node instanceof NodeDataset) {
                arrayList.add((NodeDataset) node);
            }
        }
        return arrayList;
    }

    public ArrayList<Node> startingNodesToExecuteForExecuteTill(final int executeTillNodeId) {
        ArrayList<Node> startingNodes = new ArrayList<Node>();

        // The collection of nodes for which the numIncomingEdges value is 0 are starting nodes
        for (Node node : nodes) {
            if (node.numIncomingEdges == 0) {
                startingNodes.add(node);
            }
        }

        // We have to order the nodes based on the shortest distance to the executeTill node
        return orderNodesBasedOnDistanceToNode(startingNodes, executeTillNodeId);
    }

    public static ArrayList<Node> orderNodesBasedOnDistanceToNode(final ArrayList<Node> arrayList, final int executeTillNodeId) {
        // Find distance of each node from a starting node to the executeTill node.
        // Sort the distance to get the one with the shortest distance.
        // Order the node arrayList based on this shortest distance method.

        NodeIndexDistance[] distances = new NodeIndexDistance[arrayList.size()];
        int idx = 0;
        for (Node node : arrayList) {
            int distance = node.distanceToNode(executeTillNodeId, 0);
            if (distance < 0) {
                // make it large so that we don't pick this node afterwards
                distance = 10000000;
            }
            distances[idx] = new NodeIndexDistance(idx, distance);
            idx++;
        }

        logger.info("Executing Node : Printing before sorting : " + distances.toString());
        printDistances(distances);

        Arrays.sort(distances);

        logger.info("Executing Node : Printing after sorting : " + distances.toString());
        printDistances(distances);

        ArrayList<Node> result = new ArrayList<Node>();
        for (int i = 0; i < distances.length; i++) {
            Node temp = arrayList.get(distances[i].index);
            result.add(temp);
            logger.info("Executing Node : Printing ordered node : " + temp.id + "::" + temp.name);
        }

        return result;
    }

    private static void printDistances(NodeIndexDistance[] distances) {
        for (int i = 0; i < distances.length; i++) {
            logger.info("Executing Node :: " + distances[i].toString());
        }
    }

    public ArrayList<Node> startingNodesToExecute(final int executeTillNodeId) {
        if (executeTillNodeId >= 0) {
            // get executeTill in focus
            return startingNodesToExecuteForExecuteTill(executeTillNodeId);
        }

        ArrayList<Node> arrayList = new ArrayList<Node>();

        // The collection of nodes for which the numIncomingEdges value is 0 are starting nodes
        for (Node node : nodes) {
            if (node.numIncomingEdges == 0) {
                arrayList.add(node);
            }
        }
        return arrayList;
    }

    public Node getNode(final int id) {
        // Return the Node object associated with the given Node id
        for (Node node : nodes) {
            if (node.id == id) {
                return node;
            }
        }
        return null;
    }

    public ArrayList<FireSchema> getInputSchema(final Workflow workflow, final int nodeId) {
        logger.info("Workflow::getInputSchema() : Getting input schema for Node :: " + nodeId);

        // Resetting the next nodes, so that if workflow editor has moved the connections, things are updated.
        clearNextNodes();
        setNextNodes();
        setNumIncomingConnections();

        // Resetting the nodeExecuted for runtime purposes
        clearNodeExecuted();

        // Start traversing from each starting node. Once we find any starting node that had this node in between.
        ArrayList<Node> startingNodes = startingNodesToExecute(nodeId);
        for (Node node : startingNodes) {
            node.nodeExecuted = true;

            ArrayList<FireSchema> schema = node.getInputSchema(workflow, nodeId, new FireSchema(), -1);
            if (schema != null) {
                return schema;
            }
        }

        return null;
    }

    public FireSchema getOutputSchema(final Workflow workflow, final int nodeId) {
        // Resetting the next nodes, so that if workflow editor has moved the connections, things are updated.
        clearNextNodes();
        setNextNodes();
        setNumIncomingConnections();

        // Resetting the nodeExecuted for runtime purposes
        clearNodeExecuted();

        // Start traversing from each dataset node. Once we find any dataset which had this node in between.
        ArrayList<NodeDataset> datasetNodes = datasetNodes();
        for (NodeDataset nodeDataset : datasetNodes) {
            nodeDataset.nodeExecuted = true;
            FireSchema schema = nodeDataset.getOutputSchema(workflow, nodeId, new FireSchema());
            if (schema != null) {
                return schema;
            }
        }

        return null;
    }

    @JsonIgnore
    public boolean isTraversalCircular() {
        Integer numNodesVisited = 0;
        ArrayList<NodeDataset> datasetNodes = datasetNodes();
        for (NodeDataset nodeDataset : datasetNodes) {
            boolean result = nodeDataset.isTraversalCircular(numNodesVisited);
            if (result) {
                return true;
            }
        }
        return false;
    }

    public void clearNextNodes() {
        for (Node node : nodes) {
            node.nextNodes = new ArrayList<>();
        }
    }

    public void clearNodeExecuted() {
        for (Node node : nodes) {
            node.nodeExecuted = false;
        }
    }

    public void setNextNodes() {
        // sort the edges so that nextNodes are in order
        Collections.sort(edges);

        for (Edge e : edges) {
            Node from = getNode(e.from);
            Node to = getNode(e.to);
            from.addNextNode(e.id, to);
        }
    }

    public void setNumIncomingConnections() {
        for (Node n : nodes) {
            n.numIncomingEdges = 0;
        }
        for (Edge e : edges) {
            Node from = getNode(e.from);
            Node to = getNode(e.to);
            to.numIncomingEdges++;
        }
    }

    public ArrayList<Node> getParentNodes(Node node) {
        ArrayList<Node> parentNodes = new ArrayList<Node>();
        int nodeId = node.id;
        for (Edge e : edges) {
            if (e.to == nodeId) {
                Node from = getNode(e.from);
                parentNodes.add(from);
            }
        }
        return parentNodes;
    }

    public boolean canNodeRunSynchronous(JobContext jobContext) {
        // A node can be synchronously executed only when the executeTillNodeId
        // and all its parent nodes can be synchronously executed
        boolean result = true;

        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            int executeTillNodeId = jobContext.executeTillNodeId;
            Node executeTillNode = getNode(executeTillNodeId);
            if (executeTillNode != null) {
                if (executeTillNode.canRunSynchronous() == false) {
                    result = false;

                    final WorkflowContext ctx = jobContext.workflowctx();
                    ctx.outHeader(executeTillNode, "Cannot execute " + executeTillNode.getClass().getName() + " Node in Workflow Editor");
                    return result;
                }

                // all parent nodes should be executing synchronously
                ArrayList<Node> parentNodes = getParentNodes(executeTillNode);
                for (int i = 0; i < parentNodes.size(); i++) {
                    Node temp = parentNodes.get(i);

                    if (temp.canRunSynchronous() == false) {
                        result = false;
                        final WorkflowContext ctx = jobContext.workflowctx();

                        ctx.outHeader(executeTillNode, "Cannot execute " + executeTillNode.getClass().getName() + " Node in Workflow Editor");
                        return result;
                    }
                }
            }
        }

        return result;
    }

    public void outputSparkContextDetails(JobContext jobContext) {
        String applicationId = jobContext.sc().sc().applicationId();
        if (applicationId == null) {
            applicationId = "";
        }

        NodeALS tempNode = new NodeALS(88, "Text");
        OutputText text = new OutputText(tempNode.id, "applicationId", applicationId);
        jobContext.workflowctx().outText(tempNode, text);

        scala.Option<String> uiWebUrlOption = jobContext.sc().sc().uiWebUrl();
        if (uiWebUrlOption.isDefined()) {
            String uiWebUrl = uiWebUrlOption.get();
            tempNode = new NodeALS(98, "Text");
            text = new OutputText(tempNode.id, "uiWebUrl", uiWebUrl);
            jobContext.workflowctx().outText(tempNode, text);
        }
    }

    public void execute(JobContext jobContext) throws Exception {
        outputSparkContextDetails(jobContext);

        // set the workflow to jobContext
        jobContext.workflow = this;
        jobContext.setParametersAndVariables();

        // Resetting the next nodes, so that if workflow editor has moved the connections, things are updated.
        clearNextNodes();
        setNextNodes();
        setNumIncomingConnections();

        // Resetting the nodeExecuted for runtime purposes
        clearNodeExecuted();

        boolean result = canNodeRunSynchronous(jobContext);
        if (result == false) {
            return;
        }

        ArrayList<Node> startingNodesToExecute = startingNodesToExecute(jobContext.executeTillNodeId);

        ArrayList<Node> nonStreamingNodes = new ArrayList<Node>();
        ArrayList<Node> streamingNodes = new ArrayList<Node>();

        for (int i = 0; i < startingNodesToExecute.size(); i++) {
            Node temp = startingNodesToExecute.get(i);
            if (temp instanceof NodeStreaming) {
                streamingNodes.add(temp);
            } else {
                nonStreamingNodes.add(temp);
            }
        }

        executeNodes(jobContext, nonStreamingNodes);

        // Now execute the streaming nodes
        executeNodes(jobContext, streamingNodes);

        // successfully executed the workflow.
        jobContext.workflowctx().outSuccess(new NodeALS(99999, "Success"), "Successfully finished executing the workflow");

        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            return;
        }

        boolean isH2O = this.isH2OWorkflow();
        if (isH2O) {
            try {
                // Stop the H2OContext
                SparkContext sc = jobContext.session().sparkContext();
                H2OContext h2oContext = H2OContext.getOrCreate(sc);
                h2oContext.stop(true);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private void executeNodes(JobContext jobContext, ArrayList<Node> startingNodesToExecute) throws Exception {
        // Now execute the nodes
        try {
            for (Node startingNode : startingNodesToExecute) {
                if (jobContext.stopExecution) {
                    break;
                }

                if (jobContext.workflowctx().messageFromUI.equals("stop")) {
                    logger.info("Received message to stop executing the workflow. So not executing any more nodes.");
                    break;
                }

                jobContext.workflowctx().outHeader(startingNode, startingNode.getExecutingString());

                startingNode.nodeExecuted = true;
                startingNode.execute(jobContext);
            }
        } catch (Throwable ex) {
            logger.error(ex.getMessage(), ex);

            String messageToDisplay = ExceptionUtil.getMessageToDisplay(ex);
            jobContext.workflowctx().outFailure(new NodeALS(10, "Failure"), "Received an Exception : " + messageToDisplay);

            throw ex;
        }
    }

    public void addNode(final Node node) {
        if (doesNodeExist(node) == false) {
            nodes.add(node);
        }
    }

    public boolean doesNodeExist(final Node node) {
        for (Node n : nodes) {
            if (node.id == n.id) {
                return true;
            }
        }
        return false;
    }

    public void addLink(Node from, Node to) throws Exception {
        // Add an edge from node with id = fromNodeId to node with id = toNodeId
        Edge edge = new Edge(from.id, to.id);
        edge.id = edges.size();

        if (from.id == to.id) {
            throw new Exception("An edge cannot be from one Node to the same Node");
        }

        // check for correctness
        Node temp = getNode(from.id);
        if (temp != null) {
            if (temp.id == from.id) {
                // require node names to be the same
                if (temp.name.equals(from.name) == false) {
                    throw new Exception("Conflicting node id : " + from.id);
                }
            }
        }

        temp = getNode(to.id);
        if (temp != null) {
            // require node names to be the same
            if (temp.id == to.id) {
                if (temp.name.equals(to.name) == false) {
                    throw new Exception("Conflicting node id : " + to.id);
                }
            }
        }

        edges.add(edge);

        // add nodes to the node arraylist
        if (doesNodeExist(from) == false) {
            nodes.add(from);
        }
        if (doesNodeExist(to) == false) {
            nodes.add(to);
        }
    }

    public String tojson() throws Exception {
        return Serializer.tojson(this);
    }

    public static Workflow fromjson(String json) throws Exception {
        return Serializer.fromjson(json);
    }
}

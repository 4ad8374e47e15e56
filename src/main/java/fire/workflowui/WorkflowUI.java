package fire.workflowui;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A workflow as the workflow editor saves it: its nodes and edges, the details of the datasets its
 * nodes read, and its parameters ("key=value key2=value2").
 */
public class WorkflowUI {
    private String name = "";
    private List<NodeUI> nodes = new ArrayList<>();
    private List<EdgeUI> edges = new ArrayList<>();
    private List<DataSetDetailUI> dataSetDetails = new ArrayList<>();
    private String parameters = "";

    public static WorkflowUI fromJSON(String json) {
        return new Gson().fromJson(json, WorkflowUI.class);
    }

    public String getName() {
        return name;
    }

    public List<NodeUI> getNodes() {
        return nodes;
    }

    public List<EdgeUI> getEdges() {
        return edges;
    }

    public List<DataSetDetailUI> getDataSetDetails() {
        return dataSetDetails;
    }

    public String getParameters() {
        return parameters;
    }
}

package fire.nodes.etl;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.output.Output;
import fire.output.OutputText;
import fire.spark.CreateSparkContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;
import fire.workflowengine.WorkflowContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a workflow from its nodes' JSON (single quotes for double ones) and runs it till a node,
 * as the HTTP back end's executeWorkflowLocallySynchronous does.
 */
public class EtlWorkflows {

    public static String cars(int id) {
        return node("fire.nodes.dataset.NodeDatasetStructured", id, "'path':'data/cars.csv','schema':['fire.workflowengine.FireSchema',{'colNames':['id','label','f1','f2'],"
            + "'colTypes':['INTEGER','INTEGER','DOUBLE','DOUBLE'],'colFormats':['','','',''],"
            + "'colMLTypes':['NUMERIC','NUMERIC','NUMERIC','NUMERIC']}]");
    }

    public static String people(int id) {
        return node("fire.nodes.dataset.NodeDatasetStructured", id, "'path':'data/people.json','datasetType':'JSON'");
    }

    public static String events(int id) {
        return node("fire.nodes.dataset.NodeDatasetStructured", id, "'path':'src/test/resources/etl/events.csv','header':true,'schema':['fire.workflowengine.FireSchema',"
            + "{'colNames':['ip','ts','text'],'colTypes':['STRING','STRING','STRING'],'colFormats':['','',''],"
            + "'colMLTypes':['TEXT','TEXT','TEXT']}]");
    }

    /** A node of fire.nodes.etl (or of the package named) with its fields. */
    public static String node(String cls, int id, String fields) {
        String name = cls.contains(".") ? cls : "fire.nodes.etl." + cls;
        return "['" + name + "',{'id':" + id + ",'name':'n" + id + "'" + (fields.isEmpty() ? "" : "," + fields) + "}]";
    }

    /** The workflow of the nodes, with an edge from each first to each second id, in edge id order. */
    public static Workflow workflow(int[] fromTo, String... nodes) throws Exception {
        StringBuilder edges = new StringBuilder();
        for (int i = 0; i < fromTo.length; i += 2) {
            edges.append(i == 0 ? "" : ",").append("['fire.workflowengine.Edge',{'id':" + i / 2 + ",'from':" + fromTo[i]
                    + ",'to':" + fromTo[i + 1] + "}]");
        }
        String json = "['fire.workflowengine.Workflow',{'name':'etl','nodes':['java.util.ArrayList',[" + String.join(",", nodes)
                + "]],'edges':['java.util.ArrayList',[" + edges + "]]}]";
        return Workflow.fromjson(json.replace('\'', '"'));
    }

    static class Collector extends WorkflowContext {
        final List<Output> outputs = new ArrayList<>();

        @Override
        protected void send(Output output) {
            outputs.add(output);
        }
    }

    static Collector run(Workflow wf, int nodeId, boolean schema) throws Exception {
        Collector ctx = new Collector();
        JobContext jobContext = new JobContextImpl(CreateSparkContext.createSession(new String[0]), ctx);
        jobContext.runningOn = JobContext.RUNNING_LOCALLY_SYNCHRONOUS;
        jobContext.executeTillNodeId = nodeId;
        jobContext.gettingOutputSchmemaOfNode = schema;
        wf.execute(jobContext);
        return ctx;
    }

    /** The rows the node hands on, sorted, one a line, with single quotes. */
    public static String rows(Workflow wf, int nodeId) throws Exception {
        for (Output output : run(wf, nodeId, false).outputs) {
            if (output instanceof OutputText && output.id == nodeId) {
                String text = output.text.substring(1, output.text.length() - 1);
                String[] rows = text.isEmpty() ? new String[0] : text.split("(?<=\\}),(?=\\{)");
                Arrays.sort(rows);
                return String.join("\n", rows).replace('"', '\'');
            }
        }
        return null;
    }

    /** The schema of the frame the node hands on, as "name:TYPE ...". */
    public static String schema(Workflow wf, int nodeId) throws Exception {
        return text(run(wf, nodeId, true).outputSchema);
    }

    /** The node's getOutputSchema in the workflow, as "name:TYPE ...". */
    public static String outputSchema(Workflow wf, int nodeId) {
        return text(wf.getOutputSchema(wf, nodeId));
    }

    static String text(FireSchema schema) {
        List<String> cols = new ArrayList<>();
        for (int i = 0; i < schema.colNames.length; i++) {
            cols.add(schema.colNames[i] + ":" + schema.colTypes[i]);
        }
        return String.join(" ", cols);
    }

    /** The ids of the rows, in order, such as "1 2 3". */
    public static String ids(String rows) {
        List<Integer> ids = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("'id':(\\d+)").matcher(rows);
        while (m.find()) {
            ids.add(Integer.parseInt(m.group(1)));
        }
        ids.sort(null);
        return ids.toString().replaceAll("[\\[\\],]", "");
    }

    /** The message of the error that ends the run. */
    public static String error(Workflow wf, int nodeId) {
        try {
            run(wf, nodeId, false);
            return "no error";
        } catch (Throwable ex) {
            return ex.getMessage();
        }
    }
}

package fire.nodes.ml;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.httpserver.SynchronousWorkflowContext;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.nodes.etl.NodeRegexTokenizer;
import fire.spark.CreateSparkContext;
import fire.workflowengine.DatasetType;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.util.List;

import org.apache.spark.sql.Row;

/**
 * What the ML node tests share: the data set of data/messages.json, its words, and a run of a
 * workflow that keeps its messages.
 */
class MlWorkflows {

    static NodeDatasetStructured messages(int id) {
        return new NodeDatasetStructured(id, "messages", "data/messages.json", DatasetType.JSON, ",",
                "id label text cat features", "int double string double vectorudt",
                "numeric numeric text numeric numeric");
    }

    /** messages (1) then their words (2). */
    static Workflow words(Workflow wf) throws Exception {
        wf.addLink(messages(1), new NodeRegexTokenizer(2, "words", "text", "\\s+", false, "words"));
        return wf;
    }

    /** Runs the workflow and returns all its messages as one text. */
    static String run(Workflow wf) throws Exception {
        SynchronousWorkflowContext ctx = new SynchronousWorkflowContext();
        JobContext jobContext = new JobContextImpl(CreateSparkContext.createSession(new String[0]), ctx);
        wf.execute(jobContext);
        return String.join("\n", ctx.resultsJson);
    }

    static List<Row> rows(Node sink, String... cols) {
        return sink.dataFrame.orderBy("id").selectExpr(cols).collectAsList();
    }
}

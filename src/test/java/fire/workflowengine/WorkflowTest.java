/*
 * Exercises Workflow on data/cars.csv: running till a node, reading a node's output schema, a node
 * with two parents, split routing, dataset read options and the JSON round trip. runTill sets the
 * run mode, the node to stop at and the schema flag on the JobContext before execute. It returns
 * the SynchronousWorkflowContext, whose resultsJson and outputSchema the tests read.
 */
package fire.workflowengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.httpserver.SynchronousWorkflowContext;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.nodes.etl.NodeColumnFilter;
import fire.nodes.etl.NodeJoinUsingColumn;
import fire.nodes.etl.NodeRowFilter;
import fire.nodes.ml.NodeSplit;
import fire.spark.CreateSparkContext;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class WorkflowTest {

    /**
     * The id goes into the name so two datasets in one workflow have different names.
     */
    static NodeDatasetStructured cars(int id) {
        return new NodeDatasetStructured(id, "cars " + id, "data/cars.csv", DatasetType.CSV, ",",
                "id label f1 f2", "int int double double", "numeric numeric numeric numeric");
    }

    static Workflow filterWorkflow() throws Exception {
        Workflow wf = new Workflow();
        // The row filter keeps f2 < 100, and the column filter after it (id 3) keeps only id and
        // f1.
        NodeRowFilter filter = new NodeRowFilter(2, "fast", "f2 < 100");
        wf.addLink(cars(1), filter);
        wf.addLink(filter, new NodeColumnFilter(3, "cols", "id f1"));
        return wf;
    }

    static SynchronousWorkflowContext runTill(Workflow wf, int nodeId, boolean schema) throws Exception {
        SynchronousWorkflowContext ctx = new SynchronousWorkflowContext();
        JobContext jobContext = new JobContextImpl(CreateSparkContext.createSession(new String[0]), ctx);
        // Local synchronous mode with executeTillNodeId stops the run at that node; with schema
        // true the tests read the node's schema from outputSchema.
        jobContext.runningOn = JobContext.RUNNING_LOCALLY_SYNCHRONOUS;
        jobContext.executeTillNodeId = nodeId;
        jobContext.gettingOutputSchmemaOfNode = schema;
        wf.execute(jobContext);
        return ctx;
    }

    @Test
    public void runTillNodeSendsItsRowsAndStops() throws Exception {
        SynchronousWorkflowContext ctx = runTill(filterWorkflow(), 2, false);
        String all = String.join("\n", ctx.resultsJson);
        // Rows come as JSON inside a JSON string, hence the escaped quotes; the car with id 2 has
        // f2 95.0 and passes f2 < 100.
        assertTrue(all.contains("{\\\"id\\\":2,\\\"label\\\":1,\\\"f1\\\":3.1,\\\"f2\\\":95.0}"), all);
        // Running till node 2 means the column filter, node 3, never runs.
        assertTrue(!all.contains("Executing NodeColumnFilter"), all);
        // The car with id 1 does not pass f2 < 100, so its row is absent.
        assertTrue(!all.contains("{\\\"id\\\":1,"), all);
    }

    @Test
    public void runTillNodeGivesItsSchema() throws Exception {
        SynchronousWorkflowContext ctx = runTill(filterWorkflow(), 3, true);
        // Node 3 keeps id and f1, which keep the int and double types the dataset gives them.
        assertArrayEquals(new String[] {"id", "f1"}, ctx.outputSchema.colNames);
        assertArrayEquals(new FireSchema.Type[] {FireSchema.Type.INTEGER, FireSchema.Type.DOUBLE}, ctx.outputSchema.colTypes);
    }

    @Test
    public void nodeWithTwoParentsRunsOnceBothHaveRun() throws Exception {
        Workflow wf = new Workflow();
        // Join node 5 has two parents: cars 1 directly and cars 2 through the f2 > 100 filter (id
        // 3).
        NodeJoinUsingColumn join = new NodeJoinUsingColumn(5, "join", "id");
        NodeRowFilter slow = new NodeRowFilter(3, "slow", "f2 > 100");
        wf.addLink(cars(1), join);
        wf.addLink(cars(2), slow);
        wf.addLink(slow, join);

        SynchronousWorkflowContext ctx = runTill(wf, 5, true);
        // Joining on id keeps one id and both sides' label, f1 and f2: 1 + 3 + 3 = 7 columns.
        assertArrayEquals(new String[] {"id", "label", "f1", "f2", "label", "f1", "f2"}, ctx.outputSchema.colNames);

        ArrayList<FireSchema> inputs = wf.getInputSchema(wf, 5);
        // One input schema per parent, so the join gets 2.
        assertEquals(2, inputs.size());
        assertEquals(7, wf.getOutputSchema(wf, 5).colNames.length);

        ctx = runTill(wf, 5, false);
        String all = String.join("\n", ctx.resultsJson);
        // Splitting on the text gives one more piece than it has matches, so the minus one counts
        // the join runs: exactly one.
        assertEquals(1, all.split("Executing NodeJoinUsingColumn").length - 1, all);
        // Only ids whose second-side car passed f2 > 100 are joined, so 130.0 shows up and 95.0,
        // from a car that fails that filter, does not.
        assertTrue(all.contains("\\\"f2\\\":130.0"), all);
        assertTrue(!all.contains("\\\"f2\\\":95.0"), all);
    }

    @Test
    public void splitHandsTheIthPartToTheIthNextNode() throws Exception {
        Workflow wf = new Workflow();
        NodeSplit split = new NodeSplit(2, "split");
        // Two equal fractions make two parts; node 3 is the first child and gets the first, node 4
        // the second.
        split.fractions = "0.5 0.5";
        wf.addLink(cars(1), split);
        wf.addLink(split, new NodeRowFilter(3, "first", "true"));
        wf.addLink(split, new NodeRowFilter(4, "second", "true"));

        String first = String.join("\n", runTill(wf, 3, false).resultsJson);
        String second = String.join("\n", runTill(wf, 4, false).resultsJson);
        int rows = 0;
        for (int id = 1; id <= 10; id++) {
            String row = "{\\\"id\\\":" + id + ",";
            // Comparing two booleans with != is true only when exactly one is true, so each of ids
            // 1 to 10 lands in exactly one part.
            assertTrue(first.contains(row) != second.contains(row), row + "\n" + first + "\n" + second);
            rows += first.contains(row) ? 1 : 0;
        }
        // Neither part may be empty or hold all ten rows.
        assertTrue(rows > 0 && rows < 10, first);
    }

    @Test
    public void datasetLeavesOutFilteredLinesAndTakesItsReadOptions(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        java.nio.file.Path file = dir.resolve("cars.csv");
        // The file has a header, a line with "#" and a quoted value with the separator inside it.
        java.nio.file.Files.write(file, "id;name\n# exported today\n1;'a;b'\n2;c\n".getBytes());
        NodeDatasetStructured dataset = new NodeDatasetStructured(1, "cars", file.toString(), DatasetType.CSV, ";",
                "id name", "int string", "numeric text");
        dataset.header = true;
        // The "#" line is dropped before parsing, and the quote option makes 'a;b' one field
        // instead of two.
        dataset.filterLinesContaining = "#";
        dataset.readOptions = "{\"quote\":\"'\"}";
        Workflow wf = new Workflow();
        wf.addLink(dataset, new NodeRowFilter(2, "all", "true"));

        String all = String.join("\n", runTill(wf, 2, false).resultsJson);
        // The two data rows should come out with the header used as names, e.g. id 1 with name
        // a;b.
        assertTrue(all.contains("[{\\\"id\\\":1,\\\"name\\\":\\\"a;b\\\"},{\\\"id\\\":2,\\\"name\\\":\\\"c\\\"}]"), all);
    }

    @Test
    public void workflowJsonRoundTrip() throws Exception {
        Workflow wf = filterWorkflow();
        Workflow back = Workflow.fromjson(wf.tojson());
        // Writing the copy gives the same JSON as the original.
        assertEquals(wf.tojson(), back.tojson());
        NodeDatasetStructured dataset = (NodeDatasetStructured) back.nodes.get(0);
        assertEquals("data/cars.csv", dataset.path);
        assertArrayEquals(new String[] {"id", "label", "f1", "f2"}, dataset.schema.colNames);
        assertEquals("f2 < 100", ((NodeRowFilter) back.nodes.get(1)).conditionExpr);
        assertEquals(2, back.edges.size());
        // Edge 1 is the link from the row filter to the column filter, so it leads to 3.
        assertEquals(3, back.edges.get(1).to);

        // a class outside the engine and the JDK's collections is not made from the JSON
        String other = wf.tojson().replaceFirst("java.util.ArrayList", "javax.management.AttributeList");
        assertThrows(com.fasterxml.jackson.databind.exc.InvalidTypeIdException.class, () -> Workflow.fromjson(other));
    }
}

/*
 * Tests nodes that hand work to code outside Java: Scala and Jython snippets, Python scripts,
 * shell commands, a script fed each row, a GeoIP lookup and the Hive command line. Each test
 * builds its node and passes it to run. run links the node behind a CSV dataset in a new Workflow,
 * executes it on a fresh Spark session up to that node, and joins every message of the
 * SynchronousWorkflowContext into one string. The assertions search that string for JSON rows
 * whose quotes arrive as backslash-quote. Scripts are first written by script into the directory
 * shared by the class.
 */
package fire.nodes.etl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.httpserver.SynchronousWorkflowContext;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.spark.CreateSparkContext;
import fire.workflowengine.DatasetType;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OutsideCodeNodesTest {

    /**
     * Static, so JUnit makes one directory for the whole class, and every test's scripts and files
     * sit side by side in it.
     */
    @TempDir
    static Path dir;

    /**
     * The dataset always has id 1, so any node under test needs another id; the tests use 2.
     */
    static NodeDatasetStructured cars() {
        return new NodeDatasetStructured(1, "cars", "data/cars.csv", DatasetType.CSV, ",",
                "id label f1 f2", "int int double double", "numeric numeric numeric numeric");
    }

    /** Runs dataset -> node, till the node, and gives all the messages of the run. */
    static String run(Node dataset, Node node, int runningOn) throws Exception {
        Workflow wf = new Workflow();
        wf.addLink(dataset, node);
        SynchronousWorkflowContext ctx = new SynchronousWorkflowContext();
        JobContext jobContext = new JobContextImpl(CreateSparkContext.createSession(new String[0]), ctx);
        // Every test passes RUNNING_LOCALLY_SYNCHRONOUS except the Hive one, which needs
        // RUNNING_LOCALLY.
        jobContext.runningOn = runningOn;
        jobContext.executeTillNodeId = node.id;
        wf.execute(jobContext);
        // The messages are joined with newlines, so one contains check can match text from any
        // message of the run.
        return String.join("\n", ctx.resultsJson);
    }

    static String run(Node node) throws Exception {
        return run(cars(), node, JobContext.RUNNING_LOCALLY_SYNCHRONOUS);
    }

    /**
     * Writes the text under the given name and marks it executable, so a node can start it through
     * its shebang line. It returns the absolute path, which the nodes receive and which hello.py
     * prints back through sys.argv[0].
     */
    static String script(String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), text.getBytes());
        file.setExecutable(true);
        return file.getAbsolutePath();
    }

    @Test
    public void scalaCodeMakesTheViewOutDF() throws Exception {
        NodeScala scala = new NodeScala(2, "scala");
        // The code must register its result as the view outDF. The filter f2 < 100 drops id 1 and
        // keeps id 2, whose f1 of 3.1 doubled gives the expected 6.2.
        scala.code = "inDF.filter(\"f2 < 100\").selectExpr(\"id\", \"f1 * 2 as f1x2\").createOrReplaceTempView(\"outDF\")";
        String all = run(scala);
        assertTrue(all.contains("{\\\"id\\\":2,\\\"f1x2\\\":6.2}"), all);
        // Checking that id 1 is absent shows the node's output is the filtered view, not inDF
        // passed through.
        assertTrue(!all.contains("{\\\"id\\\":1,"), all);

        // A call to a missing method must fail the run, with a message naming both the Scala node
        // and the method.
        scala.code = "inDF.noSuchMethod()";
        Exception e = assertThrows(Exception.class, () -> run(scala));
        assertTrue(e.getMessage().contains("Error in running the Scala node") && e.getMessage().contains("noSuchMethod"), e.getMessage());
    }

    @Test
    public void jythonCodeMakesOutDF() throws Exception {
        NodeJython jython = new NodeJython(2, "jython");
        // The snippet gets spark and inDF and must assign outDF. The count from fire_temp_table is
        // put into every output row, and the assertion expects it to be 10.
        jython.code = "n = spark.sql('select count(*) from fire_temp_table').first().getLong(0)\n"
                + "outDF = inDF.filter('f2 < 100').selectExpr('id', '%d as n' % n)\n";
        String all = run(jython);
        assertTrue(all.contains("{\\\"id\\\":2,\\\"n\\\":10}"), all);
        assertTrue(!all.contains("{\\\"id\\\":1,"), all);

        // A Python exception inside the snippet must come out of the run, with the Python error
        // name in the exception's text.
        jython.code = "outDF = 1 / 0";
        Exception e = assertThrows(Exception.class, () -> run(jython));
        assertTrue(e.toString().contains("ZeroDivisionError"), e.toString());
    }

    @Test
    public void scriptAndCommandOutputArrivesAsMessages() throws Exception {
        String py = script("hello.py", "import sys\nprint('hello from ' + sys.argv[0])\n");
        String all = run(new NodePythonScript(2, "python", py, "python3"));
        assertTrue(all.contains("hello from " + py), all);
        // The dataset's own row with id 1 and label 0 also shows up among the messages, next to
        // the script's output.
        assertTrue(all.contains("{\\\"id\\\":1,\\\"label\\\":0"), all);

        all = run(new NodeShellCommand(2, "shell", "echo shell says hi"));
        assertTrue(all.contains("shell says hi"), all);
        // more output than the pipe holds
        all = assertTimeoutPreemptively(Duration.ofMinutes(1), () -> run(new NodeShellCommand(2, "shell", "seq 1 300000")));
        // Output lines reach the message as escaped newlines, so the last two numbers appear as
        // backslash-n-separated text. Only the tail of the string is shown on failure, because it
        // is long.
        assertTrue(all.contains("\\n299999\\n300000\\n"), all.substring(all.length() - 300));

        String failing = script("fail.py", "raise SystemExit('script gave up')\n");
        Exception e = assertThrows(Exception.class, () -> run(new NodePythonScript(2, "python", failing, "python3")));
        // SystemExit with a string makes Python exit with status 1, and the error must quote that
        // status.
        assertTrue(e.getMessage().contains("exit code 1"), e.getMessage());
        e = assertThrows(Exception.class, () -> run(new NodeShellCommand(2, "shell", "ls /no/such/dir")));
        // ls on a missing directory exits with 2, so here the reported code follows the command
        // rather than being fixed.
        assertTrue(e.getMessage().contains("exit code 2"), e.getMessage());
        // A command that cannot be started at all must surface as an IOException, not as an
        // exit-code error.
        assertThrows(java.io.IOException.class, () -> run(new NodeShellCommand(2, "shell", "no-such-command")));
    }

    @Test
    public void eachRowIsPipedThroughTheScript() throws Exception {
        // The script receives each row on stdin as bracketed, comma-separated text, and prints
        // "row " plus the first field. The row with id 1 thus becomes "row 1".
        String py = script("pipe.py", "#!/usr/bin/env python3\nimport sys\n"
                + "for line in sys.stdin:\n    print('row ' + line.strip().strip('[]').split(',')[0])\n");
        String all = run(new NodePythonRunOnDriver(2, "pipe", py));
        // Each printed line comes back as a row with the single column col1.
        assertTrue(all.contains("{\\\"col1\\\":\\\"row 1\\\"}") && all.contains("{\\\"col1\\\":\\\"row 10\\\"}"), all);

        String failing = script("pipefail.sh", "#!/bin/sh\nexit 3\n");
        // A script exiting with 3 must fail the run, whatever language it is written in.
        assertThrows(Exception.class, () -> run(new NodePythonRunOnDriver(2, "pipe", failing)));
    }

    @Test
    public void countryOfEachIp() throws Exception {
        // A one-column CSV with no header, one IP per line.
        Files.write(dir.resolve("ips.csv"), "8.8.8.8\n81.2.69.160\n".getBytes());
        NodeDatasetStructured ips = new NodeDatasetStructured(1, "ips", dir.resolve("ips.csv").toString(), DatasetType.CSV, ",",
                "ip", "string", "text");
        NodeGeoIP_Old geo = new NodeGeoIP_Old(2, "geo", "ip");
        // The expected country names are what this database on the test machine returns for the
        // two addresses.
        geo.path = "/usr/share/GeoIP/GeoIP.dat";
        String all = run(ips, geo, JobContext.RUNNING_LOCALLY_SYNCHRONOUS);
        // The node keeps ip and adds the country under the column name given as geo.
        assertTrue(all.contains("{\\\"ip\\\":\\\"8.8.8.8\\\",\\\"geo\\\":\\\"United States\\\"}"), all);
        assertTrue(all.contains("{\\\"ip\\\":\\\"81.2.69.160\\\",\\\"geo\\\":\\\"United Kingdom\\\"}"), all);
    }

    @Test
    public void hiveQLRunsThroughTheHiveCommandLine() throws Exception {
        // The apostrophe inside double quotes must reach Hive unchanged. The result line is the
        // two values tab-separated: it's and 42 from 40 + 2.
        NodeRunHiveQL hive = new NodeRunHiveQL(2, "hive", "select \"it's\", 40 + 2\n");
        String all = run(cars(), hive, JobContext.RUNNING_LOCALLY);
        assertTrue(all.contains("it's\\t42"), all);
    }
}

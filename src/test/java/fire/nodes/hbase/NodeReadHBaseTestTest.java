/*
 * Starts a ZooKeeper and HBase mini cluster on the local file system, writes two customer rows
 * into family c, flushes them, and saves the cluster's configuration as an hbase-site.xml for
 * NodeReadHBaseTest. The workflow of read node and view node then runs twice. The first run stops
 * at node 1 so that the rows can be checked in the messages. The second runs in full on a fresh
 * session so that SQL on the view hbase_customers can be checked. Both clusters are shut down in
 * finally, HBase before the ZooKeeper it was started on.
 */
package fire.nodes.hbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.httpserver.SynchronousWorkflowContext;
import fire.nodes.etl.NodeRegisterTempTable;
import fire.spark.CreateSparkContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NodeReadHBaseTestTest {

    @Test
    public void readsTheRowsByClientScanAndByTableInputFormat(@TempDir Path dir) throws Exception {
        HBaseTestingUtility hbase = new HBaseTestingUtility();
        hbase.getConfiguration().set("hbase.master.hostname", "127.0.0.1");
        hbase.getConfiguration().set("hbase.regionserver.hostname", "127.0.0.1");
        // HBase on the local file system: no HDFS mini cluster, whose Hadoop would clash with Spark's
        hbase.getConfiguration().setBoolean("hbase.unsafe.stream.capability.enforce", false);
        // a file system of HBase's own: the cached one of the tests before may have lost its shutdown hook, which HBase would stop on
        hbase.getConfiguration().setBoolean("fs.file.impl.disable.cache", true);
        hbase.getConfiguration().setBoolean("fs.hdfs.impl.disable.cache", true);
        // ZooKeeper must be running before HBase starts, since HBase registers there.
        hbase.startMiniZKCluster();
        hbase.startMiniHBaseCluster();
        try {
            Table table = hbase.createTable(TableName.valueOf("customer"), "c");
            // Each entry is row key, name and age. The age is written as the text bytes of "42" or
            // "7" and read back as an INTEGER column.
            String[][] rows = {{"r1", "ann", "42"}, {"r2", "bob", "7"}};
            for (String[] row : rows) {
                Put put = new Put(Bytes.toBytes(row[0]));
                put.addColumn(Bytes.toBytes("c"), Bytes.toBytes("name"), Bytes.toBytes(row[1]));
                put.addColumn(Bytes.toBytes("c"), Bytes.toBytes("age"), Bytes.toBytes(row[2]));
                table.put(put);
            }
            // on disk, as a region's size comes from its files and Spark leaves out splits of size 0
            hbase.flush(TableName.valueOf("customer"));
            Path site = dir.resolve("hbase-site.xml");
            try (OutputStream out = new FileOutputStream(site.toFile())) {
                // writeXml dumps the whole configuration, including the mini ZooKeeper's settings,
                // so the node connects to this cluster.
                hbase.getConfiguration().writeXml(out);
            }

            NodeReadHBaseTest read = new NodeReadHBaseTest(1, "customers");
            read.hbaseSite = site.toString();
            // Names, types, families and formats are parallel arrays matched by index. Both
            // columns are in family c, and neither has a format.
            read.inputColNames = new String[] {"name", "age"};
            read.inputColTypes = new FireSchema.Type[] {FireSchema.Type.STRING, FireSchema.Type.INTEGER};
            read.inputColFamilyNames = new String[] {"c", "c"};
            read.inputColFormats = new String[] {"", ""};
            Workflow wf = new Workflow();
            wf.addLink(read, new NodeRegisterTempTable(2, "view", "hbase_customers"));

            SynchronousWorkflowContext ctx = new SynchronousWorkflowContext();
            JobContext jobContext = new JobContextImpl(CreateSparkContext.createSession(new String[0]), ctx);
            jobContext.runningOn = JobContext.RUNNING_LOCALLY_SYNCHRONOUS;
            // Stopping at the read node leaves the view node unrun in this pass; the rows are
            // checked in the messages instead.
            jobContext.executeTillNodeId = 1;
            wf.execute(jobContext);
            String all = String.join("\n", ctx.resultsJson);
            assertTrue(all.contains("{\\\"name\\\":\\\"ann\\\",\\\"age\\\":42}") && all.contains("{\\\"name\\\":\\\"bob\\\",\\\"age\\\":7}"), all);

            // Runs again on a new session without executeTillNodeId, so the view node runs and
            // registers hbase_customers on that session.
            jobContext = new JobContextImpl(CreateSparkContext.createSession(new String[0]), new SynchronousWorkflowContext());
            wf.execute(jobContext);
            // The order by name fixes the row order, so the list's string form can be compared
            // exactly.
            java.util.List<Row> result = jobContext.session().sql("select name, age from hbase_customers order by name").collectAsList();
            assertEquals("[[ann,42], [bob,7]]", result.toString());
        } finally {
            hbase.shutdownMiniHBaseCluster();
            hbase.shutdownMiniZKCluster();
        }
    }
}

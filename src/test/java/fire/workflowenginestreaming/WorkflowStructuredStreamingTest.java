/*
 * Runs csv-stream.wf through WorkflowExecuteFromFile.main on its own thread, with the file pointed
 * at a temp "in" folder and SeenRows added after its third node. The run reports to a
 * MessageReceiver. The test waits for a query to be active, moves a copy of cars.csv into the
 * folder, waits for five rows, then stops every active query so the run thread can end.
 */
package fire.workflowenginestreaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.execute.WorkflowExecuteFromFile;
import fire.nodes.streaming.SeenRows;
import fire.spark.CreateSparkContext;
import fire.workflowengine.Serializer;
import fire.workflowengine.Workflow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import webserver.MessageReceiver;

public class WorkflowStructuredStreamingTest {

    @Test
    public void aCsvFileDroppedIntoTheFolderGoesThroughTheNodes(@TempDir Path dir) throws Exception {
        SeenRows.rows.clear();
        Path in = Files.createDirectory(dir.resolve("in"));
        // The workflow's watched folder is swapped for the empty temp folder.
        String json = new String(Files.readAllBytes(Path.of("data/workflows/csv-stream.wf"))).replace("/tmp/fire-csv-stream", in.toString());
        Workflow wf = Serializer.fromjson(json);
        wf.addLink(wf.nodes.get(2), new SeenRows(4, "seen"));
        Path file = dir.resolve("stream.wf");
        // main reads the workflow from a file, so the version with SeenRows is written back out.
        Files.write(file, Serializer.tojson(wf).getBytes());

        MessageReceiver receiver = new MessageReceiver(0);
        SparkSession spark = CreateSparkContext.createSession(new String[0]);
        // Clears queries that ended earlier on the shared session, so they are not reported as
        // ended in this run.
        spark.streams().resetTerminated();
        Thread run = new Thread(() -> {
            try {
                WorkflowExecuteFromFile.main(new String[] {"local", "localhost:" + receiver.getPort(), "11", file.toString()});
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        run.start();
        try {
            // Waits up to 120 × 0.5 s = 60 s for a query to be active before any file is put in
            // the folder.
            for (int i = 0; i < 120 && spark.streams().active().length == 0; i++) {
                Thread.sleep(500);
            }
            Files.copy(Path.of("data/cars.csv"), dir.resolve("cars.csv"));
            // The copy is made next to the folder and then moved in atomically, so the stream
            // never sees a half-written file.
            Files.move(dir.resolve("cars.csv"), in.resolve("cars.csv"), StandardCopyOption.ATOMIC_MOVE);
            for (int i = 0; i < 60 && SeenRows.rows.size() < 5; i++) {
                Thread.sleep(1000);
            }
            // Five rows pass the filter, ids 2, 4, 6, 8 and 10 with their f1; sorted as text,
            // "10,3.3" comes first.
            assertEquals(List.of("10,3.3", "2,3.1", "4,3.8", "6,3.5", "8,4.0"), SeenRows.rows.stream().sorted().collect(Collectors.toList()));
            String messages = String.join("\n", receiver.received);
            assertTrue(messages.contains("Executing NodeRowFilter : fast cars"), messages);
        } finally {
            // Stopping the active queries is what lets the run thread end; it is then given up to
            // 60 s to finish.
            for (StreamingQuery query : spark.streams().active()) {
                query.stop();
            }
            run.join(60000);
            receiver.stop();
        }
        // the run waited on the query, and ends with it
        assertTrue(!run.isAlive());
    }
}

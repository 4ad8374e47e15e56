/*
 * Runs WorkflowExecuteFromFile.main on workflow files and checks the JSON messages a
 * MessageReceiver collects. run starts a receiver on a free port and passes its address along with
 * the file and the remaining arguments. It stops the receiver in finally whether main returns or
 * throws. The failure test reads that receiver after run has thrown, and it also calls
 * WorkflowExecuteDatabricks.execute directly on broken workflow JSON.
 */
package fire.execute;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import webserver.MessageReceiver;

public class WorkflowExecuteFromFileTest {

    /**
     * Static so a test can still read what was received after run throws; each call to run
     * replaces it.
     */
    static MessageReceiver receiver;

    static String run(String workflowFile) throws Exception {
        receiver = new MessageReceiver(0);
        try {
            WorkflowExecuteFromFile.main(new String[] {"local", "localhost:" + receiver.getPort(), "7", workflowFile, "--master", "yarn"});
            return String.join("\n", receiver.received);
        } finally {
            receiver.stop();
        }
    }

    @Test
    public void runsAWorkflowFileAndPostsItsMessages() throws Exception {
        String messages = run("data/workflows/csv-filter.wf");
        assertTrue(messages.contains("\"applicationId\""), messages);
        assertTrue(messages.contains("Executing NodeDatasetStructured : cars"), messages);
        assertTrue(messages.contains("Executing NodeRowFilter : fast cars"), messages);
        assertTrue(messages.contains("Executing NodeColumnFilter : id and f1"), messages);
        assertTrue(messages.contains("\"success\""), messages);
    }

    @Test
    public void aConditionThatDoesNotParseEndsInFailure(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // Only the filter condition is made unparsable, so the failure comes from the row filter
        // node while the rest of the workflow stays valid.
        String json = new String(Files.readAllBytes(Path.of("data/workflows/csv-filter.wf"))).replace("f2 < 100", "f2 <<< )");
        Path file = dir.resolve("bad.wf");
        Files.write(file, json.getBytes());
        assertThrows(Exception.class, () -> run(file.toString()));
        // receiver is the stopped receiver of the failed run, and the messages it got before the
        // failure are still there.
        String messages = String.join("\n", receiver.received);
        assertTrue(messages.contains("\"failure\""), messages);
        assertTrue(!messages.contains("\"success\""), messages);

        // A file that isn't workflow JSON also makes main throw.
        assertThrows(Exception.class, () -> run("README.md"));
        // execute takes the JSON itself and reports the failure in the string it returns instead
        // of throwing. Only the port of the stopped receiver from the run above is used here.
        assertTrue(WorkflowExecuteDatabricks.execute("localhost:" + receiver.getPort(), "7", json).startsWith("Failed"));
    }
}

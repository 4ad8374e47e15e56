/*
 * Drives PostSparkSubmitToFireServerWorkflowFile.main against a CommandServer on a free port, then
 * checks what the client logs and what a MessageReceiver collects from the run. clientLog attaches
 * a Log4j appender to the client's logger and runs main with a fixed argument list that ends with
 * the workflow file. It then joins the captured lines into one string. The server is stopped and
 * the appender removed in finally, so a failing run leaves neither behind for the next test. Each
 * test makes its own receiver and stops it itself.
 */
package fire.execute;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fireserver.CommandServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

import webserver.MessageReceiver;

/** PostSparkSubmitToFireServerWorkflowFile against the command server stand-in. */
public class CommandServerClientTest {

    /** Runs the client and returns what it logged. */
    static String clientLog(String workflowFile, MessageReceiver receiver) throws Exception {
        // A copy-on-write list, because the appender runs on whatever thread logs while this
        // thread reads the list after main returns.
        List<String> lines = new CopyOnWriteArrayList<>();
        // Has no filter or layout and ignores exceptions, and keeps only the formatted message
        // text, so the checks match message words without levels or timestamps.
        AbstractAppender appender = new AbstractAppender("client", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // The cast to Log4j core's Logger is what makes addAppender available, so this needs Log4j
        // core as the logging back end.
        Logger logger = (Logger) LogManager.getLogger(PostSparkSubmitToFireServerWorkflowFile.class);
        logger.addAppender(appender);
        // Port 0 takes any free port, which getPort reads back for the client's arguments.
        CommandServer server = new CommandServer(0);
        try {
            PostSparkSubmitToFireServerWorkflowFile.main(new String[] {"localhost", "" + server.getPort(), "local",
                    "localhost:" + receiver.getPort(), "3", workflowFile});
            return String.join("\n", lines);
        } finally {
            server.stop();
            logger.removeAppender(appender);
        }
    }

    @Test
    public void logsTheOutputOfTheRunThatTheServerStarts() throws Exception {
        MessageReceiver receiver = new MessageReceiver(0);
        try {
            String log = clientLog("data/workflows/kmeans.wf", receiver);
            // The client prefixes lines it got from the server with "Server: ". |index| is the
            // histogram header the kmeans run prints, and exit value 0 ends a finished run.
            assertTrue(log.contains("Server: |index|"), log);
            assertTrue(log.contains("Server: Exit value : 0"), log);
            // The run's messages go to the receiver apart from the client's log, and a "success"
            // status must be among them.
            String messages = String.join("\n", receiver.received);
            assertTrue(messages.contains("Executing NodeHistoGramCal : x of the test points"), messages);
            assertTrue(messages.contains("\"success\""), messages);
        } finally {
            receiver.stop();
        }
    }

    @Test
    public void aMissingWorkflowFileEndsInTheRunnersError() throws Exception {
        MessageReceiver receiver = new MessageReceiver(0);
        try {
            // The runner's exception about the missing file and its exit value 1 come back through
            // the log, and the receiver stays empty.
            String log = clientLog("data/workflows/missing.wf", receiver);
            assertTrue(log.contains("NoSuchFileException: data/workflows/missing.wf"), log);
            assertTrue(log.contains("Server: Exit value : 1"), log);
            assertTrue(receiver.received.isEmpty(), receiver.received.toString());
        } finally {
            receiver.stop();
        }
    }
}

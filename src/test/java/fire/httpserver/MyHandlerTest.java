/*
 * Runs the HTTP back end in-process against a message receiver and checks its answers to
 * form-encoded POSTs. Setup starts the receiver first, so that its port can be handed to the back
 * end and written into the serialized configuration that every request carries. Each test goes
 * through post, which prepends that configuration, sends the body, and returns the answer text.
 * Asynchronous runs answer with an empty body, so their progress and status messages are read from
 * the receiver's list instead. The stop test launches its own JVM, so stopping it leaves the
 * shared server running for the other tests.
 */
package fire.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fire.nodes.streaming.KafkaBroker;
import webserver.MessageReceiver;

public class MyHandlerTest {

    static HttpServer server;
    static MessageReceiver receiver;
    static String workflowJson;
    static String configurationService;

    @BeforeAll
    static void start() throws Exception {
        // With port 0, the real port is read back through getPort. Both the back end and the
        // post-message URL below need it.
        receiver = new MessageReceiver(0);
        server = Fire.start(0, receiver.getPort());
        // The path is relative to the working directory, so these tests expect to run from the
        // project root.
        workflowJson = new String(Files.readAllBytes(Paths.get("workflows-ui/titanic.json")), StandardCharsets.UTF_8);
        ConfigurationService cs = new ConfigurationService();
        // Job messages are posted to this URL on the receiver.
        // localRunPostsItsMessagesAndTakesItsParameters reads them from receiver.received.
        cs.app_postMessageURL = "http://127.0.0.1:" + receiver.getPort() + "/messageFromSparkJob";
        cs.spark_sql_context = "SQLContext";
        // Serialized once here and reused as the first field of every request body.
        configurationService = HttpSerialization.tojson(cs);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        receiver.stop();
    }

    /**
     * Arguments are name, value pairs, and only the values are URL-encoded. For example, post("f",
     * "nothing") sends "configurationService=<encoded json>&f=nothing". An odd count fails at
     * keyValues[i + 1].
     */
    static String post(String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder("configurationService=" + URLEncoder.encode(configurationService, "UTF-8"));
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // The port comes from the bound server rather than from the 0 passed at start. The long
        // timeout covers functions that run the workflow before they answer.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"))
                .timeout(Duration.ofMinutes(2)).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void inputSchemaOfANode() throws Exception {
        // The answer is a JSON array of schemas, and only its opening is compared.
        String result = post("f", "getInputSchemaOfNode", "workflowJson", workflowJson, "nodeId", "4");
        assertTrue(result.startsWith("[{\"colNames\":[\"PassengerId\",\"Survived\",\"Pclass\",\"Name\",\"Sex\",\"Age\",\"Fare\"]"), result);
    }

    @Test
    public void outputSchemaOfANode() throws Exception {
        String result = post("f", "getOutputSchemaOfNode", "workflowJson", workflowJson, "nodeId", "4");
        // The output schema is a single object. Its four columns and their types are checked as a
        // prefix.
        assertTrue(result.startsWith("{\"colNames\":[\"Name\",\"Sex\",\"Age\",\"Fare\"],\"colTypes\":[\"STRING\",\"STRING\",\"DOUBLE\",\"DOUBLE\"]"), result);
    }

    @Test
    public void firstRowsOfANode() throws Exception {
        // The synchronous run answers with node 3's rows.
        String result = post("f", "executeWorkflowLocallySynchronous", "workflowJson", workflowJson, "nodeId", "3");
        assertTrue(result.contains("Lily Futrelle"), result);
        assertTrue(!result.contains("Adele Nasser") && !result.contains("William Allen"), result);
        // Progress messages must not appear in the synchronous answer.
        assertTrue(!result.contains("Executing NodeColumnFilter"), result);
    }

    @Test
    public void localRunPostsItsMessagesAndTakesItsParameters() throws Exception {
        // The asynchronous run answers with an empty body. The receiver's list is read right after
        // this, so the messages are expected to be there by then.
        assertEquals("", post("f", "executeWorkflowLocally", "workflowJson", workflowJson, "jobid", "5"));
        String messages = String.join("\n", receiver.received);
        assertTrue(messages.contains("Executing NodeColumnFilter : names and fares"), messages);
        assertTrue(messages.contains("\"success\""), messages);

        // Clearing keeps the first run's "success" from satisfying the checks on the second run.
        receiver.received.clear();
        // A parameter that names a column that doesn't exist should make the job report failure
        // and mention that name.
        post("f", "executeWorkflowLocally", "workflowJson", workflowJson, "parameters", "minAge=nosuchcolumn min=1");
        messages = String.join("\n", receiver.received);
        assertTrue(messages.contains("\"failure\"") && messages.contains("nosuchcolumn"), messages);
    }

    @Test
    public void stopAnswersThenEndsTheBackEndsProcess() throws Exception {
        // The back end gets its own process and free port, so that f=stop ends only that process.
        int port = KafkaBroker.freePort();
        // Uses the same java executable and classpath as the test JVM. inheritIO shows the child's
        // output in the test log.
        Process fire = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
                "fire.httpserver.Fire", "" + port).inheritIO().start();
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
                    .POST(HttpRequest.BodyPublishers.ofString("f=stop")).build();
            String answer = null;
            // Retries every 200 ms while the child is not yet listening. The last ConnectException
            // is rethrown after 301 tries, about a minute.
            for (int i = 0; answer == null; i++) {
                try {
                    answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
                } catch (ConnectException notYet) {
                    if (i == 300) throw notYet;
                    Thread.sleep(200);
                }
            }
            assertEquals("stopped", answer);
            // waitFor returns false if the process is still alive after 30 seconds.
            assertTrue(fire.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // Runs whether or not the assertions passed, so a failed test leaves no process
            // behind.
            fire.destroyForcibly();
        }
    }

    @Test
    public void unknownFunctionAndMissingNodeGetAnAnswer() throws Exception {
        // An unknown f is answered with its name followed by " not found".
        assertEquals("nothing not found", post("f", "nothing"));
        // A node id that is not in the workflow still gets one schema, with every array empty.
        assertEquals("[{\"colNames\":[],\"colTypes\":[],\"colFormats\":[],\"colMLTypes\":[]}]",
                post("f", "getInputSchemaOfNode", "workflowJson", workflowJson, "nodeId", "42"));
    }
}

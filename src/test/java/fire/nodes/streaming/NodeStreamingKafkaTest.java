/*
 * Runs Kafka-reading workflows against one KafkaBroker and one MessageReceiver, both started
 * before all tests and stopped after them. The first test loads kafka-filter.wf, points it at the
 * broker, gives it a one-second batch and a filter word taken from a command-line variable, and
 * appends SeenRows after its third node. It runs that as a DStream workflow and produces lines
 * only after the topic exists and the streaming context has started. The other two tests post
 * kafka-lines.json to a Fire HTTP server started per call, run it till node 2, and check the text
 * that comes back, with and without a broker.
 */
package fire.nodes.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fire.context.JobStreamingContextImpl;
import fire.httpserver.Fire;
import fire.spark.CreateSparkContext;
import fire.workflowengine.Serializer;
import fire.workflowengine.Workflow;
import fire.workflowengine.YARNRestWorkflowContext;
import fire.workflowenginestreaming.WorkflowStreaming;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import webserver.MessageReceiver;

public class NodeStreamingKafkaTest {

    static KafkaBroker broker;
    static MessageReceiver receiver;

    @BeforeAll
    static void start() throws Exception {
        broker = KafkaBroker.onFreePorts();
        // Port 0 lets the receiver take a free port, which getPort hands to the workflow contexts
        // and to Fire.
        receiver = new MessageReceiver(0);
    }

    @AfterAll
    static void stop() {
        receiver.stop();
        broker.stop();
    }

    static Properties brokerProps() {
        Properties props = new Properties();
        props.put("bootstrap.servers", broker.bootstrapServers);
        return props;
    }

    static void createTopic(String topic) throws Exception {
        try (Admin admin = Admin.create(brokerProps())) {
            // One partition with replication factor 1 fits the single broker; get() blocks until
            // the topic is created, so records sent afterwards find it.
            admin.createTopics(List.of(new NewTopic(topic, 1, (short) 1))).all().get();
        }
    }

    static void send(String topic, String... lines) {
        // Every record has key "k", which shows up as the first field of the rows SeenRows keeps;
        // closing the producer at the end of the try waits for records still queued.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(brokerProps(), new StringSerializer(), new StringSerializer())) {
            for (String line : lines) {
                producer.send(new ProducerRecord<>(topic, "k", line));
            }
        }
    }

    @Test
    public void eachBatchGoesThroughTheNodesAfterTheSource() throws Exception {
        // The file's broker address becomes the test broker's, 5000 becomes 1000, and the literal
        // 'error' becomes '$word', set below through commandLineVars.
        String json = new String(Files.readAllBytes(Path.of("data/workflows/kafka-filter.wf")))
                .replace("127.0.0.1:20092", broker.bootstrapServers).replace("5000", "1000")
                .replace("'error'", "'$word'");
        SeenRows.rows.clear();
        Workflow wf = Serializer.fromjson(json);
        // SeenRows, id 4, follows the third node in the file's order, so it sees each batch after
        // the filter.
        wf.addLink(wf.nodes.get(2), new SeenRows(4, "seen"));
        // The 1000 put in above reads back as a one-second batch.
        assertEquals(1, wf.getBatchDurationInSeconds());

        // the topic comes a little after the run starts: the run waits for it
        Thread creator = new Thread(() -> {
            try {
                Thread.sleep(1000);
                createTopic("lines");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        creator.start();
        // The creator thread is still in its one-second sleep here, so the topic is not there yet.
        assertTrue(!((NodeStreamingKafka) wf.nodes.get(0)).topicExists());
        // The wait is limited by the 60 passed here; it returns once the creator has made "lines".
        KafkaTopicChecker.waitForTopicCreation(wf, 60);
        // Joining makes sure the creator's work is over before the streaming run starts.
        creator.join();

        SparkSession spark = CreateSparkContext.createSession(new String[0]);
        JavaStreamingContext ssc = new JavaStreamingContext(JavaSparkContext.fromSparkContext(spark.sparkContext()),
                Durations.seconds(wf.getBatchDurationInSeconds()));
        try {
            JobStreamingContextImpl jobContext = new JobStreamingContextImpl(ssc,
                    new YARNRestWorkflowContext("127.0.0.1:" + receiver.getPort(), "10"));
            jobContext.commandLineVars = new Properties();
            jobContext.commandLineVars.put("word", "error");
            WorkflowStreaming streaming = new WorkflowStreaming();
            // The parsed nodes and edges are handed to a WorkflowStreaming; its execute builds the
            // DStream operations, which have to exist before ssc.start().
            streaming.nodes = wf.nodes;
            streaming.edges = wf.edges;
            streaming.execute(jobContext);
            ssc.start();
            // The lines are sent only after start, so the running stream is already reading the
            // topic.
            send("lines", "disk error", "all fine", "network error");

            // Polls for up to about 60 seconds until both matching lines have come through.
            for (int i = 0; i < 60 && SeenRows.rows.size() < 2; i++) {
                Thread.sleep(1000);
            }
            // The third fields 0 and 2 match the send positions of the two kept lines; "all fine",
            // sent second, does not pass the filter.
            assertEquals(List.of("k,disk error,0", "k,network error,2"), SeenRows.rows.stream().sorted().collect(Collectors.toList()));
            String messages = String.join("\n", receiver.received);
            assertTrue(messages.contains("Executing NodeRowFilter : errors"), messages);
            assertTrue(messages.contains("Processing RDD..."), messages);
        } finally {
            // stop(false, false) ends streaming without stopping the shared SparkContext and
            // without waiting for batches in progress.
            ssc.stop(false, false);
        }
    }

    /** Runs kafka-lines.json till its row filter, reading the topic from brokers, through the back end. */
    static String runTillTheFilter(String brokers, String topic) throws Exception {
        // Points the file at the given brokers and swaps the topic value "lines" for the given
        // topic.
        String workflowJson = new String(Files.readAllBytes(Path.of("workflows-ui/kafka-lines.json")))
                .replace("127.0.0.1:20092", brokers).replace("\"value\": \"lines\"", "\"value\": \"" + topic + "\"");
        // The HTTP server takes a free port, read back from its address below, and is given the
        // receiver's port.
        HttpServer server = Fire.start(0, receiver.getPort());
        try {
            // nodeId=2 runs the workflow only until node 2; the workflow JSON is URL-encoded as a
            // form field.
            String body = "f=executeWorkflowLocallySynchronous&nodeId=2&configurationService=%7B%7D&workflowJson="
                    + URLEncoder.encode(workflowJson, "UTF-8");
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            // The response body is the run's result text; waiting is limited to one minute.
            return HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString()).get(1, TimeUnit.MINUTES).body();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aRunTillANodeReadsABoundedBatch() throws Exception {
        createTopic("bounded");
        send("bounded", "first error", "second", "third error");
        // The bounded read takes the three lines already in the topic.
        String result = runTillTheFilter(broker.bootstrapServers, "bounded");
        assertTrue(result.contains("first error") && result.contains("third error"), result);
        // The run stops after the filter, so "second", the one line without "error", must be
        // missing.
        assertTrue(!result.contains("second"), result);
    }

    @Test
    public void aBoundedReadWithNoBrokerEndsWithItsMessage() throws Exception {
        // A port that was free a moment ago has no broker behind it, so the bounded read gets no
        // lines.
        String result = runTillTheFilter("127.0.0.1:" + KafkaBroker.freePort(), "lines");
        assertTrue(result.contains("No lines read from Kafka. Please make sure Kafka is running"), result);
    }
}

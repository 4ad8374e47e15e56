/*
 * Runs a single-node Kafka inside the JVM. The constructor writes the meta.properties a KRaft log
 * folder needs into a fresh folder, builds a combined broker and controller config around the two
 * ports, and starts the server. bootstrapServers is set only once startup has returned.
 * onFreePorts gets both ports from freePort, and stop shuts the server down.
 */
package fire.nodes.streaming;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;

import scala.Option;

/**
 * A Kafka broker in KRaft mode (broker and controller in one) on 127.0.0.1, with its logs in a new
 * temporary folder. The tests start it on free ports; by hand: KafkaBroker [port], 20092 when none,
 * with the controller on the next port.
 */
public class KafkaBroker {

    public final String bootstrapServers;
    private final KafkaRaftServer server;

    public KafkaBroker(int port, int controllerPort) throws Exception {
        File logDir = Files.createTempDirectory("kafka").toFile();
        Properties meta = new Properties();
        meta.put("version", "1");
        // A random cluster id makes each start a new cluster; node.id here has to match the
        // node.id of the config below.
        meta.put("cluster.id", Uuid.randomUuid().toString());
        meta.put("node.id", "1");
        try (java.io.FileWriter out = new java.io.FileWriter(new File(logDir, "meta.properties"))) {
            meta.store(out, null);
        }
        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        // The single voter is node 1 at the controller port, the same port the CONTROLLER listener
        // binds.
        props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        props.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.put("log.dirs", logDir.getAbsolutePath());
        // Only one broker exists, so the offsets topic must have replication factor 1; the delay
        // of 0 lets a consumer group start reading without the usual wait.
        props.put("offsets.topic.replication.factor", "1");
        props.put("group.initial.rebalance.delay.ms", "0");
        server = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM, Option.empty());
        server.startup();
        bootstrapServers = "127.0.0.1:" + port;
    }

    public static KafkaBroker onFreePorts() throws Exception {
        return new KafkaBroker(freePort(), freePort());
    }

    public static int freePort() throws Exception {
        // Binding port 0 makes the system pick a port; the socket is closed on return, and its
        // number is handed to the broker.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public void stop() {
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        // By hand the controller takes the next port, e.g. 20092 for clients and 20093 for the
        // controller.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20092;
        new KafkaBroker(port, port + 1);
        System.out.println("Kafka broker on 127.0.0.1:" + port);
    }
}

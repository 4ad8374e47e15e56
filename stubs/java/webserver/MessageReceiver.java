/*
 * Serves any path on loopback: decodes each body's jobId and message form fields, keeps the
 * message (the whole body when that field is absent), prints both and answers 200 with no body.
 */
package webserver;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the web server of the workflow editor, which receives the messages that a run posts
 * (form fields jobId and message). It prints each message and keeps it in received.
 * Usage: MessageReceiver [port], 8080 when none.
 */
public class MessageReceiver {

    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public MessageReceiver(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String jobId = "";
            String message = body;
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
                if (keyValue[0].equals("jobId")) {
                    jobId = value;
                } else if (keyValue[0].equals("message")) {
                    message = value;
                }
            }
            received.add(message);
            System.out.println("job " + jobId + " : " + message);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new MessageReceiver(port);
        System.out.println("Receiving messages on port " + port);
    }
}

package fire.httpserver;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Starts the HTTP back end of the workflow editor: MyHandler on "/".
 * Usage: Fire [port] [editor port], 8081 and 8080 when none. The editor's port is where a run
 * posts its messages.
 */
public class Fire {
    private static int fireUIHttpPort = 8080;

    public static int getFireUIHttpPort() {
        return fireUIHttpPort;
    }

    public static HttpServer start(int port, int uiPort) throws Exception {
        fireUIHttpPort = uiPort;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new MyHandler());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        int uiPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        start(port, uiPort);
        System.out.println("Fire is listening on port " + port);
    }
}

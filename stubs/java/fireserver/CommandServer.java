package fireserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the command server that PostSparkSubmitToFireServerWorkflowFile talks to. For each
 * connection it reads one spark-submit line, runs it with the spark-submit stand-in
 * (stubs/bin/spark-submit, words split on blanks, no shell), sends each line of its output back and
 * closes the connection. Run it from the repository root.
 * Usage: CommandServer [port], 4444 when none.
 */
public class CommandServer {

    private final ServerSocket serverSocket;

    public CommandServer(int port) throws Exception {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (Exception ex) {
                    // closed by stop()
                }
            }
        });
        acceptor.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String line = in.readLine();
            System.out.println("Running : " + line);
            List<String> words = new ArrayList<>(Arrays.asList(line == null ? new String[0] : line.trim().split("\\s+")));
            if (words.isEmpty() || !words.get(0).equals("spark-submit")) {
                out.println("Not a spark-submit line : " + line);
                return;
            }
            words.set(0, new File("stubs/bin/spark-submit").getAbsolutePath());
            Process process = new ProcessBuilder(words).redirectErrorStream(true).start();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String outputLine;
                while ((outputLine = output.readLine()) != null) {
                    out.println(outputLine);
                }
            }
            out.println("Exit value : " + process.waitFor());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws Exception {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
        new CommandServer(port);
        System.out.println("Running spark-submit lines sent to port " + port);
    }
}

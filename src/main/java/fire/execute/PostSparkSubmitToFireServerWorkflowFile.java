/*
 * Command-line client that builds a spark-submit command for running a workflow file and sends it
 * as one text line over a TCP socket to a server. It then logs each line the server sends back
 * until the server closes the connection. It exits the JVM with status 1 on argument or connection
 * errors.
 */
package fire.execute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostSparkSubmitToFireServerWorkflowFile {
    
    private static final Logger logger = LoggerFactory.getLogger(PostSparkSubmitToFireServerWorkflowFile.class);
    
    /**
     * The PrintWriter is created with autoflush, so println sends the command at once. The read
     * loop blocks until the server ends the stream.
     */
    private static void submitToFireServer(String hostName,int portNumber,String command)
    {

        try (
                Socket kkSocket = new Socket(hostName, portNumber);
        ) {
            PrintWriter out =
                    new PrintWriter(kkSocket.getOutputStream(), true);
            out.println(command);
            BufferedReader in =
                    new BufferedReader(
                            new InputStreamReader(kkSocket.getInputStream()));
            String fromServer;

            while ((fromServer = in.readLine()) != null) {
                logger.info("Server: " + fromServer);
            }


        } catch (UnknownHostException e) {
            logger.error("Don't know about host " + hostName +" " + e.getMessage(),e);

            System.exit(1);
        } catch (IOException e) {
            logger.error("Couldn't get I/O for the connection to " + hostName);
            System.exit(1);
        }

    }

    public static void main (String [] args) {
        String fireServerHostName = "localhost";
        int fireServerPortNumber=4444;
        String fireJobRunMode = "local";
        String fireUIServerPostBackURL = "localhost:8080";
        String fireWorkflowJobID = "1";
        String fireWorkflowJSONFile = "data/workflows/kmeans.wf";

        // Exactly six arguments are accepted, and the defaults above are replaced when they are.
        // Argument order is host, port, run mode, post-back URL, job id and workflow file.
        if (args.length != 6) {
            logger.error("Usage: java PostSparkSubmitToFireServerWorkflowFile <fireServerHostName> <fireServerPortNumber> <fireUIServerPostBackURL> <fireWorkflowJobID> <fireWorkflowJSONFile> <fireJobRunMode>");
            System.exit(1);
        }
        else
        {
            fireServerHostName = args[0];
            fireServerPortNumber = Integer.parseInt(args[1]);
            fireJobRunMode = args[2];
            fireUIServerPostBackURL = args[3];
            fireWorkflowJobID = args[4];
            fireWorkflowJSONFile = args[5];
        }
        // The arguments are appended unquoted, separated by single spaces.
        String command = "spark-submit --class fire.execute.WorkflowExecuteFromFile /root/exampleuser/fireprojects/fire/examples/target/fire-examples-3.1.0-SNAPSHOT-jar-with-dependencies.jar " + fireJobRunMode + " " + fireUIServerPostBackURL + " " + fireWorkflowJobID + " " + fireWorkflowJSONFile + " --master yarn --deploy-mode client --executor-memory 2G  --num-executors 1  --executor-cores 1";
        submitToFireServer(fireServerHostName,fireServerPortNumber,command);
    }
}

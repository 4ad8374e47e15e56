/*
 * Runs spark-submit for a workflow file through the local shell, optionally with a Kerberos keytab
 * and principal. Each submit method builds the full command, single-quoting every caller-supplied
 * value, and hands it to executeCommand. executeCommand runs the command with /bin/sh, sends all
 * output to a log file and waits for the process to exit. main takes the run mode, keytab,
 * principal and workflow file in that order.
 */
package fire.execute;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunSparkSubmit {
        private static final Logger logger = LoggerFactory.getLogger(RunSparkSubmit.class);
        public static void main(String[] args) {

                // With fewer than four arguments only the usage text is logged. Extra arguments
                // are ignored.
                if (args.length < 4) {
                        logger.info("Usage : RunSparkSubmit <local/cluster> <keytab> <principal> <workflow.wf>");
                        logger.info("java -cp core/target/fire-core-3.1.0-SNAPSHOT-jar-with-dependencies.jar fire.execute.RunSparkSubmit local keytab ec2-user@REALM.EXAMPLE data/workflows/kmeans.wf");
                        return;
                }
                submitKerberos("examples/target/fire-examples-3.1.0-SNAPSHOT-jar-with-dependencies.jar",args[0],args[1],args[2],args[3]);

        }

        public static String submit(String fireExamplesJar, String clusterOrLocal, String workflowJsonFile)
        {
                String command = "spark-submit --class fire.execute.WorkflowExecuteFromFile --master yarn-client --executor-memory 1G  --num-executors 1  --executor-cores 1  " + shellQuote(fireExamplesJar) + " " + shellQuote(clusterOrLocal) + " localhost:8080 1 " + shellQuote(workflowJsonFile);



                return executeCommand(command);
        }

        public static String submitKerberos(String fireExamplesJar, String clusterOrLocal, String keytab, String principal,String workflowJsonFile)
        {
                String command = "spark-submit --class fire.execute.WorkflowExecuteFromFile --keytab " + shellQuote(keytab) + " --principal " + shellQuote(principal) +" --master yarn-client --executor-memory 1G  --num-executors 1  --executor-cores 1  " + shellQuote(fireExamplesJar) + " " + shellQuote(clusterOrLocal) + " localhost:8080 1 " + shellQuote(workflowJsonFile);
                return executeCommand(command);
        }

        /**
         * Wraps the value in single quotes and replaces each embedded quote with a quote close, an
         * escaped quote and a quote reopen, so the shell sees one literal word: it's becomes
         * 'it'\''s'. A null argument becomes 'null' through String.valueOf.
         */
        private static String shellQuote(String arg) {
                return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
        }


        private static String executeCommandNotWorking(String command)
        {
                try {
                        String cmd[] = command.split(" ");
                        LinkedList<String> ll = new LinkedList<String>(Arrays.asList(cmd));
                        ProcessBuilder builder = new ProcessBuilder(ll);
                        builder.redirectOutput(new File("/tmp/runsparksubmit.log"));
                        builder.redirectError(new File("/tmp/runsparksubmit.log"));
                        Process p = builder.start();

                        int exitValue = p.waitFor();
                        logger.info("ExitValue: " + exitValue);
                        return "";
                } catch (Exception e) {
                        logger.error(e.getMessage(),e);
                        return e.getMessage();
                }
        }

        /**
         * Output from both streams goes to /tmp/runsparksubmit.log and replaces its earlier
         * contents. The exit value is only logged, so a failed spark-submit still returns an empty
         * string. Only an exception from starting or waiting on the process returns its message.
         */
        private static String executeCommand(String command) {

                command = command + " > /tmp/runsparksubmit.log 2>&1";
                logger.info(command);
                StringBuffer output = new StringBuffer();

                try {
                        String cmd[] = {"/bin/sh", "-c", command};
                        Runtime rt = Runtime.getRuntime();
                        Process p = rt.exec(cmd);

                        int exitValue = p.waitFor();
                        logger.info("ExitValue: " + exitValue);
                } catch (Exception e) {
                        logger.error(e.getMessage(),e);
                        return e.getMessage();
                }

                return output.toString();

        }

}

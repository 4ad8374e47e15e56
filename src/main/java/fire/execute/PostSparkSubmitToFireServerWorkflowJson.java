/*
 * Reads a fixed workflow file from the local filesystem and builds a spark-submit command string
 * with the workflow JSON appended after the run mode, URL and job id.
 */
package fire.execute;

public class PostSparkSubmitToFireServerWorkflowJson {

    public static void main (String args[])
    {
        String workflowjsonfile = "data/workflows/kmeans.wf";
        String webserverurl = "localhost:8080";
        String jobId ="1";
        String workflowJson = ReadFile.readFileFromLocalFilesystem(workflowjsonfile);
        String submit_command = "spark-submit --class fire.execute.WorkflowExecuteFromFile --master yarn-client --executor-memory 2G  --num-executors 4  --executor-cores 3  examples/target/fire-examples-3.1.0-SNAPSHOT-jar-with-dependencies.jar cluster localhost:8080 1 " + workflowJson;
    }
}

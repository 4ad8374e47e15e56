/*
 * Runs one workflow given as JSON in batch, DStream streaming or structured streaming mode,
 * reading its settings from static fields that callers set before calling execute. It parses the
 * workflow and rejects one that mixes both streaming kinds. It then creates either a SparkSession
 * or a JavaStreamingContext and wraps it in the matching job context, with a
 * YARNRestWorkflowContext for the post-back URL and job id. It dispatches to the engine for that
 * mode. Batch runs stop the session afterwards, while DStream runs start the streaming context and
 * block until it terminates.
 */
package fire.execute;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.context.JobStreamingContextImpl;
import fire.nodes.streaming.KafkaTopicChecker;
import fire.spark.CreateSparkContext;
import fire.workflowengine.Serializer;
import fire.workflowengine.Workflow;
import fire.workflowengine.YARNRestWorkflowContext;
import fire.workflowenginestreaming.WorkflowStreaming;
import fire.workflowenginestreaming.WorkflowStructuredStreaming;

import java.util.Properties;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecute
{
    private static final Logger logger = LoggerFactory.getLogger(WorkflowExecute.class);

    /**
     * Read by execute on every call. sql_context is passed to session creation and copied into the
     * job context, and cluster chooses the Spark mode. debug sets the context flag, and
     * postbackurl and jobid go to the workflow context.
     */
    public static String sql_context = "HIVEContext";
    public static String cluster="true";
    public static String debug = "false";
    public static String postbackurl="localhost";
    public static String jobid="1";

    public static Properties vars = null;

    public static void execute(String workflowJson) throws Exception {
        Workflow wf = null;
        // An unparsable workflow is logged and thrown before any Spark context is created.
        try {
            wf = Serializer.fromjson(workflowJson);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }

        boolean isStreaming = wf.isStreamingWorkflow();
        boolean isStructuredStreaming = wf.isStructuredStreamingWorkflow();
        if (isStreaming == true && isStructuredStreaming == true)
            throw new Exception("Workflow cannot contain both streaming and structured streaming nodes");

        int durationInSeconds = wf.getBatchDurationInSeconds();
        SparkSession spark=null;
        JavaStreamingContext streamingContext=null;

        // Only the exact string "false" selects local mode; any other value, including "False",
        // keeps cluster.
        String mode = "cluster";
        if (cluster.equals("false"))
        {
            mode = "local";
        }
        String[] contextargs = {mode};

        // Structured streaming workflows are not DStream workflows, so they get a SparkSession
        // here.
        if (!isStreaming) {
            spark = CreateSparkContext.createSession(contextargs, wf.name, sql_context);
        }
        else {
            streamingContext = CreateSparkContext.createStreaming(contextargs, durationInSeconds, wf.name);
        }

        // The topic check runs after the streaming context exists and before any node executes.
        if (isStreaming) {
            KafkaTopicChecker.waitForTopicCreation(wf, 900);
        }


        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(postbackurl,jobid);
        JobContext jobContext = null;
        if (!isStreaming)
            jobContext = new JobContextImpl(spark, workflowContext);
        else
            jobContext = new JobStreamingContextImpl(streamingContext, workflowContext);
        jobContext.sql_context = sql_context;

        jobContext.runningOn = JobContext.RUNNING_CLUSTER;
        jobContext.commandLineVars = vars;
        // Only the exact string "true" turns debugging on.
        if (debug.equals("true"))
            jobContext.debug = true;
        else
            jobContext.debug = false;

        jobContext.sqlctx();
        try
        {
            if (isStructuredStreaming)
            {
                executeStructuredStreamingWorkflow(jobContext,wf);
            }
            else if (!isStreaming)
            {
                executeWorkflow(jobContext,wf);

            }
            else {
                executeStreamingWorkflow(jobContext, wf);
            }
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(),ex);
            throw ex;
        }


        // Batch runs that succeed stop the session here. Structured streaming returns without
        // stopping it.
        if (!isStreaming && !isStructuredStreaming) {
            spark.stop();
            return;
        }

        // Start comes after the streaming nodes have executed, since Spark requires DStream
        // operations to be defined before start. awaitTermination then blocks until the context
        // stops.
        if (isStreaming)
        {
            streamingContext.start();
            streamingContext.awaitTermination();
        }
    }

    private static void executeWorkflow(JobContext jobContext, Workflow wf) throws Exception {
        wf.execute(jobContext);
    }

    /**
     * Copies only nodes and edges into the streaming engine; other Workflow fields, such as name,
     * are not carried over.
     */
    private static void executeStructuredStreamingWorkflow(JobContext jobContext, Workflow wf) throws Exception {
        WorkflowStructuredStreaming workflowStructuredStreaming = new WorkflowStructuredStreaming();
        workflowStructuredStreaming.nodes = wf.nodes;
        workflowStructuredStreaming.edges = wf.edges;
        workflowStructuredStreaming.execute(jobContext);
    }

    private static void executeStreamingWorkflow(JobContext jobContext, Workflow wf) throws Exception
    {
        WorkflowStreaming workflowStreaming = new WorkflowStreaming();
        workflowStreaming.nodes = wf.nodes;
        workflowStreaming.edges = wf.edges;
        workflowStreaming.execute(jobContext);
    }

}

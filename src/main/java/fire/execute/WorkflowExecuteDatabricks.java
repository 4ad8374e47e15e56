/*
 * Runs a workflow JSON on a Databricks session, using a YARNRestWorkflowContext built from the web
 * server URL and job id. execute returns a success or failure message instead of throwing, so
 * callers check the returned text.
 */
package fire.execute;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.spark.CreateSparkContext;
import fire.workflowengine.Serializer;
import fire.workflowengine.Workflow;
import fire.workflowengine.YARNRestWorkflowContext;

import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecuteDatabricks
{
    private static final Logger logger = LoggerFactory.getLogger(WorkflowExecuteDatabricks.class);

    public static void main(String[] args) {
        // args[0] must be present but is not read. The remaining arguments are the web server URL,
        // the job id and the workflow JSON.
        if (args.length<4) {
            logger.error("Usage: WorkflowExecuteDatabricks <cluster> <webserver_url>  <job_id> <workflow_json>");
            System.exit(1);
        }
        String webserverURL = args[1];
        String jobId = args[2];
        String wfjson = args[3];
        execute(webserverURL,jobId,wfjson);
    }

    /**
     * The session is created before the JSON is parsed. A parse error therefore comes back in the
     * returned failure text, e.g. "Failed to execute the workflow with jobId :7 : ...", after the
     * session already exists.
     */
    public static String execute(String webserverURL, String jobId,String wfjson) {
        SparkSession ctx =  CreateSparkContext.createDatabricks();
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(webserverURL,jobId);
        JobContext jobContext = new JobContextImpl(ctx,workflowContext);
        jobContext.runningOn = JobContext.RUNNING_DATABRICKS;
        try {
            executeWorkflow(jobContext,wfjson);
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(),ex);
            return "Failed to execute the workflow with jobId :" + jobId + " : " + ex.getMessage();
        }
        return "Successfully executed the workflow with jobId :" + jobId;
    }

    private static void executeWorkflow(JobContext jobContext, String wfjson) throws Exception {
        Workflow wf = Serializer.fromjson(wfjson);
        wf.execute(jobContext);
    }
}

/*
 * Runs a batch workflow in the current process by calling the workflow's own execute with the
 * prepared job context; both the plain and the synchronous paths of SparkContextGateway end here.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.workflowengine.Workflow;
import fire.workflowenginestreaming.WorkflowStreaming;

public class WorkflowExecuteUtil {

    public static void executeWorkflowLocally(JobContext jobContext, Workflow fireWorkflow, boolean isStreaming) throws Exception {

        // streaming workflows are not executed here
        if(isStreaming) {
            return;
        }

        if (isStreaming) {
            WorkflowStreaming workflowStreaming = new WorkflowStreaming();
            workflowStreaming.nodes = fireWorkflow.nodes;
            workflowStreaming.edges = fireWorkflow.edges;
            workflowStreaming.execute(jobContext);
            jobContext.streamingctx().start();
            jobContext.streamingctx().awaitTermination();
        } else {
            fireWorkflow.execute(jobContext);
        }
    }
}

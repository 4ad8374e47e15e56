/*
 * Builds JobContext instances. All three overloads are static synchronized, so creation is
 * serialised on the class lock. The two shorter overloads pass an empty postback URL and job id,
 * and the first also uses RUNNING_LOCALLY; both then delegate to the full overload.
 */
package fire.httpserver;

import fire.context.ContextSingletonHelper;
import fire.context.JobContext;
import fire.workflowengine.WorkflowContext;
import fire.workflowengine.YARNRestWorkflowContext;

public class ContextSingleton {
	public synchronized static JobContext createJobContext( boolean runOnCluster, String homeDir, String hadoopConfDir, String sql_context,String app_vars     ) {
		String postbackurl = "";
		String jobid = "";
		return createJobContext(runOnCluster, homeDir, hadoopConfDir,JobContext.RUNNING_LOCALLY, sql_context,app_vars,postbackurl,jobid);
	}
	public synchronized static JobContext createJobContext( boolean runOnCluster, String homeDir, String hadoopConfDir, int RUNNING, String sql_context,String app_vars   ) {
		String postbackurl = "";
		String jobid = "";
		return createJobContext(runOnCluster, homeDir, hadoopConfDir,RUNNING, sql_context,app_vars,postbackurl,jobid);
	}
	public synchronized static JobContext createJobContext( boolean runOnCluster, String homeDir, String hadoopConfDir, int RUNNING, String sql_context,String app_vars,String postbackurl,String jobid   ) {
		WorkflowContext workflowContext = null;
		// The run mode picks the workflow context. Synchronous local runs get
		// SynchronousWorkflowContext, RUNNING_LOCALLY gets a YARNRestWorkflowContext with the
		// postback URL and job id, and any other mode passes null.
		if ( RUNNING == JobContext.RUNNING_LOCALLY_SYNCHRONOUS ) {
			 workflowContext = new SynchronousWorkflowContext();
		}
		else if ( RUNNING == JobContext.RUNNING_LOCALLY ) {
			workflowContext = new YARNRestWorkflowContext(postbackurl,jobid);
		}

		JobContext jobContext = ContextSingletonHelper.createJobContext( runOnCluster, homeDir, hadoopConfDir,RUNNING, sql_context, workflowContext, "Fire");
		// App vars are applied after the context is created, so every context returned from here
		// carries them.
		SparkContextGateway.updateJobContextParameters(jobContext,app_vars);
		return jobContext;
	}
}

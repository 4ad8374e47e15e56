/*
 * Keeps one SparkSession per JVM in a static field and hands out job contexts built on it.
 * createJobContext creates the session on its first call, adding Hadoop site files when running on
 * a cluster. Every later call reuses that same session, whatever arguments it passes. All methods
 * synchronize on the class, so concurrent callers cannot create two sessions.
 */
package fire.context;

import fire.util.CreateSparkContextAndIMainScala211;
import fire.workflowengine.WorkflowContext;

import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

public class ContextSingletonHelper {
    /**
     * Null until the first createJobContext call. Only stopContextIfItIsRunning resets it to null,
     * and that lets the next call build a fresh session.
     */
    private static SparkSession session = null;

    private synchronized static void stopContextIfItIsRunning() {
        if (session != null) {
            session.stop();
            session = null;
        }
    }

    public synchronized static JobContext createJobContext(boolean runOnCluster, String homeDir,
                                                           String hadoopConfDir,
                                                           int RUNNING, String sql_context,
                                                           WorkflowContext workflowContext, String appName) {
        JobContext jobContext = null;
        if (session==null)
            session = createJavaSparkContextAndIMain(runOnCluster, hadoopConfDir,appName, sql_context);
        if (RUNNING != JobContext.RUNNING_LOCALLY && RUNNING != JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
            jobContext = new JobContextImpl(session, workflowContext);
        else
            jobContext = new JobContextImpl(session, workflowContext);
        jobContext.sql_context = sql_context;
        jobContext.runningOn = RUNNING;
        jobContext.runOnCluster = runOnCluster;
        jobContext.homeDir = homeDir;
        jobContext.hadoopConfDir = hadoopConfDir;
        return jobContext;
    }


    private synchronized static SparkSession createJavaSparkContextAndIMain(boolean runOnCluster,
                                                                                 String hadoopConfDir,
                                                                                 String appName, String sql_context) {
        String[] args = new String[1];
        args[0] = "local";

        SparkSession session = CreateSparkContextAndIMainScala211.create(args,appName, sql_context);
        SparkContext sparkContext = session.sparkContext();
        if (runOnCluster) {
            if (hadoopConfDir==null || hadoopConfDir.trim().length() == 0)
                hadoopConfDir = "/etc/hadoop/conf";
            sparkContext.hadoopConfiguration().addResource(new Path("file://" + hadoopConfDir + "/hdfs-site.xml"));
            sparkContext.hadoopConfiguration().addResource(new Path("file://" + hadoopConfDir + "/core-site.xml"));
            sparkContext.hadoopConfiguration().addResource(new Path("file://" + hadoopConfDir + "/hive-site.xml"));
        }
        new JavaSparkContext(sparkContext);
        return session;
    }
}

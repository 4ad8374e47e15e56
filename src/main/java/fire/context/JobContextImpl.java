/*
 * Batch job context that wraps a SparkSession and exposes its SparkContext, its SQL context and
 * the interpreter handles from CreateSparkContextAndIMainScala211. It has no streaming context:
 * streamingctx returns null and stopStreamingCtx does nothing.
 */
package fire.context;

import fire.util.CreateSparkContextAndIMainScala211;
import fire.workflowengine.WorkflowContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

import scala.tools.nsc.interpreter.IMain;

public class JobContextImpl extends JobContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final SparkSession sparkSession;
    private final JavaSparkContext sc;
    private final File localTmpDir;
    private final WorkflowContext workflowctx;
    private IMain iMain;
    private ByteArrayOutputStream iMainOutputStream;

    /**
     * Wraps the session's existing SparkContext rather than starting another one. It takes the
     * interpreter and its output buffer from the helper's static accessors.
     */
    public JobContextImpl(final SparkSession sparkSession, WorkflowContext workflowContext) {
        this.sparkSession = sparkSession;
        this.workflowctx = workflowContext;
        localTmpDir = null;
        sc = new JavaSparkContext(sparkSession.sparkContext());
        iMain = CreateSparkContextAndIMainScala211.iMain();
        iMainOutputStream = CreateSparkContextAndIMainScala211.iMainoutputStream();
    }

    /**
     * The databricks argument is not read. This form sets only sc and the workflow context;
     * sparkSession stays null and iMain is never assigned.
     */
    public JobContextImpl(final JavaSparkContext sc, WorkflowContext workflowContext,int databricks) {
        this.sparkSession = null;
        this.sc = sc;
        this.workflowctx = workflowContext;
        localTmpDir = null;
        iMainOutputStream=null;
    }

    @Override
    public JavaSparkContext sc() {
        return sc;
    }

    @Override
    public SQLContext sqlctx() {
        return sparkSession.sqlContext();
    }

    @Override
    public WorkflowContext workflowctx() {
        return workflowctx;
    }

    @Override
    public IMain imain() {
        return iMain;
    }

    @Override
    public ByteArrayOutputStream sparkimainoutputstream() {
        return iMainOutputStream;
    }


    @Override
    public synchronized JavaStreamingContext streamingctx() {
        return null;
    }

    @Override
    public synchronized void stopStreamingCtx() {
    }

    @Override
    public File getLocalTmpDir() {
        return localTmpDir;
    }

    /**
     * Stops the session returned by session(), which comes from getOrCreate rather than from the
     * sparkSession field.
     */
    synchronized void stop() {
        session().stop();
    }
}

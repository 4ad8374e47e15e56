/*
 * Job context for DStream workflows that holds a JavaStreamingContext next to the Spark and SQL
 * handles. It is built either from a SparkSession, creating a streaming context with 30-second
 * batches, or from an existing streaming context, deriving a session from that context's
 * configuration. Once stopStreamingCtx runs, the streaming field is null and streamingctx then
 * throws IllegalStateException.
 */
package fire.context;

import com.google.common.base.Preconditions;

import fire.util.CreateSparkContextAndIMainScala211;
import fire.workflowengine.WorkflowContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

import scala.tools.nsc.interpreter.IMain;

public class JobStreamingContextImpl extends JobContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private final SparkSession sparkSession;
    private final JavaSparkContext sc;
    private final File localTmpDir;
    /**
     * Transient, so it is not serialized. A deserialized copy sees null here and fails the check
     * in streamingctx.
     */
    private transient volatile JavaStreamingContext streamingctx;
    private final WorkflowContext workflowctx;
    private IMain iMain;
    private ByteArrayOutputStream iMainOutputStream;

    public JobStreamingContextImpl(SparkSession sparkSession,
                                 WorkflowContext workflowContext) {

        this.sparkSession = sparkSession;
        this.workflowctx = workflowContext;
        this.localTmpDir = null;
        this.sc = new JavaSparkContext(sparkSession.sparkContext());
        streamingctx = new JavaStreamingContext(sc, Durations.seconds(30));
        iMain = CreateSparkContextAndIMainScala211.iMain();
        iMainOutputStream = CreateSparkContextAndIMainScala211.iMainoutputStream();
    }

    /**
     * The sql_context check runs inside the constructor, before any caller can assign the field,
     * so it reads the initial value set by JobContext. Each builder reuses an already active
     * session if there is one.
     */
    public JobStreamingContextImpl(JavaStreamingContext ssc, WorkflowContext workflowContext) {

        this.streamingctx = ssc;
        this.workflowctx = workflowContext;
        this.localTmpDir = null;
        this.sc = ssc.sparkContext();
        SparkConf sparkConf = streamingctx.sparkContext().getConf();
        if (super.sql_context.toLowerCase().contains("hive")) {
            sparkSession = SparkSession.builder().config(sparkConf).config("spark.sql.warehouse.dir", "/user/hive/warehouse").enableHiveSupport().getOrCreate();
        } else {
            sparkSession = SparkSession.builder().config(sparkConf).getOrCreate();
        }
        iMain = CreateSparkContextAndIMainScala211.iMain();
        iMainOutputStream = CreateSparkContextAndIMainScala211.iMainoutputStream();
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
        Preconditions.checkState(streamingctx != null,
                "method createStreamingContext must be called first.");
        return streamingctx;
    }

    /**
     * Calling this twice throws, since the first call leaves the field null.
     */
    @Override
    public synchronized void stopStreamingCtx() {
        Preconditions.checkState(streamingctx != null, "Streaming Context is null");
        streamingctx.stop();
        streamingctx = null;
    }

    @Override
    public File getLocalTmpDir() {
        return localTmpDir;
    }

    /**
     * Checks for null first, so stop does not throw when the streaming context was already
     * stopped.
     */
    synchronized void stop() {
        if (streamingctx != null) {
            stopStreamingCtx();
        }
    }
}

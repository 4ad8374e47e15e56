/*
 * Factory methods for Spark entry points. Batch sessions are delegated to
 * CreateSparkContextAndIMainScala211.create, with the defaults "Fire" and "SQLContext" when no
 * names are given. createDatabricks passes the single argument "cluster". A streaming context is
 * built here directly from a SparkConf.
 */
package fire.spark;

import fire.util.CreateSparkContextAndIMainScala211;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSparkContext {

    private static final Logger logger = LoggerFactory.getLogger(CreateSparkContext.class);


    public static SparkSession createSession(String args[]) {
        return createSession(args, "Fire", "SQLContext");
    }

    public static SparkSession createSession(String args[], String appName, String sql_context) {
        // Empty args become {"local"} before delegation, so a call with no arguments runs locally.
        if(args.length == 0){
            args = new String[] {"local"};
        }

        return CreateSparkContextAndIMainScala211.create(args, appName, sql_context);
    }


    public static SparkSession createDatabricks() {
        logger.info("Creating Databricks SparkSession");
        String args[] = {"cluster"};

        return CreateSparkContext.createSession(args);
    }


    /**
     * A non-positive duration becomes a 30-second batch interval. Cluster mode is assumed unless
     * args[0] is exactly "local".
     */
    public static JavaStreamingContext createStreaming(String args[], int durationInSeconds, String appName) {
        if (durationInSeconds <= 0) {
            durationInSeconds = 30;
        }
        boolean cluster = true;

        if (args.length > 0 && args[0].equals("local")) {
            cluster = false;
        }
        logger.info("cluster : " + cluster);

        // These are set as system properties before the SparkConf is built, because new
        // SparkConf() loads spark.* system properties when it is constructed.
        System.setProperty("spark.akka.timeout", "900");
        System.setProperty("spark.worker.timeout", "900");
        System.setProperty("spark.storage.blockManagerSlaveTimeoutMs", "3200000");

        SparkConf sparkConf = new SparkConf().setAppName(appName);

        // Only local mode sets a master here, using two threads, and turns off broadcast and
        // shuffle compression. In cluster mode the master comes from the submission settings.
        if (!cluster) {
            sparkConf.setMaster("local[2]");
            sparkConf.set("spark.broadcast.compress", "false");
            sparkConf.set("spark.shuffle.compress", "false");
        }


        return new JavaStreamingContext(sparkConf,
                Durations.seconds(durationInSeconds));
    }
}

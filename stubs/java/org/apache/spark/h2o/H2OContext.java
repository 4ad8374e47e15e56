package org.apache.spark.h2o;

import org.apache.spark.SparkContext;

/**
 * Stand-in for the H2O context of Sparkling Water, which is not served for this Spark. It only
 * holds the SparkContext, so that a workflow with H2O nodes can stop it at its end.
 */
public class H2OContext {
    private static H2OContext context;
    private final SparkContext sparkContext;

    private H2OContext(SparkContext sparkContext) {
        this.sparkContext = sparkContext;
    }

    public static synchronized H2OContext getOrCreate(SparkContext sparkContext) {
        if (context == null || context.sparkContext != sparkContext) {
            context = new H2OContext(sparkContext);
        }
        return context;
    }

    public void stop(boolean stopSparkContext) {
        if (stopSparkContext) {
            sparkContext.stop();
        }
    }
}

/*
 * Starts a local-mode SparkSession and adds the cluster's hdfs-site, core-site and hive-site files
 * from /etc/hadoop/conf to its Hadoop configuration. It then logs the resulting Spark and Hadoop
 * settings, and reads and shows people.json. Because core-site is loaded, the relative path
 * people.json is resolved against the default filesystem that configuration names, so the read
 * shows whether a local driver can reach the cluster's storage.
 */
package fire.test;

import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestLocalSparkAccessingCluster {
	private static final Logger logger = LoggerFactory.getLogger(TestLocalSparkAccessingCluster.class);

	public static void main(String args[])
	{
		SparkConf conf = new SparkConf();
		// The local master runs driver and executor in one JVM. Broadcast and shuffle compression
		// are turned off for it.
		conf.setMaster("local");
		conf.set("spark.broadcast.compress", "false");
		conf.set("spark.shuffle.compress", "false");


		SparkSession spark = SparkSession
				.builder()
				.appName("TestLocalSparkAccessingCluster")
				.config(conf)
				.getOrCreate();

		new JavaSparkContext(spark.sparkContext());


		String hadoopConfDir = "/etc/hadoop/conf";

		spark.sparkContext().hadoopConfiguration().addResource(new Path("file://"+hadoopConfDir+"/hdfs-site.xml"));
		spark.sparkContext().hadoopConfiguration().addResource(new Path("file://"+hadoopConfDir+"/core-site.xml"));
		spark.sparkContext().hadoopConfiguration().addResource(new Path("file://"+hadoopConfDir+"/hive-site.xml"));


		printSparkSessionConfigs(spark);


		Dataset<Row> df = spark.read().json("people.json");
		df.show();

		// Stopping the session releases the local SparkContext before main returns.
		spark.stop();

	}

	/**
	 * Logs the Spark conf debug string, then the Hadoop Configuration's toString, which summarises
	 * its loaded resources, then every key=value entry found by iterating the configuration.
	 */
	public static void printSparkSessionConfigs(SparkSession spark)
	{
		logger.info("--------------------------------------------------------");
		logger.info("Printing Spark Configs");
		SparkConf conf = spark.sparkContext().conf();
		logger.info(conf.toDebugString());

		logger.info("--------------------------------------------------------");
		logger.info("Printing Hadoop Configs");
		Configuration configuration = spark.sparkContext().hadoopConfiguration();
		logger.info(configuration.toString());

		logger.info("--------------------------------------------------------");
		Iterator<Map.Entry<String, String>> iterator = configuration.iterator();
		while(iterator.hasNext())
		{
			Map.Entry<String, String> entry = iterator.next();
			logger.info(entry.toString());
		}
	}

}

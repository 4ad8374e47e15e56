/*
 * Fills cluster-specific settings into a ConfigurationService. infer marks the service as running
 * on a cluster, then replaces the namenode URI, the post-message URL and the spark-submit jar in
 * turn. Each value is inferred from the Hadoop site files, the local host name or the working
 * directory, and infer assigns the result back to the field it started from. When a lookup finds
 * nothing or fails, the current value is kept.
 */
package fire.httpserver;

import java.io.File;
import java.net.InetAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public class InferClusterConfig {
	public static void infer(ConfigurationService configurationService) {
		configurationService.app_runOnCluster = true;
		
		configurationService.hdfs_namenodeURI = InferClusterConfig.inferNameNodeURI(configurationService, configurationService.hdfs_namenodeURI); 
		configurationService.app_postMessageURL = InferClusterConfig.inferPostMessageURL(configurationService, configurationService.app_postMessageURL);
		configurationService.app_sparkSubmitJar = InferClusterConfig.inferSparkSubmitJar(configurationService, configurationService.app_sparkSubmitJar);
	}
	
	public static String inferSparkSubmitJar(ConfigurationService configurationService, String curValue) {
		//look for the fire core jar with dependencies under fire-core-lib in the working directory
		String result = curValue;
		try {
			String fireLibDir = System.getProperty("user.dir");
			fireLibDir = fireLibDir + "/fire-core-lib/";

			File folder = new File(fireLibDir);
			// If the folder is missing, listFiles returns null, the loop throws, and the catch
			// below keeps curValue.
			File[] listOfFiles = folder.listFiles();
			for (File file : listOfFiles) {
				if (file.isFile()) {
					String fileName = file.getName();
					// All three substrings must appear, and the first match in listing order wins.
					// File.listFiles gives no guaranteed order, so with several matching jars the
					// choice is not fixed.
					if(fileName.contains("fire") && fileName.contains("core") && fileName.contains("-jar-with-dependencies.jar")){
						return file.getAbsolutePath();
					}
				}
			}
			return result;
		}catch(Exception ex){
			result = curValue;
		}
		
		return result;
	}
	
	public static String inferHIVEJDBCDBURL(ConfigurationService configurationService, String curValue) {

		String hadoopConfDir = configurationService.hadoop_HADOOP_CONF_DIR;
		Configuration conf = createConfiguration(hadoopConfDir);
		
		return "";
	}
	
	
	public static String inferPostMessageURL(ConfigurationService configurationService, String curValue) {
		String result = curValue;
		//get the fireui webport and construct the postmessage url
		int firePort = Fire.getFireUIHttpPort();
		try {
			result = "http://" + InetAddress.getLocalHost().getHostName() + ":" + firePort
					+ "/messageFromSparkJob";
		}catch(Exception ex){
			result = curValue;
		}
		
		return result;
	}
	
	public static String inferNameNodeURI(ConfigurationService configurationService, String curValue){
		
		String hadoopConfDir = configurationService.hadoop_HADOOP_CONF_DIR;
		Configuration conf = createConfiguration(hadoopConfDir);
		String result = conf.get("fs.defaultFS");
		if(result.contains("file://")){
			return configurationService.hdfs_namenodeURI;
		}
		
		return result;
	}
	
	/**
	 * Filesystem implementation classes are set explicitly for the hdfs and file schemes. The
	 * core, HDFS and YARN site files come from hadoopConfDir, but hive-site.xml is always read
	 * from /etc/hive/conf.
	 */
	public static Configuration createConfiguration(String hadoopConfDir) {
		Configuration conf = new Configuration();

		conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
		conf.set("fs.file.impl", LocalFileSystem.class.getName());

		conf.addResource(new Path(hadoopConfDir + "/core-site.xml"));
		conf.addResource(new Path(hadoopConfDir + "/hdfs-site.xml"));
		conf.addResource(new Path("/etc/hive/conf/hive-site.xml"));
		conf.addResource(new Path(hadoopConfDir + "/yarn-site.xml"));

		return conf;
	}
}

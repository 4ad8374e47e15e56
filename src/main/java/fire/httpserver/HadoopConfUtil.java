package fire.httpserver;

import org.apache.hadoop.conf.Configuration;

public class HadoopConfUtil {

    /**
     * On the cluster, the configuration of the core-site.xml and hdfs-site.xml in hadoopConfDir.
     */
    public static Configuration createConfiguration(boolean runOnCluster, String hadoopConfDir) {
        return HdfsUtilNonKerberos.createConfiguration(runOnCluster, hadoopConfDir);
    }

    /**
     * The Hadoop configuration folder of the settings, /etc/hadoop/conf when they give none.
     */
    public static String getHadoopConfDir(ConfigurationService configurationService) {
        if (configurationService == null || configurationService.hadoop_HADOOP_CONF_DIR == null
                || configurationService.hadoop_HADOOP_CONF_DIR.trim().isEmpty()) {
            return "/etc/hadoop/conf";
        }
        return configurationService.hadoop_HADOOP_CONF_DIR;
    }
}

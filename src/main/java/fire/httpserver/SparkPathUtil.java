package fire.httpserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkPathUtil {
    private static  Logger log = LoggerFactory.getLogger(SparkPathUtil.class);

    public static String getSparkPath( ConfigurationService configurationService, String path, String userName) {

        // a full address names its own file system
        if(path.startsWith("s3://") || path.startsWith("hdfs://")) {
            return path;
        }

        String homeDir = configurationService.hdfs_homeDir;


        // An unset or empty home directory falls back to /user, and one trailing slash is dropped,
        // so both /user/ and /user yield /user/<name>/....
        if(homeDir == null || homeDir.length() == 0) {
            homeDir = "/user";
        }

        if(homeDir.endsWith("/")){
            homeDir = homeDir.substring(0,homeDir.length() -1);
        }


        String sparkPath = path;

        if(configurationService.app_runOnCluster) {
            if (path.startsWith("hdfs:")) {
                //do nothing.
            } else {
                if(path.startsWith("/")) {
                    path = "hdfs:" + path;
                }else {
                    String loggedInUser = userName;
                    log.info("Logged In Application user : " + loggedInUser);
                    //assuming that its a relative path. prepend home dir.
                    path = "hdfs:" + homeDir + "/" + loggedInUser + "/" + path;
                }
            }
            // Splitting hdfs:/user/analyst/data/in.csv on colons gives hdfs and
            // /user/analyst/data/in.csv. Only the second piece is appended to hdfs_namenodeURI,
            // with a slash added when it has none, so hdfs:data becomes the URI plus /data.
            String[] split = path.split(":");
            if(split.length > 1) {
                sparkPath = configurationService.hdfs_namenodeURI;

                if(!split[1].startsWith("/" ))
                    sparkPath = sparkPath + "/";
                sparkPath = sparkPath + split[1];
            }
        }
        return sparkPath;
    }
    public static String getSparkPath_DoesNotWork( ConfigurationService configurationService, String path, String userName) {

        String homeDir = configurationService.hdfs_homeDir;


        if(homeDir == null || homeDir.length() == 0) {
            homeDir = "/user";
        }

        if(homeDir.endsWith("/")){
            homeDir = homeDir.substring(0,homeDir.length() -1);
        }


        String sparkPath = path;

        if(configurationService.app_runOnCluster) {
            if (path.startsWith("hdfs:")) {
                //do nothing.
            } else {
                if(path.startsWith("/")) {
                    path = "hdfs:" + path;
                }else {
                    String loggedInUser = userName;
                    log.info("Logged In Application user : " + loggedInUser);
                    //assuming that its a relative path. prepend home dir.
                    path = "hdfs:" + homeDir + "/" + loggedInUser + "/" + path;
                }
            }
            String[] split = path.split(":");
            if(split.length > 1) {
                sparkPath = "hdfs://";
                if(!split[1].startsWith("/" ))
                    sparkPath = sparkPath + "/";
                sparkPath = sparkPath + split[1];
            }
        }

        log.info("SPARK PATH : " + sparkPath);
        return sparkPath;
    }

}

/*
 * Helpers for Hadoop file systems. One lists the entry names directly under a path. The other
 * turns a user-supplied path into an s3, hdfs or file URI, depending on whether the job runs on a
 * cluster.
 */
package fire.fs.hdfs;

import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSUtil {
	private static final Logger logger = LoggerFactory.getLogger(HDFSUtil.class);
	public static ArrayList<String> getFileNamesInPath(String hdfsPath) {
		ArrayList<String> arrayList = new ArrayList<>();
		FileSystem fs;
		
		try {
			// FileSystem.get picks the default file system from the Hadoop configuration, so a
			// relative path such as data resolves against that file system's working directory.
			fs = FileSystem.get(new Configuration());
			FileStatus[] status = fs.listStatus(new Path(hdfsPath));
			
			for (int i = 0; i < status.length; i++){
		        // Only the last path component is kept, so the names carry no directory prefix.
		        arrayList.add(status[i].getPath().getName());
		    }
		    return arrayList;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure, such as a path that does not exist, yields null rather than an empty
			// list.
			return null;
		}
	}
	
	public static String getHDFSPath(boolean app_runOnCluster, 
			String hdfs_homeDir,String path,String userName
			) throws Exception {
		// s3 paths are returned untouched before any home-directory or cluster handling.
		if (path.startsWith("s3://")) {
			return path;
		}
		
		String homeDir = hdfs_homeDir;
		if (homeDir == null || homeDir.length() == 0) {
			homeDir = "/user";
		}
		if (homeDir.endsWith("/")) {
			homeDir = homeDir.substring(0, homeDir.length() - 1);
		}
		
		if (app_runOnCluster) {
			if (!path.startsWith("hdfs:")) {
				if (!path.startsWith("/")) {
					throw new Exception("Path is relative. Please provide absolute path. " + path);
				}
				
				path = "hdfs://" + path;
			}
		} else  { 
			if (path.startsWith("/")) {
				path = "file://" + path;
			}
		}
		
		return path;
	}
	
	public static void main(String args[]) {
		ArrayList<String> arrayList = HDFSUtil.getFileNamesInPath("data");
		
	    for (String fileName : arrayList)
	    {
	    	logger.info(fileName);
	    }
	}
}

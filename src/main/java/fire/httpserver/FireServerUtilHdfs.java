/*
 * Exposes HDFS operations to the HTTP server as static calls: listing, reading, downloading,
 * uploading, creating directories, setting ownership and permissions, renaming or moving one or
 * several files, deleting, and existence checks. Most operations come in two layers. A map-based
 * overload pulls named values from the request parameters, logs the user and path, and returns a
 * string for the response. A typed overload does the work. Each typed overload picks
 * HdfsUtilKerberos, which gets the whole ConfigurationService, or HdfsUtilNonKerberos, which gets
 * fields such as app_runOnCluster and hadoop_HADOOP_CONF_DIR, by testing kerberos_enabled. Beyond
 * the shared logger, no state is held between calls.
 */
package fire.httpserver;

import fire.constants.Constants;
import fire.dto.HdfsResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

public class FireServerUtilHdfs {
	    private static final Logger logger = LoggerFactory.getLogger(FireServerUtilHdfs.class);
	    
	    // hdfs
	    
	    public static String hdfs_listEntries(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String path = parameters.get(Constants.PATH);
	    	logInfo("hdfs_listEntries METHOD PROCESSING... : userName : " + userName + " : path = " + path);
	    	ArrayList<HdfsItem> arr = hdfs_listEntries(userName, configurationService, path);
	    	return HttpSerialization.tojson_arraylist_hdfsitem(arr);
	    }
	
	    public static String hdfs_openFile(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String path = parameters.get(Constants.PATH);
	    	// With no ACTION parameter the read defaults to Constants.PARTIAL_CONTENT. Any
	    	// non-null ACTION replaces that default unchanged, even an empty string.
	    	String actionType = Constants.PARTIAL_CONTENT;
	    	if(parameters.get(Constants.ACTION) != null)
	    		actionType = parameters.get(Constants.ACTION);
	    	
	    	logInfo("hdfs_openFile METHOD PROCESSING... : userName : " + userName + " : path = " + path);
	    	return hdfs_openFile(userName, configurationService, path, actionType);
	    }

	    /**
	     * Only this upload entry point catches failures. Any exception, including a payload the
	     * base64 decoder rejects, becomes the text "error :" followed by the message. Success
	     * returns the empty string from the typed overload.
	     */
	    public static String hdfs_uploadFile(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String path = parameters.get(Constants.PATH);
	    	String contents = parameters.get("contents");
	    	logInfo("hdfs_uploadFile METHOD PROCESSING... : userName : " + userName + " : path = " + path);
	    	String result = "";
	    	try {
                result = hdfs_uploadFile(userName, configurationService, path, contents);
	    	} catch (Exception ex) {
	    		result = "error :" + ex.getMessage();
	    	}
	    	return result;
	    }
	    
	    public static String hdfsDownloadFile(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String path = parameters.get(Constants.PATH);
	    	logInfo("hdfsDownloadFile METHOD PROCESSING... : userName : " + userName + " : path = " + path);
	    	
	    	// Returns the downloaded content as whatever string the chosen utility produces;
	    	// exceptions reach the caller.
	    	return hdfsDownloadFile(userName, configurationService, path);
	    }
	    
	    public static String hdfs_createDir(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String path = parameters.get(Constants.PATH);
	    	String mod = parameters.get("mod");
	    	logInfo("hdfs_createDir METHOD PROCESSING... : userName : " + userName + " : path = " + path);
	    	return hdfs_createDir(userName, configurationService, path, mod);
	    }
	    /**
	     * Creates the directory at PATH and then applies the "ownership" parameter to it. The log
	     * line reuses the hdfs_createDir label.
	     */
	    public static String hdfs_createDirAndSetOwnership(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String path = parameters.get(Constants.PATH);
	    	String ownership = parameters.get("ownership");
	    	logInfo("hdfs_createDir METHOD PROCESSING... : userName : " + userName + " : path = " + path + " : ownership = " + ownership);
	    	return hdfs_createDirAndSetOwnership(userName, configurationService, path, ownership);
	    }
	    
	    
	    public static String hdfsIsFileAvailable(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String path = parameters.get(Constants.PATH);
	    	logInfo("hdfs_isFileAvailable METHOD PROCESSING... : userName : " + userName + " : path = " + path);
	    	boolean result = hdfsIsFileAvailable(userName, configurationService, path);
	    	// Concatenating with an empty string turns the boolean into the response text "true"
	    	// or "false".
	    	return "" + result;
	    }
	    
	    /**
	     * Renames "sourcePath" to "destinationPath" and maps the boolean result to "File Moved
	     * Successfully." or "Error". An exception from the rename reaches the caller rather than
	     * becoming "Error".
	     */
	    public static String hdfsRenameFile(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String sourcePath = parameters.get("sourcePath");
	    	String destinationPath = parameters.get("destinationPath");
	    	logInfo("hdfsRenameFile METHOD PROCESSING... : userName : " + userName + " : path = " + sourcePath + "destination path " +destinationPath);
	    	boolean result = hdfsRenameFile(userName, configurationService, sourcePath, destinationPath);
	    	String res = "";
	    	if(result) {
	    		res = "File Moved Successfully.";
	    		return "File Moved Successfully.";
	    	}else {
	    		res = "Error";
	    	}
	    	
	    	return res;
	    }
	    
	    public static String hdfsChangeFilePermission(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String sourcePath = parameters.get("sourcePath");
	    	String newPermissions = parameters.get("newPermissions");
	    	logInfo("hdfsChangeFilePermission METHOD PROCESSING... : userName : " + userName + " : path = " + sourcePath);
	    	HdfsResponse result = hdfsChangeFilePermission(userName, configurationService, sourcePath, newPermissions);
	    	String res = "";
	    	// Failure is reported only when a non-null response has its boolean flag false, and
	    	// then its message is returned. A null response and a true flag both produce the
	    	// success text.
	    	if(Objects.nonNull(result) && result.isBooleanResponse() == false) {
	    		res = result.getMessage();
	    		return res;
	    	}else {
	    		res = "File permissions changed successfully.";
	    		return "File permissions changed successfully.";
	    	}
	    }
	    
	    
	    public static String hdfs_deleteFile(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String path = parameters.get(Constants.PATH);
	    	logInfo("hdfs_deleteFile METHOD PROCESSING... : userName : " + userName + " : path = " + path);
	    	return hdfs_deleteFile(userName, configurationService, path);
	    }
	    
	    /**
	     * Writes the "contents" parameter into a new file under "hdfsDir" and returns the
	     * utility's string unchanged. The log line reuses the hdfs_createDir label.
	     */
	    public static String hdfs_writeToNewFileInDir(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String hdfsDir = parameters.get("hdfsDir");
	    	String contents = parameters.get("contents");
	    	logInfo("hdfs_createDir METHOD PROCESSING... : userName : " + userName + " : path = " + hdfsDir);
	    	return hdfs_writeToNewFileInDir(userName, configurationService, hdfsDir, contents);
	    }
	    
	    
	    /**
	     * Returns the chosen utility's boolean unchanged; exceptions are not caught here, so
	     * callers must handle them.
	     */
	    public static boolean hdfsRenameFile(String userName, ConfigurationService configurationService, String source, String destination) throws Exception {
	    	boolean response = false;
	    	if (configurationService.kerberos_enabled) {
	    		response = HdfsUtilKerberos.renameFile(configurationService, source, destination, userName);
	    	} else {
	    		response = HdfsUtilNonKerberos.renameFile(source, destination, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	    	}
	    	
	    	return response;
	    }
	    
	    /**
	     * Returns the HdfsResponse from the chosen utility as is. It stays null only if that
	     * utility returns null, which the map-based caller treats as success.
	     */
	    public static HdfsResponse hdfsChangeFilePermission(String userName, ConfigurationService configurationService, String source, String permissions) throws Exception {
	    	HdfsResponse response = null;
	    	if (configurationService.kerberos_enabled) {
	    		response = HdfsUtilKerberos.hdfsChangeFilePermission(configurationService, source, userName, permissions);
	    	} else {
	    		response = HdfsUtilNonKerberos.hdfsChangeFilePermission(source, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR, permissions);
	    	}
	    	
	    	return response;
	    }
	    
	    public static String hdfs_createDir(String userName, ConfigurationService configurationService, String path, String mod) throws Exception {
	    	String response = "";
	    	if (configurationService.kerberos_enabled) {
	    		response = HdfsUtilKerberos.createDir(configurationService, path, userName);
	    	} else {
	    		response = HdfsUtilNonKerberos.createDir(path, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	    	}
	    	
	    	return response;
	    }
	    
	    /**
	     * Creation runs before setOwnership so the directory exists when its owner is set. The
	     * createDir result is overwritten, so the caller receives only the setOwnership string.
	     */
	    public static String hdfs_createDirAndSetOwnership(String userName, ConfigurationService configurationService, String path, String ownership) throws Exception {
	    	String response = "";
	    	if (configurationService.kerberos_enabled) {
	    		response = HdfsUtilKerberos.createDir(configurationService, path, userName);
	    		response = HdfsUtilKerberos.setOwnership(configurationService, path, userName, ownership);
	    	} else {
	    		response = HdfsUtilNonKerberos.createDir(path, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	     		response = HdfsUtilNonKerberos.setOwnership(path, ownership, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	    	}
	    	
	    	return response;
	    }
	   
	    
	    public static String hdfs_uploadFile(String userName, ConfigurationService configurationService, String path, String contents) throws Exception {
	    	// file contents are base64 encoded, so have to decode
	    	byte[] bytes = Base64.getMimeDecoder().decode(contents);
	    	if (configurationService.kerberos_enabled) {
	    		HdfsUtilKerberos.writeFile(configurationService, path, bytes, userName);
	    	} else {
	    		HdfsUtilNonKerberos.writeFile(path, bytes, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	    	}
	    	
	    	return "";
	    }
	    
	    /**
	     * Streams the content to the chosen utility instead of decoding a string, so large files
	     * need not be buffered here. Unlike the map-based upload, exceptions reach the caller. It
	     * returns the empty string on success.
	     */
	    public static String hdfs_uploadFile(String userName, ConfigurationService configurationService, String path, InputStream contentStream) throws Exception {
	    	if (configurationService.kerberos_enabled) {
	    		HdfsUtilKerberos.writeFile(configurationService, path, contentStream, userName);
	    	} else {
	    		HdfsUtilNonKerberos.writeFile(path, contentStream, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	    	}
	    	
	    	return "";
	    }
	    
	    /**
	     * Always returns the empty string; a failed delete shows up only as an exception from the
	     * utility.
	     */
	    public static String hdfs_deleteFile(String userName, ConfigurationService configurationService, String path) throws Exception {
	    	
	    	if (configurationService.kerberos_enabled) {
	    		HdfsUtilKerberos.deleteFile(configurationService, path, userName);
	    	} else {
	    		HdfsUtilNonKerberos.deleteFile(path, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	    	}
	    	
	    	return "";
	    }
	    
	    
	    /**
	     * Returns the chosen utility's boolean directly, starting from false only as a placeholder
	     * that both branches replace.
	     */
	    public static boolean hdfsIsFileAvailable(String userName, ConfigurationService configurationService, String path) throws Exception {
	    	boolean response = false;
	    	if (configurationService.kerberos_enabled) {
	    		response = HdfsUtilKerberos.isFileAvailable(configurationService, path, userName);
	    	} else {
	    		response = HdfsUtilNonKerberos.isFileAvailable(path, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	    	}
	    	
	    	return response;
	    }
	    
	    /**
	     * The Kerberos variant receives the configuration and also its hadoop_HADOOP_CONF_DIR as a
	     * separate argument. The non-Kerberos variant receives the directory, contents, user and
	     * conf dir. Either returns a string, passed back unchanged.
	     */
	    public static String hdfs_writeToNewFileInDir(String userName, ConfigurationService configurationService, String hdfsDir, String contents) throws Exception {
	    	if (configurationService.kerberos_enabled) {
	    		return HdfsUtilKerberos.writeToNewTempFileInDir(configurationService, hdfsDir, contents, configurationService.hadoop_HADOOP_CONF_DIR, userName);
	    	} else {
	    		return HdfsUtilNonKerberos.writeToNewTempFileInDir(hdfsDir, contents, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	    	}
	    }
	    
	    /**
	     * Passes actionType through unchanged and returns the text produced by the chosen
	     * utility's readFile.
	     */
	    public static String hdfs_openFile(String userName, ConfigurationService configurationService, String path, String actionType) throws Exception {
	    	if (configurationService.kerberos_enabled) {
	    		return HdfsUtilKerberos.readFile(configurationService, path, userName, actionType);
	    	} else {
	    		return HdfsUtilNonKerberos.readFile(path, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR, actionType);
	    	}
	    }
	    
	    public static String hdfsDownloadFile(String userName, ConfigurationService configurationService, String path) throws Exception {
	    	if (configurationService.kerberos_enabled) {
	    		return HdfsUtilKerberos.downloadFile(configurationService, path, userName);
	    	} else {
	    		return HdfsUtilNonKerberos.downloadFile(path, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	    	}
	    }
	    
	    
	    /**
	     * Returns the chosen utility's list directly, with no sorting, filtering or copying here.
	     */
	    public static ArrayList<HdfsItem> hdfs_listEntries(String userName, ConfigurationService configurationService, String path) throws Exception {
	    	
	    	if (configurationService.kerberos_enabled) {
	    		return HdfsUtilKerberos.listEntries(configurationService, path, userName);
	    	} else {
	    		return HdfsUtilNonKerberos.listEntries(path, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR);
	    	}
	    }
	    
	    private static void logInfo(String message) {
	    	logger.info(message);
	    }
	    
	    /**
	     * Reads a bracketed, comma-separated name list from "selectedFilesName" and moves each
	     * name from "selectedFilesFolder" into "destinationFolderPath". The success text is
	     * returned only when every single move succeeded.
	     */
	    public static String hdfsRenameMultipleFile(String userName, ConfigurationService configurationService, HashMap<String, String> parameters) throws Exception {
	    	String filesName = parameters.get("selectedFilesName");
	    	String sourceFolderPath = parameters.get("selectedFilesFolder");
	    	String destinationFolderPath = parameters.get("destinationFolderPath");
	    	logInfo("hdfsRenameMultipleFile METHOD PROCESSING... : userName : " + userName + " : path = " + filesName + "destination path " +destinationFolderPath);
	    	boolean result = hdfsRenameMultipleFiles(userName, configurationService, filesName, sourceFolderPath, destinationFolderPath);
	    	String res = "";
	    	if(result) {
	    		res = "File Moved Successfully.";
	    		return "File Moved Successfully.";
	    	}else {
	    		res = "Error";
	    	}
	    	
	    	return res;
	    }
	    
	    public static boolean hdfsRenameMultipleFiles(String userName, ConfigurationService configurationService, String filesName, String sourceFolderPath, String destinationFolderPath) throws Exception {
	    	// Starts true so that an all-success batch returns true; each rename can only lower it
	    	// to false.
	    	boolean response = true;
	    	String fileName = "";
	    	String sourceFilePath = "";
	    	String destinationFilePath = "";
	    	System.out.println(filesName + " selectedHdfsItem");
			// Drops the first and last characters and splits on commas. For example, "[a.csv,
			// b.csv]" becomes "a.csv, b.csv" and then the names "a.csv" and " b.csv", which are
			// trimmed below. Input shorter than two characters makes substring throw, and a name
			// containing a comma splits in two.
			fileName = filesName.substring(1, filesName.length() - 1);			
			String[] fileNameArray = fileName.split(",");
			for(String fn : fileNameArray) {
				System.out.println(fn);
				// Names are joined with a backslash only when both folders contain one. For
				// example, source "C:\in" with destination "/out" falls back to "/" and gives
				// "C:\in/a.csv" and "/out/a.csv".
				if(sourceFolderPath.contains("\\") && destinationFolderPath.contains("\\")) {
					sourceFilePath = sourceFolderPath + "\\" + fn.trim();
					destinationFilePath = destinationFolderPath + "\\" + fn.trim();
				}else {
					sourceFilePath = sourceFolderPath + "/" + fn.trim();
					destinationFilePath = destinationFolderPath + "/" + fn.trim();
				}
		    	
		        if (configurationService.kerberos_enabled) {
		    		// The rename call sits to the left of && so it runs for every file even after
		    		// an earlier failure. Files are moved in list order, and response ends true
		    		// only if all renames returned true.
		    		response = HdfsUtilKerberos.renameFile(configurationService, sourceFilePath, destinationFilePath, userName) && response;
		    	} else {
		    		response = HdfsUtilNonKerberos.renameFile(sourceFilePath, destinationFilePath, configurationService.app_runOnCluster, userName, configurationService.hadoop_HADOOP_CONF_DIR) && response;
		    		System.out.println(response);
		    	}
			}
			
	    	
	    	return response;
	    }
	    
	  
}

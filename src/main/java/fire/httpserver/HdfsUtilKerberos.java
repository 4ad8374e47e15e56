/*
 * Performs HDFS directory and file operations on behalf of a named user in a Kerberos-secured
 * cluster, plus one helper that reads a local file. Each HDFS method gets a UserGroupInformation
 * from UserUtil.getUserGroupInfoKerberos and does its FileSystem work inside ugi.doAs, so the
 * calls run with that user's credentials. The anonymous PrivilegedExceptionAction cannot assign
 * the caller's locals, so results pass out through final holders (a StringBuilder, an
 * HdfsResponse, a list) that run fills and the method reads after doAs returns. Exceptions from
 * the doAs block go to NestedExceptionUtil.handleNestedException, and Configuration objects come
 * from HadoopConfUtil.createConfiguration.
 */
package fire.httpserver;

import com.google.common.io.ByteStreams;

import fire.constants.Constants;
import fire.dto.HdfsResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

/**
 * A Utility class that can be used to create and delete directories and files on hdfs.
 * 
 */
public class HdfsUtilKerberos {
	private static final Logger logger = LoggerFactory.getLogger(HdfsUtilKerberos.class);

	/**
	 * Creates a directory at the path you specify on HDFS
	 * 
	 * @param hdfsPath
	 * @throws Exception
	 * 
	 * @return The message on whether directory has been created or not
	 */
	public static String createDir(final ConfigurationService configurationService, final String hdfsPath, String userName) throws Exception {
		// The only channel for run to report back; the returned text is built here, for example
		// "new created successfully" for the path "/user/a/new".
		final StringBuilder messageBldr = new StringBuilder();
		final List<HdfsItem> arrayList = new ArrayList<HdfsItem>();
		final Configuration configuration = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			if (ugi != null) {
				logger.info("Successfully got UGI for the logged in user");
			}
			// FileSystem.get is called inside doAs so the file system is obtained for the UGI's
			// user rather than the user running the process.
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {

					FileSystem fs = FileSystem.get(configuration);
					Path newFolderPath = new Path(hdfsPath);
					// An existing path ends the action with a message and no mkdirs call; the
					// result of mkdirs is not checked before the success text is added.
					if (fs.exists(newFolderPath)) {
						messageBldr.append(newFolderPath.getName() + "already exist");
						return null;
					}
					fs.mkdirs(newFolderPath);
					messageBldr.append(newFolderPath.getName());
					messageBldr.append(" created successfully");

					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return messageBldr.toString();
	}

	/**
	 * Changes the owner and group of an existing HDFS path in one setOwner call, returning a
	 * message built the same way as createDir.
	 */
	public static String setOwnership(final ConfigurationService configurationService, final String hdfsPath, String userName, String ownership) throws Exception {
		final StringBuilder messageBldr = new StringBuilder();
		final List<HdfsItem> arrayList = new ArrayList<HdfsItem>();
		final Configuration configuration = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			if (ugi != null) {
				logger.info("Successfully got UGI for the logged in user");
			}
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {

					FileSystem fs = FileSystem.get(configuration);
					Path folderPath = new Path(hdfsPath);
					if (!fs.exists(folderPath)) {
						messageBldr.append(folderPath.getName() + "does not exist");
						return null;
					}
					// ownership is given as "owner:group"
					String[] arr = ownership.split(":");

					// For "etl:analytics" the split gives owner "etl" and group "analytics"; a
					// string with no colon gives a one-element array, so arr[1] throws and the
					// failure reaches the catch below.
					fs.setOwner(folderPath, arr[0], arr[1]);
					messageBldr.append(folderPath.getName());
					messageBldr.append(" ownership changed successfully to : " + ownership);
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return messageBldr.toString();
	}

	/**
	 * Checks whether file exists or not at hdfsPath on HDFS.
	 * 
	 * @param hdfsPath
	 * @throws Exception
	 * 
	 * @return true if the file exists
	 */
	public static boolean isFileAvailable(final ConfigurationService configurationService, final String hdfsPath, String userName) throws Exception {
		// The flag is set only when the path exists, so a missing path or a failure before the
		// check leaves the response at its initial value.
		final HdfsResponse response = new HdfsResponse();
		final Configuration configuration = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {

					FileSystem fs = FileSystem.get(configuration);
					Path filePath = new Path(hdfsPath);

					if (fs.exists(filePath)) {
						response.setFileAvailable(true);
					}
					
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return response.isFileAvailable();
	}

	/** Renames the file on hdfs 
	 * @param configurationService 
	 * @param sourceFile
	 * @param destinationFile
	 * @param userName
	 * @return whether the file was renamed
	 * @throws Exception
	 */
	public static boolean renameFile(final ConfigurationService configurationService, final String sourceFile, final String destinationFile, String userName) throws Exception {
		final HdfsResponse response = new HdfsResponse();
		final Configuration configuration = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {

					FileSystem fs = FileSystem.get(configuration);
					Path sourceFilePath = new Path(sourceFile);
					Path renameFilePath = new Path(destinationFile);

					// Rename is attempted only for an existing source; the boolean from fs.rename
					// is what the caller gets, so a rename that the file system refuses comes back
					// as false rather than as an exception.
					if (fs.exists(sourceFilePath)) {
						boolean isRenamed = fs.rename(sourceFilePath, renameFilePath);
						response.setRenamed(isRenamed);
					}
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return response.isRenamed();
	}

	/**
	 * Deletes a file/directory at the path you specify on HDFS
	 * 
	 * @param hdfsPath
	 * @throws Exception
	 * 
	 */
	public static void deleteFile(final ConfigurationService configurationService, final String hdfsPath, String userName) throws Exception {
		final List<HdfsItem> arrayList = new ArrayList<HdfsItem>();
		final Configuration configuration = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			if (ugi != null) {
				logger.info("Successfully got UGI for the logged in user");
			}
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {

					FileSystem fs = FileSystem.get(configuration);
					Path newFilePath = new Path(hdfsPath);
					// A missing path is treated as nothing to do, so deleting twice is not an
					// error.
					if (!fs.exists(newFilePath)) {
						return null;
					}
					// The recursive flag lets a non-empty directory be removed together with
					// everything under it.
					fs.delete(newFilePath, true);

					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * Changes permissions of a file/directory at the path you specify
	 * 
	 * @param hdfsPath
	 * @throws Exception
	 * 
	 */
	public static HdfsResponse hdfsChangeFilePermission(final ConfigurationService configurationService, final String hdfsPath, String userName, final String permissions) throws Exception {
		// Returns an HdfsResponse whose boolean is set only after the new mode is applied, and
		// whose message explains a missing path or a failure.
		final HdfsResponse response = new HdfsResponse();
		final Configuration configuration = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			if (ugi != null) {
				logger.info("Successfully got UGI for the logged in user");
			}
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {

					FileSystem fs = FileSystem.get(configuration);
					Path filePath = new Path(hdfsPath);
					if (!fs.exists(filePath)) {
						response.setMessage(filePath.getName() + " does not exist");
						return null;
					}
					// fs.access throws if the calling user lacks any of read, write and execute on
					// the path, which stops the action before setPermission.
					fs.access(filePath, FsAction.ALL);

					// FsPermission.valueOf expects the ten-character symbolic form with a leading
					// type character, so a caller passing "rwxr-x---" produces "-rwxr-x---".
					fs.setPermission(filePath, FsPermission.valueOf("-" + permissions));

					response.setBooleanResponse(true);
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
			// Runs only if handleNestedException returns normally, and copies the message of the
			// exception's cause into the response.
			response.setMessage(ex.getCause().getMessage());
		}
		return response;
	}

	/**
	 * This method iterates through the path mentioned in the method to list the files and the directories
	 * 
	 * @param configurationService
	 * @param hdfsPath
	 *            the string path to list from
	 * @param userName
	 * 
	 * @throws Exception
	 */
	public static ArrayList<HdfsItem> listEntries(final ConfigurationService configurationService, final String hdfsPath, String userName) throws Exception {
		// Filled inside run by HdfsUtilCommon.fillArrayList, which skips entries whose names start
		// with "_" or ".".
		final ArrayList<HdfsItem> arrayList = new ArrayList<HdfsItem>();
		final Configuration configuration = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			if (ugi != null) {
				logger.info("Successfully got UGI for the logged in user");
			}

			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {

					FileSystem fs = FileSystem.get(configuration);
					Path path = new Path(hdfsPath);
					FileStatus[] status = fs.listStatus(path);
					HdfsUtilCommon.fillArrayList(status, arrayList);
					return null;
				}
			});
			// Logged after doAs returns, so it is reached only when the listing did not throw.
			logger.info("Successfully listed entries from HDFS");
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return arrayList;

	}

	/**
	 * Fetches the list of the files and folders under the given path
	 * 
	 * @param configurationService
	 * @param hdfsPath
	 * @param userName
	 * 
	 * @throws Exception
	 */
	public static Iterable<HdfsItem> listEntriesInHdfsPath(final ConfigurationService configurationService, final String hdfsPath, String userName) throws Exception {

		final ArrayList<HdfsItem> arrayList = new ArrayList<HdfsItem>();
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {

					// Unlike listEntries, the configuration is built inside doAs and with the
					// cluster flag fixed to true instead of app_runOnCluster.
					Configuration conf = HadoopConfUtil.createConfiguration(true, configurationService.hadoop_HADOOP_CONF_DIR);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(hdfsPath);
					FileStatus[] status = fs.listStatus(path);
					HdfsUtilCommon.fillArrayList(status, arrayList);
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return arrayList;
	}

	/**
	 * This method can be used for reading a file on HDFS.
	 * 
	 * @param hdfsPath
	 * @param actionType
	 *            "fullContent" reads the whole file, anything else only the first chunk
	 * @throws Exception
	 * 
	 * @return The contents of the file on the hdfsPath
	 */
	public static String readFile(final ConfigurationService configurationService, final String hdfsPath, String userName, final String actionType) throws Exception {
		// Collects the decoded text; it stays empty when the path does not exist.
		final StringBuffer result = new StringBuffer();
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);

			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {
					Configuration conf = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(hdfsPath);
					if (fs.exists(path) == false) {
						logger.info("File does not exist");
						return null;
					}
					FSDataInputStream in = fs.open(path);

					int numBytes = 0;
					byte[] chunk = new byte[5120];

					// Any actionType other than Constants.FULL_CONTENT gets only a preview from a
					// single read call.
					if (Constants.FULL_CONTENT.equals(actionType)) {
						// Reads the content fully till the end, and decodes it as a whole.
						result.append(new String(ByteStreams.toByteArray(in)));
					} else {
						// Reads up to the first 5120 bytes
						if ((numBytes = in.read(chunk)) > 0) {
							// A single read may return fewer than 5120 bytes even for a larger
							// file, so the preview can be shorter than the buffer; the bytes are
							// decoded with the platform default charset.
							result.append(new String(chunk, 0, numBytes));
						}
					}

					in.close();
					fs.close();
					return null;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
			// Reached only if handleNestedException returns normally, giving the caller an empty
			// string instead of partial content.
			return "";
		}
		return result.toString();
	}

	/**
	 * This method allows clients to write a file to HDFS if it doesn't exist already.
	 * 
	 * @param hdfsPath
	 *            the file path to be written
	 * @param bytes
	 */

	public static void writeFile(final ConfigurationService configurationService, final String hdfsPath, final byte[] bytes, String userName) throws Exception {
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {
					Configuration conf = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(hdfsPath);
					// Refusing existing paths here means the overwrite flag passed to create below
					// never replaces a file found at check time.
					if (fs.exists(path)) {
						logger.info("File already exists");
						throw new Exception("File already exists with name " + path.getName());
					}

					FSDataOutputStream stream = fs.create(path, true);
					stream.write(bytes);
					stream.close();
					fs.close();
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * Streams the caller's InputStream into a new HDFS file; the caller's stream is closed by this
	 * method once create has succeeded, whether or not the copy finishes.
	 */
	public static void writeFile(final ConfigurationService configurationService, final String filePath, final InputStream inputStream, String userName) throws Exception {
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {
					Configuration conf = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(filePath);
					if (fs.exists(path)) {
						logger.info("File already exists");
						throw new Exception("File already exists with name " + path.getName());
					}

					FSDataOutputStream stream = fs.create(path, true);

					try {
						// Copies in 1024-byte pieces, writing only bytesRead bytes each time so a
						// short final read does not add stale buffer bytes.
						byte[] buffer = new byte[1024];
						int bytesRead;
						/*
						 * read from inputStream to buffer.
						 */
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							stream.write(buffer, 0, bytesRead);
						}
					} finally {
						stream.close();
						fs.close();
						inputStream.close();
					}

					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * Writes a string to a new HDFS file, encoding it with the platform default charset through
	 * OutputStreamWriter.
	 */
	public static void writeFile(final ConfigurationService configurationService, final String hdfsPath, final String contents, String userName) throws Exception {
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {
					Configuration conf = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(hdfsPath);
					if (fs.exists(path)) {
						logger.info("File already exists");
						throw new Exception("File already exists with name " + path.getName());
					}

					BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs.create(path, true)));
					br.write(contents);
					br.close();
					fs.close();
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

	}

	/*
	 * Reads the local File into String and returns the String.
	 */
	public static String readLocalFile(String path) {
		// Lines are joined with a space after each one, so a file holding "a" and "b" on two lines
		// yields "a b "; on an IOException the text read so far is returned, which is "" for a
		// file that cannot be opened.
		String text = "";
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(path));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				text += line + " ";
			}
			return text;
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return text;
	}

	/**
	 * Writes contents to a new file named by a random UUID under hdfsDir and returns its full
	 * path, using hadoopConfDir rather than the configuration service for the Hadoop settings.
	 */
	public static String writeToNewTempFileInDir(final ConfigurationService configurationService, final String hdfsDir, final String contents, final String hadoopConfDir, String userName)
			throws Exception {
		try {
			final StringBuffer absolutePath = new StringBuffer();
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {
					Configuration conf = HadoopConfUtil.createConfiguration(true, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					String fileName = UUID.randomUUID().toString();
					String fullPath = hdfsDir + "/" + fileName;
					// The path is recorded before the existence check, so it is returned even when
					// a file already sat there and nothing was written.
					absolutePath.append(fullPath);
					Path path = new Path(fullPath);
					if (fs.exists(path)) {
						logger.info("File already exists");
						return null;
					}
					BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs.create(path, true)));
					br.write(contents);
					br.close();
					logger.info("Written to new file : " + path.toString());
					fs.close();
					return null;
				}
			});
			return absolutePath.toString();
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		// Reached only when the doAs block threw and handleNestedException returned normally.
		return null;
	}

	public static String getUserHomeDir(ConfigurationService configurationService, final String hdfsDir, final String contents, final String hadoopConfDir, String userName) throws Exception {
		try {
			final StringBuffer absolutePath = new StringBuffer();
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);

			// Running as the UGI user makes getHomeDirectory resolve that user's home rather than
			// the process user's.
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				public Void run() throws Exception {
					Configuration conf = HadoopConfUtil.createConfiguration(true, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					Path homeDir = fs.getHomeDirectory();
					String homeDirectoryName = homeDir.getName();
					fs.close();
					return null;
				}
			});
			return null;
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return null;
	}

	public static String downloadFile(final ConfigurationService configurationService, final String hdfsPath, String userName) throws Exception {

		// A list is used as the holder so the method can tell whether run produced any content.
		final List<String> contents = new ArrayList<String>();
		String encodedContent = "";
		try {

			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(hdfsPath);
					if (fs.exists(path) == false) {
						// Unlike readFile, a missing path is an error here rather than an empty
						// result.
						throw new Exception("File does not exist");
					}
					FSDataInputStream in = fs.open(path);
					byte bytes[] = ByteStreams.toByteArray(in);
					// MIME encoding splits the Base64 text into 76-character lines joined by a
					// single '\n'; 100 bytes become 136 characters, sent as a 76-character line,
					// '\n', then 60 characters.
					final String content = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(bytes);
					contents.add(content);
					in.close();
					fs.close();
					return null;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		// An empty list means the action failed before adding content, so the empty string set
		// above is returned.
		if (!contents.isEmpty()) {
			encodedContent = contents.get(0);
		}
		return encodedContent;
	}

}

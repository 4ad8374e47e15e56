/*
 * Provides file operations (list, read, write, mkdir, chown, chmod, rename, delete, Base64
 * download) that run either on the local disk or on a Hadoop file system configured from a
 * directory of site files. Most public methods first check runOnCluster and hand local work to the
 * java.io and NIO helpers further down; cluster work runs inside UserGroupInformation.doAs for the
 * named user. Each doAs body builds its own Configuration through createConfiguration, gets a
 * FileSystem from it and passes results out through a final holder object, because the anonymous
 * action can only capture effectively final locals. Exceptions thrown by doAs go to
 * NestedExceptionUtil.handleNestedException; when that returns, the method falls through to its
 * fallback return value.
 */
package fire.httpserver;

import com.google.common.io.ByteStreams;

import fire.constants.Constants;
import fire.dto.HdfsResponse;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

public class HdfsUtilNonKerberos {

	private static final Logger logger = LoggerFactory.getLogger(HdfsUtilNonKerberos.class);




	/**
	 * Builds the Hadoop Configuration for one call. When runOnCluster is false the default
	 * Configuration is returned untouched. Otherwise the hdfs and file schemes are bound to their
	 * Hadoop implementation classes, and core-site.xml and then hdfs-site.xml are added from
	 * hadoopConfDir. For example, "/conf" yields "/conf/core-site.xml" and "/conf/hdfs-site.xml".
	 * A resource added later overrides matching keys from an earlier one, so hdfs-site.xml wins on
	 * overlaps.
	 */
	static Configuration createConfiguration(boolean runOnCluster, String hadoopConfDir){
		Configuration conf = new Configuration();
		if (!runOnCluster) {
			return conf;
		}
		conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
		conf.set("fs.file.impl", LocalFileSystem.class.getName());
		conf.addResource(new Path(hadoopConfDir + "/core-site.xml"));
		conf.addResource(new Path(hadoopConfDir + "/hdfs-site.xml"));
		return conf;
	}

	/**
	 * Lists a local path as HdfsItem entries. A visible regular file gives a one-element list
	 * describing that file itself; a directory gives its non-hidden direct children. A path that
	 * is neither, or a directory that cannot be read, makes listFiles return null, and the result
	 * is an empty list. The group field is always passed as an empty string.
	 */
	public static ArrayList<HdfsItem> listEntriesLocal(String path){
		ArrayList<HdfsItem> arrayList = new ArrayList<HdfsItem>();
		File pathFile = new File(path);
		// These two locals are declared once, outside the loop below, so each entry's owner and
		// permissions come from the most recent successful attribute read.
		String ownerStr = "";
		String permissions = "NA";
		if (pathFile.isFile() && !pathFile.isHidden()) {
			try {
				// Reading POSIX attributes fails on file systems without POSIX support; the error
				// is only logged and the item is still added with the current owner and permission
				// strings.
				FileOwnerAttributeView ownerAttributeView = Files.getFileAttributeView(pathFile.toPath(), FileOwnerAttributeView.class);
				UserPrincipal owner = ownerAttributeView.getOwner();
				ownerStr = owner.getName();

				Set<PosixFilePermission> posixFilePermissions = Files.readAttributes(pathFile.toPath(), PosixFileAttributes.class).permissions();
				// PosixFilePermissions.toString gives the nine-character form, for example
				// "rw-r--r--".
				permissions = PosixFilePermissions.toString(posixFilePermissions);
			} catch (Exception ex) {
				logger.error(ex.getMessage());
			}
			HdfsItem item = new HdfsItem(pathFile.getName(), pathFile.getPath(), pathFile.length(), pathFile.isDirectory(), ownerStr, "", pathFile.lastModified(), permissions);
			arrayList.add(item);
			return arrayList;
		}
		File[] files = pathFile.listFiles();
		if (files == null){
			return arrayList;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (!files[i].isHidden()) {
				try {
					FileOwnerAttributeView ownerAttributeView = Files.getFileAttributeView(file.toPath(), FileOwnerAttributeView.class);
					UserPrincipal owner = ownerAttributeView.getOwner();
					ownerStr = owner.getName();
					Set<PosixFilePermission> posixPermissions = Files.readAttributes(file.toPath(), PosixFileAttributes.class).permissions();
					permissions = PosixFilePermissions.toString(posixPermissions);
				} catch (Exception ex) {
					logger.error(ex.getMessage());
				}
				HdfsItem item = new HdfsItem(file.getName(), file.getPath(), file.length(), file.isDirectory(), ownerStr, "", file.lastModified(), permissions);
				arrayList.add(item);
			}
		}
		return arrayList;

	}

	/**
	 * Returns the total byte count of a file or directory tree by recursing into every non-file
	 * child. For example, a directory holding files of 10 and 20 bytes plus a subdirectory with
	 * one 5-byte file gives 10 + 20 + 5 = 35. A path that is neither a file nor a directory gives
	 * 0.
	 */
	public static long getFolderSize(File dir) {
		long size = 0;
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				if (file.isFile()) {
					size += file.length();
				}
				else
					size += getFolderSize(file);
			}
		} else if (dir.isFile()) {
			size += dir.length();
		}
		return size;
	}

	/**
	 * Lists a path's children either locally or on the cluster as the given user. The cluster
	 * listing is converted to HdfsItem entries by HdfsUtilCommon.fillArrayList, which writes into
	 * the final list captured by the action.
	 */
	public static ArrayList<HdfsItem> listEntries(final String hdfsPath, final boolean runOnCluster, final String userName, final String hadoopConfDir) throws Exception {
		final ArrayList<HdfsItem> arrayList = new ArrayList<HdfsItem>();
		logger.info("listEntries : " + hdfsPath + " " + hadoopConfDir);
		if(!runOnCluster){
			return listEntriesLocal(hdfsPath);
		}
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(configuration);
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
	 * Returns file text: the whole file when actionType equals Constants.FULL_CONTENT, otherwise a
	 * preview. On the cluster a missing path only logs and leaves the result empty, so the caller
	 * gets "".
	 */
	public static String readFile(final String hdfsPath, final boolean runOnCluster, final String userName, final String hadoopConfDir, final String actionType) throws Exception {
		if (!runOnCluster) {
			return readFileLocal(hdfsPath, actionType);
		}
		try {
			final StringBuffer result = new StringBuffer();
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(hdfsPath);
					if (!fs.exists(path)) {
						logger.info("File does not exist");
						return null;
					}
					FSDataInputStream in = fs.open(path);
					int numBytes = 0;
					// The preview is a single read call into this 5 KB buffer, so at most 5120
					// bytes come back. For a 12,000-byte file that is at most the first 5120
					// bytes, and possibly fewer if the stream returns a shorter read.
					byte[] buffer = new byte[5 * 1024];
					if (Constants.FULL_CONTENT.equals(actionType)) {
						// new String without a charset decodes with the platform default charset,
						// both here and in the preview branch.
						result.append(new String(ByteStreams.toByteArray(in)));
					} else {
						numBytes = in.read(buffer);
						if (numBytes > 0) {
							result.append(new String(buffer, 0, numBytes));
						}
					}
					in.close();
					fs.close();
					return null;
				}
			});
			return result.toString();
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return "";
	}

	/**
	 * Creates a new file from a byte array. It refuses to replace an existing path: on the cluster
	 * it throws inside doAs, and locally writeFileLocal throws.
	 */
	public static void writeFile(final String hdfsPath, final byte[] bytes, final boolean runOnCluster, final String userName, final String hadoopConfDir) throws Exception {
		if(!runOnCluster){
			writeFileLocal(hdfsPath, bytes);
			return;
		}
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(hdfsPath);
					if (fs.exists(path)) {
						logger.info("File already exists");
						throw new Exception("File already exists with name " + path.getName());
					}
					// The overwrite flag is true, but the exists check just above already rejects
					// existing paths before this point.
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
	 * Streams the input into a new file in 1 KB chunks. The caller's stream is read to its end but
	 * never closed here, so the caller keeps ownership of it.
	 */
	public static void writeFile(final String hdfsPath, final InputStream inputStream, final boolean runOnCluster, final String userName, final String hadoopConfDir) throws Exception {
		if(!runOnCluster){
			writeFileLocal(hdfsPath, inputStream);
			return;
		}
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(hdfsPath);
					if (fs.exists(path)) {
						logger.info("File already exists");
						throw new Exception("File already exists with name " + path.getName());
					}
					FSDataOutputStream stream = fs.create(path, true);
					byte[] buffer = new byte[1024];
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						stream.write(buffer, 0, bytesRead);
					}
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
	 * Writes a string to a new file. The text is encoded by OutputStreamWriter with the platform
	 * default charset, and an existing path is rejected with an exception.
	 */
	public static void writeFile(final String hdfsPath, final String contents, final boolean runOnCluster, final String userName, String hadoopConfDir) throws Exception {
		if(!runOnCluster){
			writeFileLocal(hdfsPath, contents);
			return;
		}
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(hdfsPath);
					if (fs.exists(path)) {
						logger.info("File already exists");
						throw new Exception("File already exists ");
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

	/**
	 * Local byte-array write. The existence check runs before the FileOutputStream is opened, so
	 * an existing file is left untouched. The finally block closes the stream even when the write
	 * fails.
	 */
	public static void writeFileLocal(String path, byte[] bytes) throws Exception{
		DataOutputStream dataOutputStream = null;
		try {
			File file =new File(path);
			if (file.exists()) {
				throw new Exception("File already exist with name " + file.getName());

			}
			dataOutputStream = new DataOutputStream(new FileOutputStream(path));
			dataOutputStream.write(bytes);
		} finally {
			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
		}
	}


	/**
	 * Local stream copy, using the same 1 KB loop as the cluster variant; read returns -1 at end
	 * of stream, which ends the loop. Only the output stream is closed here.
	 */
	public static void writeFileLocal(String path, InputStream inputStream) throws Exception{
		DataOutputStream dataOutputStream = null;
		try {
			File file =new File(path);
			if (file.exists()) {
				throw new Exception("File already exist with name " + file.getName());

			}
			dataOutputStream = new DataOutputStream(new FileOutputStream(path));
			//writing
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				dataOutputStream.write(buffer, 0, bytesRead);
			}
		} finally {
			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
		}
	}

	/**
	 * Local string write; getBytes uses the platform default charset.
	 */
	public static void writeFileLocal(String path, String contents) throws Exception{
		DataOutputStream dataOutputStream = null;
		try {
			File file =new File(path);
			if (file.exists()) {
				throw new Exception("File already exist with name " + file.getName());
			}
			dataOutputStream = new DataOutputStream(new FileOutputStream(path));
			dataOutputStream.write(contents.getBytes());
		} finally {
			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
		}
	}

	/**
	 * Local counterpart of readFile, with the same full-content and 5 KB preview rules. An
	 * IOException, including a missing file, is logged and yields "". The finally block closes the
	 * stream on every path, including the early returns.
	 */
	public static String readFileLocal(String path, String actionType) {
		String text = "";
		DataInputStream dataInputStream = null;
		try {
			//reading
			dataInputStream = new DataInputStream(new FileInputStream(path));
			int numBytes = 0;
			byte[] buffer = new byte[5 * 1024];
			String result = "";
			if (Constants.FULL_CONTENT.equals(actionType)) {
				return new String(ByteStreams.toByteArray(dataInputStream));
			}
			numBytes = dataInputStream.read(buffer);
			if (numBytes > 0) {
				result = new String(buffer, 0, numBytes);
			}
			return result;

		} catch (IOException e) {
			logger.error(e.getMessage() , e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage() , e);
			}
		}
		return text;
	}

	/**
	 * Reads an entire local file and returns it as MIME Base64 with 76-character lines joined by
	 * '\n'. For example, 100 bytes encode to 4 × ceil(100/3) = 136 characters, split into a
	 * 76-character line and a 60-character line with no trailing newline. A read failure is logged
	 * and "" is returned.
	 */
	public static String downloadFileFromLocal(String path){
		String content = "";
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(new FileInputStream(path));
			byte[] bytesArray = ByteStreams.toByteArray(dataInputStream);
			content = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(bytesArray);
		} catch (IOException e) {
			logger.error("Error while reading file for download " + e.getMessage() );
		}finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			}catch (IOException ex){
				logger.error("Error download File "+ ex.getMessage());
			}
		}
		return content;
	}

	/**
	 * Creates a directory and any missing parents through mkdirs, returning a status text. There
	 * is no local branch: with runOnCluster false the default Configuration decides which file
	 * system FileSystem.get opens. An existing path yields "<name> already exist" and nothing is
	 * created.
	 */
	public static String createDir(final String hdfsPath, final boolean runOnCluster, final String userName, final String hadoopConfDir) throws Exception {
		logger.info("createDir : " + hdfsPath + " " + hadoopConfDir);
		final StringBuilder messageBldr = new StringBuilder();
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					Path newFolderPath = new Path(hdfsPath);
					if (fs.exists(newFolderPath)) {
						messageBldr.append(newFolderPath.getName());
						messageBldr.append(" already exist");
						return null;
					}
					fs.mkdirs(newFolderPath);
					messageBldr.append("Created successfully");
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return messageBldr.toString();
	}

	/**
	 * Changes owner and group on an existing path. The ownership string must have the form
	 * "user:group"; for "alice:staff", split gives ["alice", "staff"]. Without a colon, arr[1] is
	 * out of range and the exception goes to the handler below. A missing path returns "<name>
	 * does not exist".
	 */
	public static String setOwnership(final String hdfsPath, final String ownership, final boolean runOnCluster, final String userName, final String hadoopConfDir) throws Exception {
		logger.info("setOwnership : " + hdfsPath + " " + hadoopConfDir);
		final StringBuilder messageBldr = new StringBuilder();
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					Path folderPath = new Path(hdfsPath);
					if (!fs.exists(folderPath)) {
						messageBldr.append(folderPath.getName());
						messageBldr.append(" does not exist");
						return null;
					}
					String[] arr = ownership.split(":");
					fs.setOwner(folderPath, arr[0], arr[1]);
					messageBldr.append("Owner change successfully");
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return messageBldr.toString();
	}

	/**
	 * Deletes the path recursively, since the second delete argument is true, so a directory goes
	 * with its contents. A missing path returns quietly.
	 */
	public static void deleteFile(final String hdfsPath, final boolean runOnCluster, final String userName, final String hadoopConfDir) throws Exception {
		logger.info("deleteFile : " + hdfsPath + " " + hadoopConfDir);
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					Path newFilePath = new Path(hdfsPath);
					if (!fs.exists(newFilePath)) {
						return null;
					}
					fs.delete(newFilePath, true);
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * Reports whether the path exists. HdfsResponse is a mutable holder the action can set; when
	 * the path is absent or the call fails, the flag keeps its initial value.
	 */
	public static boolean isFileAvailable(final String hdfsPath, final boolean runOnCluster, final String userName, final String hadoopConfDir) throws Exception {
		final HdfsResponse response = new HdfsResponse();
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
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

	/**
	 * Renames or moves a path and returns the boolean from FileSystem.rename. Rename returns false
	 * instead of throwing for some failures. A missing source leaves the flag at its initial
	 * value.
	 */
	public static boolean renameFile(final String sourceFile, final String destinationFile, final boolean runOnCluster, final String userName, final String hadoopConfDir) throws Exception {
		final HdfsResponse response = new HdfsResponse();
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					Path sourceFilePath = new Path(sourceFile);
					Path renameFilePath = new Path(destinationFile);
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
	 * Sets a path's permission bits from a nine-character symbolic string. "-" is prepended
	 * because FsPermission.valueOf expects the ten-character ls form, so "rwxr-x---" becomes
	 * "-rwxr-x---". On failure the response message is set from the exception's cause.
	 */
	public static HdfsResponse hdfsChangeFilePermission(final String sourceFile, final boolean runOnCluster, final String userName, String hadoopConfDir, final String permissions) throws Exception {
		final HdfsResponse response = new HdfsResponse();
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			if (ugi != null) {
				logger.info("Successfully got UGI for the logged in user");
			}
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(configuration);
					Path filePath = new Path(sourceFile);
					if (!fs.exists(filePath)) {
						response.setMessage(filePath.getName() + " does not exist");
						return null;
					}
					// access throws when the calling user lacks read, write and execute on the
					// path, so setPermission is reached only after that check passes.
					fs.access(filePath, FsAction.ALL);
					fs.setPermission(filePath, FsPermission.valueOf("-" + permissions));
					response.setBooleanResponse(true);
					return null;
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
			response.setMessage(ex.getCause().getMessage());
		}
		return response;
	}

	/**
	 * Writes contents to a new file with a random UUID name under hdfsDir and returns its full
	 * path, for example "/tmp/out" gives "/tmp/out/<uuid>". The cluster configuration is always
	 * used here, whatever the caller's mode.
	 */
	public static String writeToNewTempFileInDir(final String hdfsDir, final String contents, final String userName, final String hadoopConfDir) throws Exception{
		logger.info("writeToNewTempFileInDir : " + hdfsDir + " " + hadoopConfDir);
		try {
			final StringBuffer absolutePath = new StringBuffer();
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(true, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					String fileName = UUID.randomUUID().toString();
					String fullPath = hdfsDir + "/" + fileName;
					Path path = new Path(fullPath);
					// The path is recorded before the exists check, so it is returned even in the
					// branch that skips writing.
					absolutePath.append(fullPath);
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

		return null;
	}

	/**
	 * Cluster counterpart of downloadFileFromLocal, using the same MIME Base64 format. A missing
	 * path throws inside the action. The list is only a holder for the single encoded string, and
	 * an empty list maps to "".
	 */
	public static String downloadFile(final String hdfsPath, final boolean runOnCluster, final String userName, final String hadoopConfDir) throws Exception{
		final List<String> contents = new ArrayList<String>();
		if(!runOnCluster){
			return downloadFileFromLocal(hdfsPath);
		}
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);
					Path path = new Path(hdfsPath);
					if (!fs.exists(path)) {
						throw new Exception("File does not exist");
					}
					FSDataInputStream in = fs.open(path);
					byte[] bytes = ByteStreams.toByteArray(in);
					String content = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(bytes);
					contents.add(content);
					in.close();
					fs.close();
					return null;
				}
			});
			String byteContent = "";
			if(!contents.isEmpty()){
				byteContent = contents.get(0);
			}
			return byteContent;
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return "";
	}

	/**
	 * Instance method returning a local file's nine-character POSIX permission string, for example
	 * "rwxr-xr-x", or "NA" if the attributes cannot be read.
	 */
	public String getFilePermissions(File file){
		String permissions = "NA";
		try {
			Set<PosixFilePermission> posixFilePermissions = Files.readAttributes(file.toPath(), PosixFileAttributes.class).permissions();
			permissions = PosixFilePermissions.toString(posixFilePermissions);

		} catch (IOException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		return permissions;
	}
}

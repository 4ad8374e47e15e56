/*
 * Wraps the metadata of one Hadoop FileStatus (name, path, size, type, owner, group, modification
 * time, permissions) in a plain object with getters, and also offers a static helper that removes
 * the file-system scheme from a path string. The FileStatus constructor runs that helper over the
 * path it reads, so items built from a listing carry bare paths.
 */
package fire.httpserver;

import org.apache.hadoop.fs.FileStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsItem {

	private static final Logger logger = LoggerFactory.getLogger(HdfsItem.class);

	private String name;
	/**
	 * Holds the path after getPathWithoutHDFS when built from a FileStatus, but is stored as given
	 * by the field-by-field constructor.
	 */
	private String path;
	private long length;
	private boolean isDirectory;
	private String owner;
	private String group;
	private long lastModified;
	private String permissions;

	public static void main(String[] args) {
		getPathWithoutHDFS("hdfs://namenode.example:8020/user/centos/ReadMe.txt");
	}

	public static String getPathWithoutHDFS(String inputPath) {
		if (inputPath.startsWith("hdfs://")) {
			String remainder = inputPath.substring(7);
			int slashIndex = remainder.indexOf('/');
			remainder = remainder.substring(slashIndex);
			return remainder;
		} else if (inputPath.startsWith("maprfs://")) {
			logger.info(inputPath);
			return inputPath.substring(9);
		} else {
			return inputPath;
		}
	}

	public HdfsItem(FileStatus fileStatus) {
		this.name = fileStatus.getPath().getName();
		this.path = fileStatus.getPath().toString();
		this.path = getPathWithoutHDFS(this.path);
		this.length = fileStatus.getLen();
		this.isDirectory = fileStatus.isDirectory();
		this.owner = fileStatus.getOwner();
		this.group = fileStatus.getGroup();
		this.lastModified = fileStatus.getModificationTime();
		// FsPermission.toString gives the symbolic form, such as "rwxr-x---".
		this.permissions = fileStatus.getPermission().toString();
	}

	public HdfsItem(String name, String path, long length, boolean isDirectory, String owner, String group, long lastModified, String permissions) {
		this.name = name;
		this.path = path;
		this.length = length;
		this.isDirectory = isDirectory;
		this.owner = owner;
		this.group = group;
		this.lastModified = lastModified;
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getLength() {
		return length;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public String getOwner() {
		return owner;
	}

	public String getGroup() {
		return group;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getPermissions() {
		return permissions;
	}

}

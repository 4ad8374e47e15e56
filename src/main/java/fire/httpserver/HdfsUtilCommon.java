package fire.httpserver;

import java.util.ArrayList;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class HdfsUtilCommon {

	/**
	 * Given the array of FileStatuses and the list, this method populates array of HdfsItems.
	 * 
	 * @param status
	 * @param arrayList
	 */
	public static void fillArrayList(FileStatus status[], ArrayList<HdfsItem> arrayList) {
		for (int i = 0; i < status.length; i++) {
			String filePath = status[i].getPath().toString();
			String fileName = new Path(filePath).getName();
			if (!fileName.startsWith("_") && !fileName.startsWith(".")) {
				arrayList.add(new HdfsItem(status[i]));
			}
		}
	}

}

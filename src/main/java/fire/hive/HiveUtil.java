/*
 * Normalises a database name, using default when null or blank.
 */
package fire.hive;

public class HiveUtil {
	public static String getDB(String db) {		
		if (db == null || db.trim().length() == 0) {
			db = "default";
		}
		
		return db;
	}
}

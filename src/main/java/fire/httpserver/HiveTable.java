/*
 * Pairs a Hive table name with its database, both public mutable fields.
 */
package fire.httpserver;

public class HiveTable {
    public String db;
    public String table;

    public HiveTable(String db, String table) {
        this.db = db;
        this.table = table;
    }
}

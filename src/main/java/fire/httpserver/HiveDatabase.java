/*
 * Holds the name of one Hive database in a public mutable field.
 */
package fire.httpserver;

public class HiveDatabase {
    public String name;

    public HiveDatabase(String name) {
        this.name = name;
    }
}

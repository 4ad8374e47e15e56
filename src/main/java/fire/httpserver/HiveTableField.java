/*
 * Describes one Hive table column by name and type; both are fixed once constructed.
 */
package fire.httpserver;

public class HiveTableField {
    private String name;
    private String type;

    public HiveTableField(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}

package fire.schema;

/**
 * The first rows of a dataset as text, under its column names.
 */
public class SampleData {
    public String[] headers = new String[0];
    public String[][] cells = new String[0][0];

    public SampleData() {
    }
}

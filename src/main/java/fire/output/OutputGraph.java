package fire.output;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A graph of a column: its values from min to max, and the count of each range.
 */
public class OutputGraph extends Output {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public Object min;
    public Object max;
    public Map<String, Object> values = new LinkedHashMap<>();

    public OutputGraph() {
        type = "graph";
    }
}

package fire.workflowui;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the workflow editor: its id, name, the class of the node it stands for, and the values
 * of its fields.
 */
public class NodeUI {
    private int id;
    private String name;
    private String nodeClass;
    private List<FieldUI> fields = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNodeClass() {
        return nodeClass;
    }

    public List<FieldUI> getFields() {
        return fields;
    }
}

package fire.workflowui;

/**
 * A field of a node in the workflow editor: the name of the node's field, its value as text (JSON
 * for the array and variables widgets), and the widget that edits it.
 */
public class FieldUI {
    private String name;
    private String value;
    private String widget = "textfield";

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getWidget() {
        return widget;
    }
}

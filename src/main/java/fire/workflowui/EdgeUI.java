package fire.workflowui;

/**
 * An edge of the workflow editor, from the node with id source to the node with id target.
 */
public class EdgeUI {
    private int id;
    private String source;
    private String target;

    public int getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }
}

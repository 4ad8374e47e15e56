package fire.output;

import fire.workflowengine.Node;

import java.io.Serializable;

/**
 * A message of a run: what kind it is, the node it is about and its text.
 */
public class Output implements Serializable {
    private static final long serialVersionUID = 1L;

    public String type = "";
    public int id;
    public String name = "";
    public String text = "";
    public int resultType;

    public Output() {
    }

    public Output(String type, Node node, String text) {
        this.type = type;
        if (node != null) {
            this.id = node.id;
            this.name = node.name;
        }
        this.text = text;
    }
}

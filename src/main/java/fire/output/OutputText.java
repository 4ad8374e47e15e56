/*
 * A run message with a title, whose type is always set to "text".
 */
package fire.output;

public class OutputText extends Output {
    private static final long serialVersionUID = 1L;

    public String title = "";

    public OutputText() {
        type = "text";
    }

    public OutputText(int nodeId, String title, String text) {
        // Calls the no-arg constructor first so that type is set.
        this();
        this.id = nodeId;
        this.title = title;
        this.text = text;
    }
}

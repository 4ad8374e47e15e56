/*
 * Writes each Output of a run to standard output as one line: its type, id and name, then its
 * text.
 */
package fire.workflowengine;

import fire.output.Output;

/**
 * Prints the messages of a run.
 */
public class ConsoleWorkflowContext extends WorkflowContext {
    private static final long serialVersionUID = 1L;

    public ConsoleWorkflowContext() {
    }

    @Override
    protected void send(Output output) {
        System.out.println(output.type + " : " + output.id + " " + output.name + " : " + output.text);
    }
}

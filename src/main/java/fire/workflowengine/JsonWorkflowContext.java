/*
 * Serializes each Output to JSON and passes it to sendMessage, which here only logs it and replies
 * with an empty string.
 */
package fire.workflowengine;

import fire.output.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each message as JSON through sendMessage, and keeps its answer in messageFromUI.
 */
public class JsonWorkflowContext extends WorkflowContext {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(JsonWorkflowContext.class);

    public JsonWorkflowContext() {
    }

    @Override
    protected void send(Output output) {
        try {
            String reply = sendMessage(Serializer.tojson(output));
            // A null reply, which YARNRestWorkflowContext returns on failure, keeps the previous
            // messageFromUI.
            if (reply != null) {
                messageFromUI = reply;
            }
        } catch (Exception ex) {
            // Failures are logged, not thrown.
            logger.error(ex.getMessage(), ex);
        }
    }

    public String sendMessage(String json) {
        logger.info(json);
        return "";
    }
}

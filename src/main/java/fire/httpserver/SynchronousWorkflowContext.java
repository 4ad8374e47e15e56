/*
 * Keeps every message passed to sendMessage in resultsJson, in call order, and reports success, so
 * a synchronous caller can read the output after the run.
 */
package fire.httpserver;

import fire.workflowengine.JsonWorkflowContext;

import java.util.ArrayList;

public class SynchronousWorkflowContext extends JsonWorkflowContext {
    public Integer workflowId;
    public Integer analysisFlowExecutionId;
    public String userName;

    public ArrayList<String> resultsJson = new ArrayList<String>();

    @Override
    public String sendMessage(String json) {
        resultsJson.add(json);
        return "success";
    }

}

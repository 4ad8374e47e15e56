package fire.workflowengine;

import fire.output.Output;
import fire.output.OutputGraph;
import fire.output.OutputText;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.classification.MultilayerPerceptronClassificationModel;
import org.apache.spark.ml.regression.GBTRegressionModel;

/**
 * Where the messages of a run go. Each out method makes an Output and sends it.
 */
public abstract class WorkflowContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The last answer of whoever receives the messages; "stop" stops the run.
     */
    public String messageFromUI = "";

    /**
     * The schema of the node that a run till a node stopped at.
     */
    public FireSchema outputSchema;

    protected abstract void send(Output output);

    public void out(Node node, String text) {
        send(new Output("text", node, text));
    }

    public void out(Node node, String text, int resultType) {
        Output output = new Output("text", node, text);
        output.resultType = resultType;
        send(output);
    }

    public void outHeader(Node node, String text) {
        send(new Output("header", node, text));
    }

    public void outSuccess(Node node, String text) {
        send(new Output("success", node, text));
    }

    public void outFailure(Node node, String text) {
        send(new Output("failure", node, text));
    }

    public void outText(Node node, OutputText text) {
        if (node != null) {
            text.name = node.name;
        }
        send(text);
    }

    public void histGramCal(Node node, String col, Object min, Object max, Map<String, Object> rangeToCount) {
        OutputGraph graph = new OutputGraph();
        graph.id = node.id;
        graph.name = node.name;
        graph.title = col;
        graph.min = min;
        graph.max = max;
        graph.values.putAll(rangeToCount);
        send(graph);
    }

    public void outPipelineModel(Node node, PipelineModel model) {
        out(node, "Pipeline model : " + Arrays.toString(model.stages()));
    }

    public void outNeuralNetsModel(Node node, MultilayerPerceptronClassificationModel model) {
        out(node, model + ", weights : " + model.weights());
    }

    /**
     * Sends the model with the importance of each feature, by its name where the map has one.
     */
    public void outGBTRegressionModel(Node node, GBTRegressionModel model, HashMap<Integer, String> featureIndexToName) {
        StringBuilder importances = new StringBuilder();
        double[] values = model.featureImportances().toArray();
        for (int i = 0; i < values.length; i++) {
            importances.append(i == 0 ? "" : ", ").append(featureIndexToName.getOrDefault(i, String.valueOf(i)))
                    .append(" : ").append(values[i]);
        }
        out(node, model + ", feature importances : " + importances);
    }
}

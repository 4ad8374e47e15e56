/*
 * Tests nodes that gather earlier stage nodes into a Spark ML pipeline, tune an estimator over a
 * grid, or export a model as PMML. The model nodes pass their fitted model on to NodePredict,
 * which scores the data that reaches the sink. The tuning tests chain estimator, evaluator and
 * validator. The grid values are written as text on the estimator node, and their parsing is
 * checked by the last test. The PMML test fits its own pipeline and hands it to the export node
 * with setModel.
 */
package fire.nodes.ml;

import static fire.nodes.ml.MlWorkflows.messages;
import static fire.nodes.ml.MlWorkflows.run;
import static fire.nodes.ml.MlWorkflows.words;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.nodes.dataset.NodeDatasetStructured;
import fire.spark.CreateSparkContext;
import fire.util.parse.ParseDouble;
import fire.util.parse.ParseInt;
import fire.workflowengine.DatasetType;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.classification.GBTClassifier;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MlPipelinesTest {

    /**
     * A small classifier with three rounds, shared by the tuning test, which adds grids on top.
     */
    static NodeGBTClassifier gbt(int id) {
        NodeGBTClassifier gbt = MlEstimatorsTest.columns(new NodeGBTClassifier(id, "gbt"));
        gbt.maxDepth = 2;
        gbt.maxBins = 32;
        gbt.maxIter = 3;
        gbt.stepSize = 0.1;
        gbt.subsamplingRate = 1.0;
        gbt.checkpointInterval = 10;
        gbt.maxMemoryInMB = 256;
        return gbt;
    }

    @Test
    public void pipelineOfTheStagesBeforeItFitsAndSendsItsModel() throws Exception {
        Workflow wf = words(new Workflow());
        NodeNaiveBayes bayes = MlEstimatorsTest.columns(new NodeNaiveBayes(4, "bayes"));
        bayes.featuresCol = "tf";
        NodePipeline pipeline = new NodePipeline(5, "pipeline");
        NodePredict predict = new NodePredict(6, "predict");
        Node sink = new Node(7, "sink");
        // HashingTF comes before bayes, and the model message lists HashingTF first and then
        // NaiveBayesModel, so the stages keep the order of the links.
        wf.addLink(wf.getNode(2), MlTransformersTest.hashingTF(3, "tf"));
        wf.addLink(wf.getNode(3), bayes);
        wf.addLink(bayes, pipeline);
        wf.addLink(pipeline, predict);
        wf.addLink(predict, sink);
        String messages = run(wf);
        assertTrue(messages.contains("Pipeline model : [HashingTF"), messages);
        assertTrue(messages.contains(", NaiveBayesModel"), messages);
        assertEquals(16, MlEstimatorsTest.correct(sink));
    }

    @Test
    public void crossValidatorTunesAPipelineOverItsGrid() throws Exception {
        Workflow wf = new Workflow();
        NodeGBTClassifier gbt = gbt(2);
        // Grid text may be separated by commas or spaces. Two depths times two iteration counts
        // make four parameter maps, so the regex wants exactly four average metrics: one, then
        // three more after commas.
        gbt.maxDepthGrid = "1, 2";
        gbt.maxIterGrid = "2 3";
        NodePipeline pipeline = new NodePipeline(3, "pipeline");
        NodeMulticlassClassificationEvaluator evaluator = new NodeMulticlassClassificationEvaluator(4, "f1");
        NodeCrossValidator validator = new NodeCrossValidator(5, "cross validate");
        NodePredict predict = new NodePredict(6, "predict");
        Node sink = new Node(7, "sink");
        wf.addLink(messages(1), gbt);
        wf.addLink(gbt, pipeline);
        wf.addLink(pipeline, evaluator);
        // the grid reaches the tuning node behind another next node
        wf.addLink(evaluator, new Node(8, "other"));
        wf.addLink(evaluator, validator);
        wf.addLink(validator, predict);
        wf.addLink(predict, sink);
        String messages = run(wf);
        assertTrue(messages.matches("(?s).*Average metrics : \\[[^,\\]]+(, [^,\\]]+){3}].*"), messages);
        // With a pipeline as the estimator, the best model chosen is a PipelineModel.
        assertTrue(predict.mlmodel instanceof org.apache.spark.ml.PipelineModel);
        assertEquals(16, MlEstimatorsTest.correct(sink));
    }

    @Test
    public void trainValidationSplitTunesAnEstimatorThroughTheEvaluator() throws Exception {
        Workflow wf = new Workflow();
        NodeNaiveBayes bayes = MlEstimatorsTest.columns(new NodeNaiveBayes(2, "bayes"));
        NodeMulticlassClassificationEvaluator evaluator = new NodeMulticlassClassificationEvaluator(3, "f1");
        NodeTrainValidationSplit validator = new NodeTrainValidationSplit(4, "train validation split");
        NodePredict predict = new NodePredict(5, "predict");
        Node sink = new Node(6, "sink");
        wf.addLink(messages(1), bayes);
        wf.addLink(bayes, evaluator);
        wf.addLink(evaluator, validator);
        wf.addLink(validator, predict);
        wf.addLink(predict, sink);
        String messages = run(wf);
        assertTrue(messages.contains("Validation metrics : ["), messages);
        // No grid is set on bayes, and the best model is the bare NaiveBayesModel.
        assertTrue(predict.mlmodel instanceof org.apache.spark.ml.classification.NaiveBayesModel);
        assertTrue(MlEstimatorsTest.correct(sink) >= 14);
    }

    /**
     * No stage node makes a vector of plain columns, as PMML needs, so the model is handed in as a
     * caller of setModel would: a pipeline of VectorAssembler and GBTClassifier over data/cars.csv.
     */
    @Test
    public void pmmlExportWritesAFileThatParsesAndOverwritesOnlyWhenAsked(@TempDir Path dir) throws Exception {
        NodeDatasetStructured cars = new NodeDatasetStructured(1, "cars", "data/cars.csv", DatasetType.CSV, ",",
                "id label f1 f2", "int double double double", "numeric numeric numeric numeric");
        // Reads the CSV with the dataset node's own schema, so both the fitted pipeline and the
        // export run see the same columns.
        Dataset<Row> df = CreateSparkContext.createSession(new String[0]).read().schema(cars.schema.toSparkSQLStructType()).csv(cars.path);
        // VectorAssembler turns f1 and f2 into features; GBTClassifier uses its default column
        // names and three rounds.
        PipelineModel model = new Pipeline().setStages(new PipelineStage[] {
                new VectorAssembler().setInputCols(new String[] {"f1", "f2"}).setOutputCol("features"),
                new GBTClassifier().setMaxIter(3)}).fit(df);

        File file = dir.resolve("cars.pmml").toFile();
        // The existing content must survive the first run, because overwrite is still unset.
        Files.writeString(file.toPath(), "old");
        Workflow wf = new Workflow();
        NodePMMLExport export = new NodePMMLExport(2, "pmml");
        export.path = file.getPath();
        export.setModel(model);
        wf.addLink(cars, export);
        run(wf);
        assertEquals("old", Files.readString(file.toPath()));

        export.overwrite = true;
        run(wf);
        // With overwrite set, the file must have been replaced by XML whose root element is PMML.
        org.w3c.dom.Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        assertEquals("PMML", root.getTagName());
        // One TreeModel per boosting round, so three from setMaxIter(3).
        assertEquals(3, root.getElementsByTagName("TreeModel").getLength());
    }

    @Test
    public void gridListsParseAndBlankGivesNone() {
        // Spaces and commas both separate, and the parts are trimmed: " 1, 2 3" gives 1, 2, 3.
        assertArrayEquals(new int[] {1, 2, 3}, ParseInt.toIntArray(" 1, 2 3"));
        assertArrayEquals(new double[] {0.1, 0.2}, ParseDouble.toDoubleArray("0.1,0.2"));
        // Null or blank text gives an empty array, which a node can treat as no grid.
        assertEquals(0, ParseInt.toIntArray(null).length);
        assertEquals(0, ParseDouble.toDoubleArray(" ").length);
    }
}

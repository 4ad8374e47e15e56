/*
 * Tests feature transformer nodes chained after the messages dataset or the words workflow;
 * results are read from a sink Node's DataFrame through rows. The expected numbers are worked from
 * the first message: its text is "win cash prize now", its features are 2.5, 3.1 and 0.4, and the
 * labels are 0 or 1, eight of each. hashingTF is also used by the estimator and pipeline tests.
 */
package fire.nodes.ml;

import static fire.nodes.ml.MlWorkflows.messages;
import static fire.nodes.ml.MlWorkflows.rows;
import static fire.nodes.ml.MlWorkflows.run;
import static fire.nodes.ml.MlWorkflows.words;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.nodes.dataset.NodeDatasetStructured;
import fire.spark.CreateSparkContext;
import fire.workflowengine.DatasetType;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.ml.feature.StringIndexer;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MlTransformersTest {

    /**
     * The node's name is always "tf"; only the id and the output column vary.
     */
    static NodeHashingTF hashingTF(int id, String outputCol) {
        NodeHashingTF node = new NodeHashingTF(id, "tf");
        node.outputCol = outputCol;
        return node;
    }

    @Test
    public void hashingTFThenIDF() throws Exception {
        Workflow wf = words(new Workflow());
        NodeIDF idf = new NodeIDF(4, "idf");
        idf.inputCol = "tf";
        idf.outputCol = "tfidf";
        Node sink = new Node(5, "sink");
        wf.addLink(wf.getNode(2), hashingTF(3, "tf"));
        wf.addLink(wf.getNode(3), idf);
        wf.addLink(idf, sink);
        run(wf);

        Row first = rows(sink, "tf", "tfidf").get(0);   // win cash prize now
        Vector tf = first.getAs(0);
        Vector tfidf = first.getAs(1);
        // Each of the four words lands in its own bucket of the 1000 with a count of 1, so the sum
        // is 4.0.
        assertEquals(1000, tf.size());
        assertEquals(4, tf.numNonzeros());
        assertEquals(4.0, Arrays.stream(tf.toArray()).sum());
        // IDF keeps the same four entries and only rescales them; the test requires their sum to
        // be above 4.
        assertEquals(4, tfidf.numNonzeros());
        assertTrue(Arrays.stream(tfidf.toArray()).sum() > 4.0, tfidf.toString());
    }

    @Test
    public void nGramsOfTheText() throws Exception {
        Workflow wf = new Workflow();
        NodeNGramTransformer ngram = new NodeNGramTransformer(2, "ngram");
        // Four words give three pairs, each two neighbouring words.
        ngram.numberOfGrams = 2;
        Node sink = new Node(3, "sink");
        wf.addLink(messages(1), ngram);
        wf.addLink(ngram, sink);
        run(wf);
        assertEquals(Arrays.asList("win cash", "cash prize", "prize now"), rows(sink, "result").get(0).getList(0));
    }

    @Test
    public void nGramInAPipelineBuildsItsArrayColumn() throws Exception {
        Workflow wf = new Workflow();
        // numberOfGrams is left at its default, which yields grams of three words: "win cash
        // prize" and "cash prize now".
        NodeNGramTransformer ngram = new NodeNGramTransformer(2, "ngram");
        NodePipeline pipeline = new NodePipeline(3, "pipeline");
        NodePredict predict = new NodePredict(4, "apply");
        Node sink = new Node(5, "sink");
        wf.addLink(messages(1), ngram);
        wf.addLink(ngram, pipeline);
        wf.addLink(pipeline, predict);
        wf.addLink(predict, sink);
        String messages = run(wf);
        // The pipeline model message must list NGram as a stage.
        assertTrue(messages.contains("Pipeline model : [NGram"), messages);
        assertEquals(Arrays.asList("win cash prize", "cash prize now"), rows(sink, "result").get(0).getList(0));
    }

    @Test
    public void normalizerPolynomialExpansionAndPCA() throws Exception {
        Workflow wf = new Workflow();
        NodeNormalizer normalizer = new NodeNormalizer(2, "normalize");
        normalizer.inputCol = "features";
        normalizer.outputCol = "norm";
        // With p = 1 each feature is divided by 2.5 + 3.1 + 0.4 = 6.0, so the entries sum to 1 and
        // the first is 2.5 / 6.
        normalizer.p = 1;
        NodePolynominalExpansion expansion = new NodePolynominalExpansion(3, "expand");
        expansion.inputCol = "features";
        expansion.outputCol = "poly";
        NodePCA pca = new NodePCA(4, "pca");
        pca.inputCol = "features";
        pca.outputCol = "pca";
        pca.k = 2;
        Node sink = new Node(5, "sink");
        wf.addLink(messages(1), normalizer);
        wf.addLink(normalizer, expansion);
        wf.addLink(expansion, pca);
        wf.addLink(pca, sink);
        run(wf);

        Row first = rows(sink, "features", "norm", "poly", "pca").get(0);   // features 2.5, 3.1, 0.4
        assertEquals(1.0, Arrays.stream(((Vector) first.getAs(1)).toArray()).sum(), 1e-9);
        assertEquals(2.5 / 6.0, ((Vector) first.getAs(1)).apply(0), 1e-9);
        Vector poly = first.getAs(2);
        // Degree-2 expansion of 3 features gives 3 linear and 6 second-degree terms, 9 in all.
        // Entry 1 is the square of the first feature, 6.25.
        assertEquals(9, poly.size());
        assertEquals(2.5 * 2.5, poly.apply(1), 1e-9);
        // k = 2 keeps two principal components, so the vector has size 2.
        assertEquals(2, ((Vector) first.getAs(3)).size());
    }

    @Test
    public void oneHotEncoderFitsThenEncodes() throws Exception {
        Workflow wf = new Workflow();
        NodeOneHotEncoder encoder = new NodeOneHotEncoder(2, "one hot", "cat label", "catVec labelVec");
        // Blanking the second output name makes the node encode only cat into catVec.
        encoder.outputCols[1] = " ";
        Node sink = new Node(3, "sink");
        wf.addLink(messages(1), encoder);
        wf.addLink(encoder, sink);
        run(wf);

        List<Row> rows = rows(sink, "cat", "catVec");
        // The column count shows that the blank name added no labelVec column.
        assertEquals(6, sink.dataFrame.columns().length);
        for (Row row : rows) {
            Vector vec = row.getAs(1);
            assertEquals(2, vec.size());
            double cat = row.getDouble(0);
            // Vectors of size 2 come from Spark dropping the last category by default. Category
            // 2.0 is that dropped one, encoded as all zeros, and every other row has a single 1.
            assertEquals(cat == 2.0 ? 0 : 1, vec.numNonzeros());
        }
    }

    @Test
    public void indexToStringGivesTheLabelsBack(@TempDir Path dir) throws Exception {
        Dataset<Row> df = CreateSparkContext.createSession(new String[0]).read().json("data/messages.json");
        String path = dir.resolve("indexed.parquet").toString();
        // StringIndexer keeps its label list in the idx column's metadata, which the parquet file
        // stores along with the data.
        new StringIndexer().setInputCol("text").setOutputCol("idx").fit(df).transform(df)
                .select("id", "text", "idx").write().parquet(path);

        Workflow wf = new Workflow();
        NodeDatasetStructured indexed = new NodeDatasetStructured(1, "indexed");
        indexed.path = path;
        indexed.datasetType = DatasetType.PARQUET;
        // The node is given no label list, so matching text in every row shows it read the labels
        // from the column itself.
        NodeIndexString toString = new NodeIndexString(2, "to string", "idx", "back");
        Node sink = new Node(3, "sink");
        wf.addLink(indexed, toString);
        wf.addLink(toString, sink);
        run(wf);
        for (Row row : rows(sink, "text", "back")) {
            assertEquals(row.getString(0), row.getString(1));
        }
    }

    @Test
    public void histogramSendsItsGraphAndOutputsOnlyItsColumns() throws Exception {
        Workflow wf = new Workflow();
        NodeHistoGramCal histogram = new NodeHistoGramCal(2, "histogram");
        histogram.inputCols = "label";
        // Two bins over labels 0 and 1 split at 0.5, each holding eight rows.
        histogram.bins = 2;
        Node sink = new Node(3, "sink");
        wf.addLink(messages(1), histogram);
        wf.addLink(histogram, sink);
        String messages = run(wf);
        assertTrue(messages.contains("\"0.0 - 0.5\" : [ \"java.lang.Long\", 8 ]"), messages);
        assertTrue(messages.contains("\"0.5 - 1.0\" : [ \"java.lang.Long\", 8 ]"), messages);
        // The output has one row per bin and only index, range and count. getOutputSchema must
        // declare the same columns.
        assertEquals(2, sink.dataFrame.count());
        assertArrayEquals(new String[] {"index", "range", "count"}, sink.dataFrame.columns());
        assertArrayEquals(new String[] {"index", "range", "count"}, wf.getOutputSchema(wf, 2).colNames);
    }
}

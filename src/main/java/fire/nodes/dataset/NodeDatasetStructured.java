/*
 * Builds a Spark reader from the node's settings and picks JSON, Parquet, Avro or delimited text
 * by datasetType, then passes the DataFrame downstream. Read options come from the parsed model
 * object when it is present, otherwise from the readOptions string. A non-empty schema replaces
 * Spark's inference for every format. For planning, the output schema is the configured one, not
 * what Spark actually reads.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;
import fire.workflowui.ReadOptionsModelUI;

import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Reads a dataset of the workflow editor: its path as its DatasetType says, with its schema and
 * read options. Lines of a CSV file that contain filterLinesContaining are left out.
 */
public class NodeDatasetStructured extends NodeDataset {
    private static final long serialVersionUID = 1L;

    public String dataset = "";
    public DatasetType datasetType = DatasetType.CSV;
    public FireSchema schema = new FireSchema();
    public String separator = ",";
    public boolean header = false;
    public String readOptions = "";
    public ReadOptionsModelUI readOptionsModelUI;
    public String filterLinesContaining = "";

    public NodeDatasetStructured() {
    }

    public NodeDatasetStructured(int id, String name) {
        super(id, name);
    }

    public NodeDatasetStructured(int id, String name, String path, DatasetType datasetType, String separator,
                                 String colNames, String colTypes, String colMLTypes) {
        super(id, name);
        this.path = path;
        this.datasetType = datasetType;
        this.separator = separator;
        this.schema = new FireSchema(colNames, colTypes, colMLTypes);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        DataFrameReader reader = jobContext.session().read();
        // The model object wins, and the JSON string is parsed only when it is null; a null result
        // adds no options.
        ReadOptionsModelUI options = readOptionsModelUI != null ? readOptionsModelUI : ReadOptionsModelUI.fromJSON(readOptions);
        if (options != null) {
            reader = reader.options(options);
        }
        // An empty column list means no schema was given. Applying it before the switch makes it
        // cover all four formats.
        if (schema != null && schema.colNames.length > 0) {
            reader = reader.schema(schema.toSparkSQLStructType());
        }

        Dataset<Row> df;
        switch (datasetType) {
            case JSON:
                df = reader.json(path);
                break;
            case PARQUET:
                df = reader.parquet(path);
                break;
            case AVRO:
                df = reader.format("avro").load(path);
                break;
            default:
                // CSV is the default branch, so any datasetType other than JSON, PARQUET or AVRO
                // is read as delimited text.
                reader = reader.option("sep", separator).option("header", header);
                // Copied to a local so the Spark lambda captures a plain string instead of
                // reaching the field through this node.
                final String filter = filterLinesContaining;
                if (filter != null && filter.length() > 0) {
                    // Raw lines are dropped before CSV parsing, so a match anywhere removes the
                    // line, header included. For example, a filter of "#" skips every line
                    // containing #.
                    Dataset<String> lines = jobContext.session().read().textFile(path)
                            .filter((FilterFunction<String>) line -> !line.contains(filter));
                    df = reader.csv(lines);
                } else {
                    df = reader.csv(path);
                }
        }

        passDataFrameToNextNodesAndExecute(jobContext, df);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // Ignores inputSchema and returns the field as it stands; a node with no schema set
        // returns the empty FireSchema default.
        return schema;
    }
}

package fire.workflowui;

import fire.workflowengine.DatasetType;

/**
 * A dataset of the workflow editor, which a NodeDatasetStructured names by its uuid. Its schema is
 * the JSON of a FireSchema, its read options the JSON of a map.
 */
public class DataSetDetailUI {
    private String uuid;
    private String path;
    private DatasetType datasetType = DatasetType.CSV;
    private String datasetSchema;
    private String delimiter = ",";
    private boolean header = false;
    private String readOptions = "{}";
    private String filterLinesContaining = "";

    public String getUuid() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    public DatasetType getDatasetType() {
        return datasetType;
    }

    public String getDatasetSchema() {
        return datasetSchema;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public boolean isHeader() {
        return header;
    }

    public String getReadOptions() {
        return readOptions;
    }

    public String getFilterLinesContaining() {
        return filterLinesContaining;
    }
}

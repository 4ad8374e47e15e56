/*
 * Carries the result of an HDFS operation back to a caller as three separate flags, all false
 * until set, plus an optional error text; nothing here keeps the flags consistent with each other.
 */
package fire.dto;

/**
 * The outcome of an HDFS call: its flags and the message of an error.
 */
public class HdfsResponse {
    private boolean fileAvailable = false;
    private boolean renamed = false;
    private boolean booleanResponse = false;
    /**
     * Stays null unless setMessage is called.
     */
    private String message;

    public HdfsResponse() {
    }

    public boolean isFileAvailable() {
        return fileAvailable;
    }

    public void setFileAvailable(boolean fileAvailable) {
        this.fileAvailable = fileAvailable;
    }

    public boolean isRenamed() {
        return renamed;
    }

    public void setRenamed(boolean renamed) {
        this.renamed = renamed;
    }

    public boolean isBooleanResponse() {
        return booleanResponse;
    }

    public void setBooleanResponse(boolean booleanResponse) {
        this.booleanResponse = booleanResponse;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

package fire.nodes.streaming;

import java.io.Serializable;

/**
 * One record read from Kafka: its key, its value as a line of text, and its offset. As a bean it
 * gives a DataFrame the columns key, line and offset.
 */
public class KafkaRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String line;
    private long offset;

    public KafkaRow() {
    }

    public KafkaRow(String key, String line, long offset) {
        this.key = key;
        this.line = line;
        this.offset = offset;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}

package fire.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Runs through stubs/bin/spark-submit, which Surefire puts first on PATH. */
public class RunSparkSubmitTest {

    @Test
    public void runsTheWorkflowFileWithSparkSubmitIntoItsLog() throws Exception {
        Path log = Path.of("/tmp/runsparksubmit.log");
        Files.deleteIfExists(log);
        RunSparkSubmit.main(new String[] {"local", "keytab", "user@EXAMPLE", "data/workflows/kmeans.wf"});
        String out = Files.readString(log);
        assertTrue(out.contains("Submitted application: kmeans"), out);
        // the histogram that each part of the split shows
        assertEquals(2, out.split("\\|index\\|").length - 1, out);
    }
}

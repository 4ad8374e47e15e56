/*
 * Calls RunSparkSubmit.main twice with a mode, a keytab path, a principal and a workflow file,
 * reading /tmp/runsparksubmit.log after each call. The log is deleted first so text from an
 * earlier run can't satisfy the checks. The second call passes a keytab that doesn't exist and
 * expects spark-submit's complaint in the same log.
 */
package fire.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs through stubs/bin/spark-submit, which Surefire puts first on PATH. */
public class RunSparkSubmitTest {

    @Test
    public void runsTheWorkflowFileWithSparkSubmitIntoItsLog(@TempDir Path dir) throws Exception {
        Path log = Path.of("/tmp/runsparksubmit.log");
        Files.deleteIfExists(log);
        // An empty file is enough, since only its path is passed on.
        Path keytab = Files.createFile(dir.resolve("user.keytab"));
        RunSparkSubmit.main(new String[] {"local", keytab.toString(), "user@EXAMPLE", "data/workflows/kmeans.wf"});
        String out = Files.readString(log);
        // Splitting on |index| gives one more piece than there are matches, so the count below
        // subtracts one: two histograms make three pieces.
        assertTrue(out.contains("Submitted application: kmeans"), out);
        // the histogram that each part of the split shows
        assertEquals(2, out.split("\\|index\\|").length - 1, out);

        // the keytab reaches spark-submit
        RunSparkSubmit.main(new String[] {"local", dir.resolve("missing.keytab").toString(), "user@EXAMPLE", "data/workflows/kmeans.wf"});
        // Read again after the second call: the missing keytab's path reached spark-submit, which
        // names it in its error.
        out = Files.readString(log);
        assertTrue(out.contains("missing.keytab does not exist"), out);
    }
}

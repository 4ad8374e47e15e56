/*
 * Loads a whole local file into memory and decodes it as UTF-8, so callers need no throws clause.
 */
package fire.execute;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ReadFile {

    public static String readFileFromLocalFilesystem(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Wraps the checked exception and keeps it as the cause.
            throw new UncheckedIOException(ex);
        }
    }
}

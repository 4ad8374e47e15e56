package fire.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the scripts that nodes run into /tmp/fire/scripts.
 */
public class WriteFile {

	public static final String SCRIPTS_DIR = "/tmp/fire/scripts";

	public static void createScriptDirs() throws IOException {
		Files.createDirectories(new File(SCRIPTS_DIR).toPath());
	}

	/**
	 * Writes content into a new, uniquely named file in dir, named prefix + a number + suffix.
	 */
	public static File writeToNewFileInDir(String dir, String prefix, String suffix, String content) throws IOException {
		File file = File.createTempFile(prefix, suffix, new File(dir));
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}

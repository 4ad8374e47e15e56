/*
 * Runs the first argument as a process through Runtime.exec. It reads all of the process's
 * standard output, then all of its standard error, line by line, waits for it to exit, and prints
 * both under OUTPUT and ERROR headings.
 */
package fire.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TestRunningShellCommand {

	public static void main(String[] args) {

		if(args.length < 1)
		{
			System.out.println("Usage : TestRunningShellCommand  ls ");
			return;
		}

		String output = "";
		try {
			String shellCommand = args[0];
			// exec splits the string on whitespace into a command and its arguments with no shell,
			// so pipes, redirects and globs are passed through literally.
			Process p = Runtime.getRuntime().exec(shellCommand);

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			StringBuffer stdInputBuffer = new StringBuffer();

			stdInputBuffer.append("Standard Output of the command : "+shellCommand + "\n");
			while ((output = stdInput.readLine()) != null) {
				stdInputBuffer.append(output+"\n");
			}

			StringBuffer stdErrorBuffer = new StringBuffer();
			stdErrorBuffer.append("\nStandard Error Output of the command : "+shellCommand + "\n");
			while ((output = stdError.readLine()) != null) {
				stdErrorBuffer.append(output+"\n");
			}
			// waitFor is called only after both streams have reached end of input. The exit code
			// is not used.
			p.waitFor();
			System.out.println("OUTPUT");
			System.out.println(stdInputBuffer.toString());

			System.out.println("\n\n\nERROR");

			System.out.println(stdErrorBuffer.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

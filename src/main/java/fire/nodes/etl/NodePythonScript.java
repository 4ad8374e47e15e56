/*
 * Launches pythonPath followed by pythonScript as an external process and collects what it writes
 * to standard output and standard error. The combined text goes to the workflow context at level
 * 3. The incoming DataFrame is forwarded unchanged only after the process exits with code 0, and a
 * non-zero exit or an IOException ends the chain with an exception.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This nodes can be used to run custom Python Scripts.
 */

public class NodePythonScript extends NodeETL implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(NodePythonScript.class);

	private static final long serialVersionUID = 1L;
	public String pythonScript;
	public String output;
	public String outputCol = "list";
	/**
	 * With the default empty value the command string starts with a space, which Runtime.exec
	 * drops when tokenizing, so pythonScript itself is started as the program.
	 */
	public String pythonPath = "";

	public NodePythonScript() {
	}

	public NodePythonScript(int id, String name) {
		super(id, name);
	}

	public NodePythonScript(int id, String name, String pythonScript, String pythonPath) {
		super(id, name);
		this.pythonScript = pythonScript;
		this.pythonPath = pythonPath;
	}

	@Override
	public boolean canRunSynchronous() {
		return true;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		int exitValue = 0;
		try {
			// Run the python script here
			Process p = Runtime.getRuntime().exec(pythonPath + " " + pythonScript);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			// Read the output from the python script
			StringBuffer stdInputBuffer = new StringBuffer();
			stdInputBuffer.append("Standard Output of the input script : " + pythonScript + "\n");
			// Standard output is read to its end before standard error is read, and the public
			// output field serves as the line buffer, so it holds null once execute finishes.
			while ((output = stdInput.readLine()) != null) {
				stdInputBuffer.append(output + "\n");
			}

			// Read any errors from the attempted command
			StringBuffer stdErrorBuffer = new StringBuffer();
			stdErrorBuffer.append("\nStandard Error Output of the input script : " + pythonScript + "\n");
			while ((output = stdError.readLine()) != null) {
				stdErrorBuffer.append(output + "\n");
			}
			// The exit code is awaited only after both streams have reached end of file.
			exitValue = p.waitFor();
			stdInput.close();
			stdError.close();

			String text = stdInputBuffer.toString() + stdErrorBuffer.toString();

			jobContext.workflowctx().out(this, text, 3);

		} catch (IOException e) {
			logger.info("Got Exception running : " + pythonScript + "\n");
			logger.error(e.getMessage(), e);
			jobContext.workflowctx().out(this, e.toString(), 3);
			throw e;
		}
		// This check sits outside the try, so a non-zero exit is not logged or posted by the
		// IOException handler.
		if (exitValue != 0) {
			throw new Exception("Python script failed with exit code " + exitValue + " : " + pythonScript);
		}
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

}

/*
 * Runs shellCommand as an operating-system process, gathers its standard output followed by its
 * standard error into one text block, and publishes that block through the job's workflow context.
 * A nonzero exit code or an I/O failure makes execute throw; otherwise the input dataFrame is
 * passed unchanged to the next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeShellCommand extends NodeETL implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(NodeShellCommand.class);
	private static final long serialVersionUID = 1L;

	public String shellCommand;
	public String output ;
	public String outputCol = "list";


	public NodeShellCommand() {

	}

	public NodeShellCommand(int i, String nm){
		super(i,nm);
	}

	public NodeShellCommand(int i, String nm, String shellCommand){
		super(i,nm);
		this.shellCommand = shellCommand;
	}

	public boolean canRunSynchronous(){
		return true;
	}

	public void execute(JobContext jobContext) throws Exception {


		int exitValue = 0;
		try {
			// Runtime.exec with a single string splits it on whitespace and starts the program
			// directly, so pipes, redirection and quoting are not interpreted by a shell.
			Process p = Runtime.getRuntime().exec(shellCommand);
			BufferedReader stdInput = new BufferedReader(new
					InputStreamReader(p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new
					InputStreamReader(p.getErrorStream()));

			StringBuffer stdInputBuffer = new StringBuffer();
			stdInputBuffer.append("Standard Output of the command : " + shellCommand + "\n");
			while ((output = stdInput.readLine()) != null) {
				stdInputBuffer.append(output + "\n");
			}

			StringBuffer stdErrorBuffer = new StringBuffer();
			stdErrorBuffer.append("\nStandard Error Output of the command : " + shellCommand + "\n");
			while ((output = stdError.readLine()) != null) {
				stdErrorBuffer.append(output + "\n");
			}
			exitValue = p.waitFor();
			stdInput.close();
			stdError.close();
			p.getOutputStream().close();

			String combinedOutput = stdInputBuffer.toString() + stdErrorBuffer.toString();

			// The output is published before the exit code is checked, so a failing command's text
			// still reaches the workflow.
			jobContext.workflowctx().out(this,combinedOutput, 3);

		}
		catch (IOException e) {
			logger.info("Got Exception running : " +shellCommand+ "\n");
			logger.error(e.getMessage());
			// The exception text goes to the workflow output as well as to the log before it is
			// rethrown.
			jobContext.workflowctx().out(this,e.toString(),3);
			throw e;
		}

		if (exitValue != 0) {
			throw new Exception("Shell command failed with exit code " + exitValue + " : " + shellCommand);
		}
		
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);

	}

}

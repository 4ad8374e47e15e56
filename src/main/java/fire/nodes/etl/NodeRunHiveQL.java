/*
 * Runs a HiveQL statement through the hive command-line client. The statement is flattened to one
 * line, given a trailing semicolon, single-quoted for the shell, written into a generated shell
 * script and run as a separate process. Standard output and error are captured with a size cap and
 * posted to the workflow context. The incoming DataFrame is forwarded unchanged only when the
 * script exits with code 0.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.util.io.WriteFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Node runs the Hive QL through the hive command line and logs the output
 * or error into output/error ports of this node.
 * 
 *
 */

public class NodeRunHiveQL extends NodeETL implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(NodeRunHiveQL.class);

	public String hql = "";

	private static final long serialVersionUID = 1L;
	
	private static final String hiveCommand = "/usr/bin/hive -e ";

	public NodeRunHiveQL() {
	}

	public NodeRunHiveQL(int id, String name) {
		super(id, name);
	}

	public NodeRunHiveQL(int id, String name, String hql) {
		super(id, name);
		this.hql = hql;
	}

	@Override
	public boolean canRunSynchronous() {
		return false;
	}
	
	/**
	 * For example, hql "SELECT 1" plus a newline plus "FROM t" becomes SELECT 1 FROM t; and is
	 * appended in single quotes after the hive -e prefix.
	 */
	public String getHiveCommand() {
		String statement = hql.replace("\n", " ");
		statement = statement.trim();
		if(!statement.endsWith(";")) {
			statement = statement + ";";
		}
		return hiveCommand + "  " + quoteForShell(statement);
		
	}
	
	private static String quoteForShell(String value) {
		// Each embedded quote closes the quoting, adds an escaped quote and reopens it, so it's
		// becomes 'it'\''s', which the shell passes as one argument.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	

	@Override
	public void execute(JobContext jobContext) throws Exception {
		String output = "";

		String fullHiveCommand = this.getHiveCommand();
		
		jobContext.workflowctx().out(this, "Running Hive QL : " +  fullHiveCommand);
	
		// Running a script file lets a shell interpret the quoting, whereas Runtime.exec on the
		// raw string would split it on whitespace and keep the quotes literally.
		String scriptFile = writeHqlToTempFile(fullHiveCommand);
		
		int exitValue = 0;

		try {
			// Run the command here
			Process p = Runtime.getRuntime().exec(scriptFile);
			// Read the output from the command

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			StringBuffer stdInputBuffer = new StringBuffer();
			stdInputBuffer.append("Standard Output of the command : " + fullHiveCommand + "\n");
			while ((output = stdInput.readLine()) != null) {
				// Once a buffer passes 15000 characters, further lines are still read but
				// discarded. A line that arrives just under the limit is appended whole, so the
				// cap can be exceeded by one line.
				if(stdInputBuffer.length()>15000){
					continue;
				}
				stdInputBuffer.append(output + "\n");
			}

			// Read any errors from the attempted command
			StringBuffer stdErrorBuffer = new StringBuffer();

			stdErrorBuffer.append("\nStandard Error Output of the command : " + fullHiveCommand + "\n");
			while ((output = stdError.readLine()) != null) {
				if(stdErrorBuffer.length()>15000){
					continue;
				}
				stdErrorBuffer.append(output + "\n");
			}
			exitValue = p.waitFor();
			stdInput.close();
			stdError.close();

			String text = stdInputBuffer.toString() + stdErrorBuffer.toString();

			jobContext.workflowctx().out(this, text, 3);

		} catch (Exception e) {
			logger.info("Got Exception running : " + fullHiveCommand + "\n");
			logger.error(e.getMessage());
			jobContext.workflowctx().out(this, e.toString(), 3);
			throw e;
		}
		
		if(exitValue != 0){
			throw new Exception("Run Hive QL failed");
		}
		
		this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);

	}

	
	private static String writeHqlToTempFile(String fullHiveCommand) throws Exception{
		String script = "#!/bin/sh\n\n";
		script = script + fullHiveCommand + "\n\n";
		WriteFile.createScriptDirs();
		
		File file = WriteFile.writeToNewFileInDir(WriteFile.SCRIPTS_DIR, "hql-" , ".sh", script);
		String scriptPath = file.getAbsolutePath();
		// The generated script must be executable to be launched directly, and waitFor makes sure
		// chmod has finished before the path is returned.
		Runtime.getRuntime().exec("chmod a+x " + scriptPath).waitFor();
		return scriptPath;
		
		
	}
}

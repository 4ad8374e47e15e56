package fire.execute;

/**
 * Runs a workflow file: {@code <local|cluster> <postbackurl> <jobid> <workflow file>}. Further
 * arguments are ignored.
 */
public class WorkflowExecuteFromFile {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: WorkflowExecuteFromFile <local|cluster> <postbackurl> <jobid> <workflow file>");
            System.exit(1);
        }
        String json = ReadFile.readFileFromLocalFilesystem(args[3]);

        WorkflowExecute.cluster = args[0].equals("local") ? "false" : "true";
        WorkflowExecute.postbackurl = args[1];
        WorkflowExecute.jobid = args[2];
        WorkflowExecute.execute(json);
    }
}

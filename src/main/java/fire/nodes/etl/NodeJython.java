/*
 * Runs user-written Python code through Jython against the input frame. execute registers the
 * frame as tempTable, binds it as inDF and the session as spark, runs code, and forwards whatever
 * the script left in outDF. The interpreter is kept in pi, so executeCommand and executePythonFile
 * work only after execute has created it. getOutputSchema reports the configured output columns
 * rather than deriving them from the input.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.python.util.PythonInterpreter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeJython extends Node implements Serializable  {
    private static final Logger logger = LoggerFactory.getLogger(NodeJython.class);
    private static final long serialVersionUID = 1L;
    public String code = "inDF.show()\noutDF = inDF";
    public String tempTable="fire_temp_table";
    public String[] outputColNames = new String[]{};
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[]{};
    public String[] outputColFormats = new String[]{};

    /**
     * Transient, so the interpreter is not serialized with the node and stays null until execute
     * creates it.
     */
    public transient PythonInterpreter pi;

    public NodeJython() {}
    public NodeJython(int id, String nm) {
        super(id, nm);
    }
    public NodeJython(int id, String nm, String cols, String ctypes, String cformats) {
        super(id, nm);
        FireSchema fireSchema  = new FireSchema(cols, ctypes, cformats, null);
        this.outputColNames = fireSchema.colNames;
        this.outputColTypes = fireSchema.colTypes;
        this.outputColFormats = fireSchema.colFormats;
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	// Lets the script also reach the input through spark.sql on tempTable, by default
    	// fire_temp_table.
    	dataFrame.registerTempTable(tempTable);

        //setup the python interpreter
    	pi = new PythonInterpreter();
        pi.set("inDF", dataFrame);
        pi.set("spark", jobContext.session());

        //run the code, output data frame should be stored in the "outDF" variable
        InputStream is = new ByteArrayInputStream(code.getBytes(StandardCharsets.UTF_8));
        // The script must leave a Dataset in outDF, which is then unwrapped with __tojava__ and
        // cast back to a Java Dataset.
        pi.execfile(is);

        //get the output dataframe back from python
        Dataset<Row> df = (Dataset<Row>)pi.get("outDF").__tojava__(Dataset.class);
        passDataFrameToNextNodesAndExecute(jobContext, df);
    }

    public void executeCommand() {
        pi.exec(code);
    }

    public void executePythonFile(String path) {
        try {
            pi.execfile(new FileInputStream(path));
        }
        catch (IOException exception) {
            // A missing or unreadable file is only logged, and the method returns without running
            // anything.
            logger.info("Error opening the script file. Please check the path and make sure user has permissions to run the file");
            logger.error(exception.getMessage(), exception);
        }
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
        schema.setColMLTypes();
        return schema;
    }
}

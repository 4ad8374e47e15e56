/*
 * Carries the Spark handles and run settings that workflow nodes read while a workflow executes.
 * Subclasses supply the Spark, SQL, streaming and interpreter handles through the abstract
 * accessors, while the code that builds the context assigns the public fields.
 * setParametersAndVariables fills the parameter map from the workflow's parameter nodes and the
 * command-line properties. replaceParameters then substitutes those values into text. The workflow
 * field must be set before setParametersAndVariables is called.
 */
package fire.context;

import fire.nodes.util.NodeParameters;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;
import fire.workflowengine.WorkflowContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

import scala.tools.nsc.interpreter.IMain;

public abstract class JobContext implements Serializable {
    private static final long serialVersionUID = 1L;
    public HashMap<String,String> parameters = new HashMap<String,String>();
    public HashMap<String,String> variables = new HashMap<String,String>();

    public static int RUNNING_LOCALLY = 0;
    public static int RUNNING_LOCALLY_SYNCHRONOUS = 1;
    public static int RUNNING_CLUSTER = 2;
    public static int RUNNING_DATABRICKS = 3;
    public static int RUNNING_SCHEDULER = 4;
    public String sql_context = "SQLContext";
    public int runningOn = RUNNING_LOCALLY;
    public int numRowsForLocallySynchronous = 100;
    public int executeTillNodeId = -1;
    public boolean gettingOutputSchmemaOfNode=false;
    public boolean stopExecution = false;
    public Workflow workflow = null;
    public Properties commandLineVars = null;
    public boolean runOnCluster = false;
    public String hadoopConfDir = "";
    public String homeDir = "";
    public boolean debug = false;
    public boolean kerberos_enabled = false;
    public String JDBC_DRIVER = "";
    public String JDBC_DB_URL = "";
    public String userName = "";
    public String kerberos_hiveServer2Principal = "";

    /**
     * Goes through getOrCreate, so an existing session is returned instead of a new one being
     * built.
     */
    public SparkSession session() {
        return SparkSession
                .builder()
                .appName("Java Spark SQL basic example")
                .config("spark.some.config.option", "some-value")
                .getOrCreate();
    }
    public abstract JavaSparkContext sc();
    public abstract SQLContext sqlctx();
    public abstract JavaStreamingContext streamingctx();
    public abstract WorkflowContext workflowctx();
    public abstract IMain imain();
    public abstract ByteArrayOutputStream sparkimainoutputstream();
    public abstract void stopStreamingCtx();
    public abstract File getLocalTmpDir();

    /**
     * Nodes that implement NodeParameters write into this context first, and the command-line
     * properties are copied afterwards. For any key the nodes also put into parameters, the
     * command-line value wins because put replaces it.
     */
    public void setParametersAndVariables()
    {
        for (int i=0; i < workflow.nodes.size();i++)
        {
            Node node = workflow.nodes.get(i);
            if (node instanceof NodeParameters)
            {
                NodeParameters nodeParameters = (NodeParameters) node;
                nodeParameters.putVariablesIntoJobContext(this);
            }
        }
        if (commandLineVars != null)
        {
            Set<String> stringPropertyNames = commandLineVars.stringPropertyNames();
            Iterator<String> keys = stringPropertyNames.iterator();
            while(keys.hasNext())
            {
                String key = keys.next();
                String value = commandLineVars.getProperty(key);
                this.parameters.put(key,value);
            }
        }
    }

    /**
     * Replaces every occurrence of "$" followed by each key with that key's value, so {dir=/tmp}
     * turns "$dir/x" into "/tmp/x". Keys are visited in HashMap order, so with keys a and ab the
     * text "$ab" can become a's value followed by "b". A null value leaves the text unchanged
     * through StringUtils.replace.
     */
    public String replaceParameters(String text)
    {
        Set<String> keys= parameters.keySet();
        for(String key : keys)
        {
            String value = parameters.get(key);
            String temp = "$"+key;
            if (text.contains(temp)) {
                text = StringUtils.replace(text, temp, value);
            }
        }
        return text;
    }
}

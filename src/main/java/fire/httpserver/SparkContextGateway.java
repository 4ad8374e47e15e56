/*
 * Runs a workflow inside the server process, either as a plain local run or synchronously up to
 * one node, so that the caller gets back the JSON messages or the output schema of that node. The
 * synchronous calls first rewrite file-based dataset paths with SparkPathUtil and then choose an
 * identity. Off-cluster they run directly; on a Kerberos cluster they log in from a keytab and
 * then impersonate the user; on any other cluster they act as a remote user. Each identity-wrapped
 * path asks every NodeHIVE node to fetch its data before building a JobContext and handing it to
 * WorkflowExecuteUtil. Most public methods are static synchronized, so they share the class lock
 * and never overlap one another; getSchemaForPath and updateJobContextParameters are the
 * exceptions.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.nodes.hive.NodeHIVE;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkContextGateway {
    private static final Logger logger = LoggerFactory.getLogger(SparkContextGateway.class);

    /**
     * Delegates to SampleDataUtil while holding the class lock, so sampling waits for any workflow
     * run started through the other synchronized methods here.
     */
    public synchronized static SampleData getSampleDataForPath(ConfigurationService configurationService,
                                                               String path, String delimiter, boolean header,
                                                               String datasetType, FireSchema currentSchema,
                                                               String userName)
            throws Exception {

        SampleData sampleData = SampleDataUtil.getSampleDataForPath(configurationService, path, delimiter, header,
                datasetType, currentSchema, userName);
        return sampleData;
    }

    public static FireSchema getSchemaForPath(ConfigurationService configurationService,
                                              String path, String delimiter, String filterLinesContaining,
                                              boolean header, FireSchema currentSchema,
                                              String userName)
            throws Exception {
        return null;
    }


    /**
     * Uses a RUNNING_LOCALLY context that also carries the post-back URL and job id, with
     * runOnCluster forced to false. The debug flag is set before execution so the run sees it from
     * its start.
     */
    public synchronized static void executeWorkflowLocally(boolean isStreaming, String userName, Workflow fireWorkflow,
                                                           String homeDir, String hadoopConfDir, String sql_context,
                                                           String app_vars, String postbackurl,
                                                           String jobid,
                                                           boolean debug) throws Exception {
        JobContext jobContext = null;
        boolean runOnCluster = false;

        jobContext = ContextSingleton.createJobContext(runOnCluster, homeDir, hadoopConfDir,
                JobContext.RUNNING_LOCALLY, sql_context, app_vars, postbackurl, jobid);

        jobContext.debug = debug;
        WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow, isStreaming);
    }

    /**
     * Returns the JSON messages produced by running the workflow up to nodeId, in the order they
     * were sent. Dataset paths are rewritten in place on the passed Workflow, so the caller's
     * object keeps the resolved paths afterward.
     */
    public synchronized static ArrayList<String> executeWorkflowLocallySynchronous(String userName,
                                                                                   ConfigurationService configurationService,
                                                                                   Workflow fireWorkflow,
                                                                                   boolean isStreaming,
                                                                                   int nodeId) throws Exception {

        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

        ArrayList<NodeDataset> datasetNodes = fireWorkflow.datasetNodes();

        for (int i = 0; i < datasetNodes.size(); i++) {
            NodeDataset nodeDataset = datasetNodes.get(i);
            // The prefix test is case-insensitive and ignores surrounding spaces, so "
            // HIVE:db.table" is left untouched; every other path is resolved for Spark, e.g.
            // relative data/in.csv on a cluster becomes the namenode URI plus
            // /user/<userName>/data/in.csv.
            String temp = nodeDataset.path.toLowerCase().trim();
            if (temp.startsWith("hive:") || temp.startsWith("databricks:")) {
                continue;
            }

            String newPath = SparkPathUtil.getSparkPath(configurationService, nodeDataset.path, userName);

            nodeDataset.path = newPath;
        }

        ArrayList<String> resultJson = null;

        // Off-cluster there is no Hive pre-fetch and no UserGroupInformation wrapper; the run uses
        // the server process's own identity.
        if (!configurationService.app_runOnCluster ) {
            resultJson = executeWorkflowLocallySynchronousCommon(fireWorkflow, userName,
                    configurationService, isStreaming, nodeId,hadoopConfDir);
            return resultJson;
        }


        // app_runOnCluster is already true here because the off-cluster case returned above, so
        // kerberos_enabled alone picks the keytab-plus-proxy path.
        if(configurationService.app_runOnCluster && configurationService.kerberos_enabled) {
            resultJson = executeWorkflowLocallySynchronousKerberos(fireWorkflow, userName,
                    configurationService, isStreaming, nodeId,hadoopConfDir);
            return resultJson;
        }

        // Cluster without Kerberos; this variant works out hadoopConfDir again from the same
        // configuration.
        resultJson = executeWorkflowLocallySynchronousNonKerberos(fireWorkflow, userName,
                configurationService, isStreaming, nodeId);
        return resultJson;

    }


    /**
     * Performs two privileged actions as a remote user named userName: the Hive fetch for every
     * NodeHIVE node, then the synchronous run whose JSON messages are returned. The second action
     * starts only after the first has finished or its exception has been handed to
     * NestedExceptionUtil.
     */
    private static ArrayList<String> executeWorkflowLocallySynchronousNonKerberos(final Workflow fireWorkflow,
                                                                                  final String userName,
                                                                                  final ConfigurationService configurationService,
                                                                                  final boolean isStreaming,
                                                                                  final int nodeId) throws Exception {

        final String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

        ArrayList<String> resultJson = new ArrayList<String>();
        // With simple authentication, Hadoop uses this name as the caller's identity without any
        // credential check.
        UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);

        try {
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
                public ArrayList<String> run() throws Exception {
                    JobContext jobContext = null;

                    ArrayList<Node> nodes = fireWorkflow.nodes;
                    for (int i = 0; i < nodes.size(); i++) {
                        Node node = nodes.get(i);
                        if (node instanceof NodeHIVE) {
                            NodeHIVE nodeHIVE = (NodeHIVE)node;
                            // The row count 20 matches numRowsForLocallySynchronous, which the
                            // common methods set on the job context, so the pre-fetch and the run
                            // use the same count.
                            nodeHIVE.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled ,
                                    configurationService.hive_JDBC_DRIVER,
                                    configurationService.hive_JDBC_DB_URL, userName,
                                    configurationService.kerberos_hiveServer2Principal, 20);
                        }
                    }

                    // The first action yields null, so resultJson holds null until the second
                    // action assigns it.
                    return null;
                }
            });
        }catch(Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }

        try {
            // The whole common method runs inside doAs, so Hadoop file and service access during
            // the run is made as the user that ugi represents.
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
                public ArrayList<String> run() throws Exception {
                    ArrayList<String> result = executeWorkflowLocallySynchronousCommon(fireWorkflow,
                            userName, configurationService, isStreaming, nodeId, hadoopConfDir);
                    return result;
                }
            });
        }catch(Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }
        return resultJson;
    }


    /**
     * Rebuilds jobContext.parameters from the space-separated key=value tokens in app_vars,
     * clearing it first, so a null or blank string leaves it empty. For "a=1  b c=2=3 d=x" only
     * a=1 and d=x are stored: the empty token from the double space, b with no sign and c=2=3 with
     * three parts are all skipped.
     */
    public static void updateJobContextParameters(JobContext jobContext, String app_vars) {
        jobContext.parameters.clear();
        if (app_vars == null) {
            return;
        }

        app_vars = app_vars.trim();
        if (app_vars.length() == 0) {
            return;
        }

        String[] vararr = app_vars.split(" ");
        if (vararr.length == 0) {
            return;
        }

        for (int i = 0; i < vararr.length; i++) {
            String temp = vararr[i];
            temp = temp.trim();
            if (temp.length() == 0)
                continue;

            // A token such as key= splits into a single part because String.split drops trailing
            // empty strings, so a key with an empty value is skipped as well.
            String[] keyvalue = temp.split("=");
            if (keyvalue.length != 2)
                continue;
            jobContext.parameters.put(keyvalue[0], keyvalue[1]);
        }
    }


    /**
     * Builds a RUNNING_LOCALLY_SYNCHRONOUS job context from the configuration, runs the workflow
     * through WorkflowExecuteUtil and returns the messages the run sent. It runs under whatever
     * identity the caller has set up, which is why the cluster variants call it inside doAs.
     */
    private static ArrayList<String> executeWorkflowLocallySynchronousCommon(final Workflow fireWorkflow, final String userName,
                                                                             final ConfigurationService configurationService,
                                                                             final boolean isStreaming,
                                                                             final int nodeId, final String hadoopConfDir) throws Exception {
        JobContext jobContext = null;

        jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, hadoopConfDir, JobContext.RUNNING_LOCALLY_SYNCHRONOUS, configurationService.spark_sql_context, configurationService.app_vars);
        jobContext.kerberos_enabled = configurationService.kerberos_enabled;
        jobContext.JDBC_DB_URL = configurationService.hive_JDBC_DB_URL;
        jobContext.JDBC_DRIVER = configurationService.hive_JDBC_DRIVER;
        jobContext.userName = userName;
        jobContext.kerberos_hiveServer2Principal = configurationService.kerberos_hiveServer2Principal;
        // These two fields are the only setup that differs from outputSchemaForNodeCommon: this
        // method passes false for gettingOutputSchmemaOfNode and reads resultsJson, while that one
        // passes true and reads outputSchema.
        jobContext.executeTillNodeId = nodeId;
        jobContext.gettingOutputSchmemaOfNode = false;
        jobContext.numRowsForLocallySynchronous = 20;


        WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow, isStreaming);

        // The cast succeeds only if createJobContext gave this mode a SynchronousWorkflowContext;
        // any other workflow context type throws ClassCastException here. Its resultsJson holds
        // every message passed to sendMessage during the run.
        return ((SynchronousWorkflowContext)jobContext.workflowctx()).resultsJson;
    }


    /**
     * Logs in from the keytab without a proxy user and runs the Hive fetch for each NodeHIVE node
     * as that principal, passing userName explicitly. It then wraps the login in a proxy user for
     * userName and runs the synchronous workflow as that proxy.
     */
    private static ArrayList<String> executeWorkflowLocallySynchronousKerberos(final Workflow fireWorkflow, final String userName,
                                                                               final ConfigurationService configurationService,
                                                                               final boolean isStreaming, final int nodeId,
                                                                               final String hadoopConfDir)  throws Exception {
        logger.info("Executing fetchDataFromHIVEForLocallySynchronous");
        ArrayList<String> resultJson = new ArrayList<String>();
        UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false,userName);

        try {
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>> () {
                public ArrayList<String> run() throws Exception {
                    JobContext jobContext2 = null;

                    ArrayList<Node> nodes = fireWorkflow.nodes;
                    for(int i = 0; i < nodes.size(); i++) {
                        Node node = nodes.get(i);
                        if(node instanceof NodeHIVE) {
                            NodeHIVE nodeHIVE = (NodeHIVE)node;
                            nodeHIVE.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled,
                                    configurationService.hive_JDBC_DRIVER,
                                    configurationService.hive_JDBC_DB_URL,
                                    userName, configurationService.kerberos_hiveServer2Principal, 20);
                        }
                    }

                    return null;
                }
            });
        }catch(Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }


        logger.info("Setting Proxy User in ugi");
        // The proxy is created only after the Hive fetch, so the fetch runs as the keytab
        // principal while the run is made as userName. Hadoop services accept the proxy only if
        // the cluster permits that principal to impersonate users.
        ugi = UserGroupInformation.createProxyUser(userName, ugi);


        logger.info("Finally running the workflow in locally synchronous");

        try {
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>> () {
                public ArrayList<String> run() throws Exception {
                    JobContext jobContext = null;
                    return executeWorkflowLocallySynchronousCommon(fireWorkflow, userName, configurationService, isStreaming, nodeId,hadoopConfDir);
                }
            });
        }catch(Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }

        logger.info("Successfully finished execution");
        return resultJson;
    }


    /**
     * Runs the workflow up to nodeId in schema mode and returns the outputSchema the run leaves on
     * the workflow context. It chooses its identity the same way as
     * executeWorkflowLocallySynchronous.
     */
    public synchronized static FireSchema outputSchemaForNode(String userName,
                                                              ConfigurationService configurationService,
                                                              Workflow fireWorkflow,
                                                              boolean isStreaming,
                                                              int nodeId) throws Exception {

        String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

        ArrayList<NodeDataset> datasetNodes = fireWorkflow.datasetNodes();

        // This is the same in-place path rewrite as in executeWorkflowLocallySynchronous, with
        // hive: and databricks: paths skipped.
        for (int i = 0; i < datasetNodes.size(); i++) {
            NodeDataset nodeDataset = datasetNodes.get(i);
            String temp = nodeDataset.path.toLowerCase().trim();
            if (temp.startsWith("hive:") || temp.startsWith("databricks:")) {
                continue;
            }

            String newPath = SparkPathUtil.getSparkPath(configurationService, nodeDataset.path, userName);

            nodeDataset.path = newPath;
        }


        FireSchema schema = null;

        // Three-way choice as for JSON results: off-cluster runs directly, a Kerberos cluster uses
        // the keytab and a proxy, and any other cluster uses a remote user.
        if (!configurationService.app_runOnCluster ) {
            schema  = outputSchemaForNodeCommon(fireWorkflow,
                    userName, configurationService, isStreaming, nodeId,hadoopConfDir);
            return schema;
        }


        if(configurationService.app_runOnCluster && configurationService.kerberos_enabled) {
            schema = outputSchemaForNodeKerberos(fireWorkflow, userName,
                    configurationService, isStreaming, nodeId, hadoopConfDir);
            return  schema;
        }

        schema = outputSchemaForNodeNonKerberos(fireWorkflow, userName,
                configurationService, isStreaming, nodeId);
        return schema;
    }


    /**
     * Mirrors the non-Kerberos JSON path: the Hive fetch and then the schema run each execute
     * inside doAs as a remote user named userName.
     */
    private static FireSchema outputSchemaForNodeNonKerberos(final Workflow fireWorkflow,
                                                             final String userName,
                                                             final ConfigurationService configurationService,
                                                             final boolean isStreaming,
                                                             final int nodeId) throws Exception {
        final String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
        ArrayList<String> resultJson = new ArrayList<String>();

        UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);

        try {
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
                public ArrayList<String> run() throws Exception {

                    JobContext jobContext = null;

                    ArrayList<Node> nodes = fireWorkflow.nodes;
                    for(int i = 0; i < nodes.size(); i++) {
                        Node node = nodes.get(i);
                        if(node instanceof NodeHIVE)  {
                            NodeHIVE nodeHIVE = (NodeHIVE)node;
                            nodeHIVE.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled,
                                    configurationService.hive_JDBC_DRIVER,
                                    configurationService.hive_JDBC_DB_URL,
                                    userName, configurationService.kerberos_hiveServer2Principal, 20);
                        }
                    }

                    return null;
                }
            });
        }catch(Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }


        // If the doAs call throws and NestedExceptionUtil returns normally, this empty schema is
        // what the method returns.
        FireSchema schema = new FireSchema();

        try {
            schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
                public FireSchema run() throws Exception {
                    FireSchema result = outputSchemaForNodeCommon(fireWorkflow, userName, configurationService, isStreaming, nodeId,
                            hadoopConfDir);
                    return result;
                }
            });
        }catch(Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }

        return schema;
    }



    /**
     * Sets up the job context the same way as executeWorkflowLocallySynchronousCommon except that
     * gettingOutputSchmemaOfNode is true. After the run it reads outputSchema straight from the
     * workflow context, so no cast is needed.
     */
    private static FireSchema outputSchemaForNodeCommon(final Workflow fireWorkflow, final String userName,
                                                        final ConfigurationService configurationService,
                                                        final boolean isStreaming, final int nodeId, final String hadoopConfDir) throws Exception {
        JobContext jobContext = null;


        jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, hadoopConfDir, JobContext.RUNNING_LOCALLY_SYNCHRONOUS, configurationService.spark_sql_context, configurationService.app_vars);
        jobContext.kerberos_enabled = configurationService.kerberos_enabled;
        jobContext.JDBC_DB_URL = configurationService.hive_JDBC_DB_URL;
        jobContext.JDBC_DRIVER = configurationService.hive_JDBC_DRIVER;
        jobContext.userName = userName;
        jobContext.kerberos_hiveServer2Principal = configurationService.kerberos_hiveServer2Principal;
        jobContext.executeTillNodeId = nodeId;
        jobContext.gettingOutputSchmemaOfNode = true;
        jobContext.numRowsForLocallySynchronous = 20;

        WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow, isStreaming);

        return jobContext.workflowctx().outputSchema;
    }

    /**
     * Kerberos variant of the schema lookup. It follows the same order as
     * executeWorkflowLocallySynchronousKerberos: the Hive fetch as the keytab principal, then the
     * schema run as a proxy user for userName.
     */
    private static FireSchema outputSchemaForNodeKerberos(final Workflow fireWorkflow,
                                                          final String userName,
                                                          final ConfigurationService configurationService,
                                                          final boolean isStreaming,
                                                          final int nodeId, final String hadoopConfDir) throws Exception {

        FireSchema schema = new FireSchema();

        ArrayList<String> resultJson = new ArrayList<String>();
        UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false,userName);

        try {
            resultJson = ugi.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
                public ArrayList<String> run() throws Exception {

                    JobContext jobContext = null;

                    ArrayList<Node> nodes = fireWorkflow.nodes;
                    for(int i = 0; i < nodes.size(); i++) {
                        Node node = nodes.get(i);
                        if(node instanceof NodeHIVE) {
                            NodeHIVE nodeHIVE = (NodeHIVE)node;
                            nodeHIVE.fetchDataFromHIVEForLocallySynchronous(configurationService.kerberos_enabled,
                                    configurationService.hive_JDBC_DRIVER,
                                    configurationService.hive_JDBC_DB_URL,
                                    userName, configurationService.kerberos_hiveServer2Principal, 20);
                        }
                    }
                    return null;
                }
            });
        }catch(Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }

        //setting the proxy user!
        ugi = UserGroupInformation.createProxyUser(userName, ugi);

        try {
            schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
                public FireSchema run() throws Exception {
                    JobContext jobContext = null;

                    return outputSchemaForNodeCommon(fireWorkflow, userName, configurationService, isStreaming, nodeId, hadoopConfDir);
                }
            });
        }catch(Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }
        return schema;
    }




}

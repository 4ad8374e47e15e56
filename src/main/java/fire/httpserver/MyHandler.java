/*
 * Serves an HTTP endpoint where GET requests are answered by echoing the request headers and URI.
 * POST requests carry a command that is dispatched to HDFS, Hive, schema, sample-data and
 * workflow-execution helpers. A POST body is either multipart, in which case each uploaded file is
 * written to an HDFS path taken from the headers, or a single URL-encoded line parsed into a
 * parameter map whose f entry selects the operation. Operations receive the user name and a
 * configuration object deserialized from the configurationService parameter, and return a string,
 * usually JSON, that becomes the response body. Failures are caught in handlePost and reported as
 * text in a 200 response; the stop command sets a per-thread flag that makes the handling thread
 * exit the process after replying.
 */
package fire.httpserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import fire.constants.Constants;
import fire.context.JobContext;
import fire.nodes.dataset.NodeDatasetCSV;
import fire.nodes.hive.NodeHIVE;
import fire.nodes.structuredstreaming.NodeStructuredStreamingCSV;
import fire.schema.SampleData;
import fire.util.error.ExceptionUtil;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;
import fire.workflowui.WorkflowSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

class MyHandler implements HttpHandler {
    private static final Logger logger = Logger.getLogger(MyHandler.class.getName());
    @Override
    public void handle(HttpExchange exchange) throws IOException 
    {
		// The method name is matched case-insensitively; the three checks are independent, but GET
		// and POST exclude each other, so exactly one branch runs per request.
		String requestMethod = exchange.getRequestMethod();
		if(requestMethod.equalsIgnoreCase("GET"))
		{
			logInfo("Received GET request");
		    handleGet(exchange);
		}
		if(requestMethod.equalsIgnoreCase("POST"))
		{
			logInfo("Received POST request");
		    handlePost(exchange);
		}
		if(!requestMethod.equalsIgnoreCase("GET") && !requestMethod.equalsIgnoreCase("POST"))
		{
			// Any other method gets 405 with length -1, meaning no body, and the exchange is
			// closed here because no handler writes to it.
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
		}
    }
    
    private void handlePost(HttpExchange exchange) throws IOException 
    {
		logInfo("---------------------------------------------");
    	logInfo("Handling POST request\n");
		String uri = exchange.getRequestURI().toString();
		
		Headers responseHeaders = exchange.getResponseHeaders();
		responseHeaders.set("Content-Type", "text/plain");		
        // Length 0 makes the server use chunked encoding, so the body may be any size; since the
        // status is committed before any work starts, failures cannot change it and are reported
        // inside the 200 body instead.
        exchange.sendResponseHeaders(200, 0);
        
        Headers requestHeaders = exchange.getRequestHeaders();
        String result = "";
        String contentType = requestHeaders.getFirst("Content-Type");
        try
        {
	        // Multipart uploads are recognised by the Content-Type header containing
	        // Constants.MULTIPART_CONTENT_TYPE; a missing header falls through to the single-line
	        // form path.
	        if (Objects.nonNull(contentType) && contentType.contains(Constants.MULTIPART_CONTENT_TYPE)) {
	        	result = processMultipartRequests(exchange,requestHeaders);
	        	
	        }
	        else
	        {
		        InputStreamReader isr =  new InputStreamReader(exchange.getRequestBody(),"utf-8");
		        BufferedReader br = new BufferedReader(isr);
		        // Only the first line of the body is read, so all parameters must arrive as one
		        // URL-encoded line; an empty body gives null, which processQuery turns into an
		        // empty reply.
		        String query = br.readLine();
		
		        result = processQuery(query);	                	
	        }        	

        }
        catch(Exception ex)
        {
        	// Any exception from parsing or from the dispatched operation ends up here and becomes
        	// the reply text prefixed with "Error : ". This includes a NullPointerException when f
        	// is absent and a NumberFormatException from a bad nodeId.
        	String messageToDisplay = ExceptionUtil.getMessageToDisplay(ex);
        	result = "Error : " + messageToDisplay;
        	ex.printStackTrace();
        }
        OutputStream responseBody = exchange.getResponseBody();
        // getBytes without a charset encodes with the platform default.
        responseBody.write(result.getBytes());
        responseBody.close();
		logInfo("\n---------------------------------------------\n");
		// Checked after the response stream is closed so the stop reply reaches the client before
		// the JVM exits; the flag is thread-local, so only the thread that served f=stop sees true
		// here.
		if (stopping.get()) {
			System.exit(0);
		}
    }

    private static void logInfo(String str)
    {
    	logger.info(str);
    }
    private void handleGet(HttpExchange exchange) throws IOException 
    {
		String uri = exchange.getRequestURI().toString();
		
		Headers responseHeaders = exchange.getResponseHeaders();
		responseHeaders.set("Content-Type", "text/plain");		
        exchange.sendResponseHeaders(200, 0);

        OutputStream responseBody = exchange.getResponseBody();
        Headers requestHeaders = exchange.getRequestHeaders();
        // Writes one line per request header as the name, " = " and the value list's toString, for
        // example Accept = [text/plain], then the raw request URI with no trailing newline.
        Set<String> keySet = requestHeaders.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            List values = requestHeaders.get(key);
            String s = key + " = " + values.toString() + "\n";
            responseBody.write(s.getBytes());
        }
        responseBody.write(uri.getBytes());
        responseBody.close();
    }
    
    private String processQuery(String query) throws Exception
    {
        // readLine returns null for an empty body; that case yields an empty reply without
        // touching the parameter map or the configuration.
        if(query == null)
        {
        	return "";
        }
        HashMap<String,String> parameters = extractParameters(query);
        return processParameters(parameters);
    }
    
    private HashMap<String,String> extractParameters(String query) throws Exception
    {
    	logInfo("Extracting parameters from query");
        // Splits on & and then on =, URL-decoding each side as UTF-8. Pairs lacking a value are
        // dropped and later duplicates overwrite earlier ones. For example, f=a&x&f=b+c yields
        // {f=b c}, and in k=v=w only v is kept because segments after the second are ignored; k=
        // also drops out, since split removes the trailing empty string.
        String pairs[] = query.split("[&]");

        HashMap<String,String> parameters = new HashMap<String,String>();

        for (String pair : pairs) {
            String param[] = pair.split("[=]");

            String key = null;
            String value = null;
            if (param.length > 0) {
                key = URLDecoder.decode(param[0],
                        "UTF-8");
            }

            if (param.length > 1) {
                value = URLDecoder.decode(param[1],
                        "UTF-8");
            }

            if (key != null && value != null) {
                parameters.put(key, value);
            }
        }
        return parameters;
    }

    /** Set by f=stop in the thread that answers it, which ends the process once the answer is out. */
    private static final ThreadLocal<Boolean> stopping = ThreadLocal.withInitial(() -> false);

    /**
     * Flags only the current thread; the process ends later in handlePost after the reply is
     * written, not here.
     */
    private void stopProcess() 
    {
    	stopping.set(true);
	}

    
    private String processParameters(HashMap<String,String> parameters) throws Exception
    {
        String f = parameters.get("f");
    	String userName = parameters.get("userName");    	
        String configurationServiceJson = parameters.get("configurationService");
    	// The configuration is deserialized before dispatch, so it is parsed for every command,
    	// stop included; f must be present or f.equals throws.
    	ConfigurationService configurationService = HttpSerialization.fromjson_configurationservice(configurationServiceJson);
    	
        logInfo("\nProcessing Parameter : f : " + f + "\n");
        
        if(f.equals("stop"))
        {
        	stopProcess();
        	return "stopped";
        }
        
	    else if(f.equals("hdfs_listEntries"))
	    {
	    	return FireServerUtilHdfs.hdfs_listEntries(userName,configurationService,parameters);
	    }
	    else if(f.equals("hdfs_openFile"))
	    {
	    	return FireServerUtilHdfs.hdfs_openFile(userName,configurationService,parameters);
	    }
	    else if(f.equals("hdfs_uploadFile"))
	    {
	    	return FireServerUtilHdfs.hdfs_uploadFile(userName,configurationService,parameters);
	    }
	    else if(f.equals("hdfs_downloadFile"))
	    {
	    	return FireServerUtilHdfs.hdfsDownloadFile(userName,configurationService,parameters);
	    }
	    else if(f.equals("hdfs_createDir"))
	    {
	    	return FireServerUtilHdfs.hdfs_createDir(userName,configurationService,parameters);
	    }
	    else if(f.equals("hdfs_createDirAndSetOwnership"))
	    {
	    	return FireServerUtilHdfs.hdfs_createDirAndSetOwnership(userName,configurationService,parameters);
	    }
	    else if(f.equals("hdfs_deleteFile"))
	    {
	    	return FireServerUtilHdfs.hdfs_deleteFile(userName,configurationService,parameters);
	    }
	    else if(f.equals("hdfs_writeToNewFileInDir"))
	    {
	    	return FireServerUtilHdfs.hdfs_writeToNewFileInDir(userName,configurationService,parameters);
	    }
	    else if(f.equals("hdfs_isFileAvailable"))
	    {
	    	return FireServerUtilHdfs.hdfsIsFileAvailable(userName,configurationService,parameters);
	    }
	    else if(f.equals("hdfs_renameFile"))
	    {
	    	return FireServerUtilHdfs.hdfsRenameFile(userName,configurationService,parameters);
	    }
	    else if(f.equals("hdfs_renameMultipleFile"))
	    {
	    	return FireServerUtilHdfs.hdfsRenameMultipleFile(userName,configurationService,parameters);
	    }
	    
	    
	    else if(f.equals("hdfs_changeFilePermission"))
	    {
	    	return FireServerUtilHdfs.hdfsChangeFilePermission(userName,configurationService,parameters);
	    }
	    else if(f.equals("hive_listAllDatabases"))
	    {
	    	return FireServerUtilHive.hive_listAllDatabases(userName,configurationService,parameters);
	    }
	    else if(f.equals("hive_listAllTables"))
	    {
	    	return FireServerUtilHive.hive_listAllTables(userName,configurationService,parameters);
	    }
	    else if(f.equals("hive_getTableFields"))
	    {
	    	return FireServerUtilHive.hive_getTableFields(userName,configurationService,parameters);
	    }
	    else if(f.equals("hive_getTableSchema"))
	    {
	    	return FireServerUtilHive.hive_getTableSchema(userName,configurationService,parameters);
	    }
	    else if(f.equals("hive_getTableRows"))
	    {
	    	return FireServerUtilHive.hive_getTableRows(userName,configurationService,parameters);
	    }
	    else if(f.equals("hive_executeDDL"))
	    {
	    	return FireServerUtilHive.hive_executeDDL(userName,configurationService,parameters);
	    }
	    	    
        
	    else if(f.equals("getInputSchemaOfNode"))
	    {
	    	return getInputSchemaOfNode(userName,configurationService,parameters);
	    }
	    else if(f.equals("getOutputSchemaOfNode"))
	    {
	    	return getOutputSchemaOfNode(userName,configurationService,parameters);
	    }
	    else if(f.equals("executeWorkflowLocallySynchronous"))
	    {
	    	return executeWorkflowLocallySynchronous(userName,configurationService,parameters);
	    }
	    else if(f.equals("executeWorkflowLocally"))
	    {
	    	return executeWorkflowLocally(userName,configurationService,parameters);
	    }
	    else if(f.equals("getSampleDataForPath"))
	    {
	    	return getSampleDataForPath(userName,configurationService,parameters);
	    }
	    else if(f.equals("schemaForPathJSON"))
	    {
	    	return schemaForPathJSON(userName,configurationService,parameters);
	    }	    
	    else if(f.equals("getDatasetTypeOfPath"))
	    {
	    	return getDatasetTypeOfPath(userName,configurationService,parameters);
	    }
	    else if(f.equals("inferClusterConfig"))
	    {
	    	return inferClusterConfig(userName,configurationService,parameters);
	    }
	    
	    
	    // An unknown command is not treated as an error: it is logged to standard output and
	    // answered with the name followed by " not found".
	    System.out.println("f not found : " + f);
	    return f + " not found";
    }
    

    private String getInputSchemaOfNode(String userName,
			ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception 
    {
    	String workflowJson = parameters.get("workflowJson");
    	String nodeId = parameters.get("nodeId");
    	
    	String vars = "";
    	logInfo("getInputSchemaOfNode METHOD PROCESSING... : nodeId : " + nodeId + " : workflowJson = " + workflowJson);
    	
    	// Parses the UI workflow JSON with an empty variable string; nodeId must be a decimal
    	// integer or Integer.parseInt throws.
    	Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
    	
    	ArrayList<FireSchema> arr = workflow.getInputSchema(workflow,Integer.parseInt(nodeId));
    	// When no input schema is found, the reply is still a one-element array holding an empty
    	// FireSchema, so clients always receive a list.
    	if(arr == null)
    	{
    		arr = new ArrayList<FireSchema>();
    		arr.add(new FireSchema());
    	}
    	return HttpSerialization.tojson_arraylist_fireschema(arr);
	}
    
    
    private String getOutputSchemaOfNode(String userName,
			ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception 
    {
    	String workflowJson = parameters.get("workflowJson");
    	String nodeId = parameters.get("nodeId");
    	
    	String vars = "";

    	logInfo("getOutputSchemaOfNode METHOD PROCESSING... : workflowJson : " + workflowJson + " : nodeId = " + nodeId);
    	
    	Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
    	boolean isStreaming = false;
    	JobContext jobContext = null;
    	ArrayList<String> result = new ArrayList<String>();
    	String workflowJsonFromParser = workflow.tojson();

    	boolean isDatabricks = workflow.isDatabricksWorkflow();
    	// Databricks workflows are answered with an empty FireSchema instead of being evaluated
    	// here.
    	if(isDatabricks)
    	{
    		result.add("Cannot run the Databricks Workflows Synchronously");
			FireSchema fireSchema = new FireSchema();
    		return HttpSerialization.tojson(fireSchema);
    	}
    	
    	
    	isStreaming = false;
    	if(isStreaming)
    	{
    		result.add("Cannot run the Streaming Workflows Synchronously");
			FireSchema fireSchema = new FireSchema();
    		return HttpSerialization.tojson(fireSchema);
    	}
    	

		Node node = workflow.getNode(Integer.parseInt(nodeId));
		// Source nodes are answered by reading their data directly: CSV schemas come from the file
		// and Hive schemas from the table, so the workflow is not run for them.
		if (node instanceof NodeDatasetCSV) {
			NodeDatasetCSV csv = (NodeDatasetCSV) node;
			// The node's path is first translated for the user through SparkPathUtil; the
			// separator and header flag come from the node itself.
			String sparkPath = SparkPathUtil.getSparkPath(
				configurationService, csv.path, userName);
			
			FireSchema fireSchema = CSVSchemaUtil
				.getCSVSchemaUsingDatabricksAndSparkflows(
					configurationService, sparkPath,
					csv.separator, "", csv.header, null, userName);
			return HttpSerialization.tojson(fireSchema);
		} 
		else if (node instanceof NodeStructuredStreamingCSV) {
			NodeStructuredStreamingCSV csv = (NodeStructuredStreamingCSV) node;
			String sparkPath = SparkPathUtil.getSparkPath(
				configurationService, csv.path, userName);	
			
			// Structured streaming CSV nodes are read with the header flag fixed to false, unlike
			// the batch CSV branch above.
			FireSchema fireSchema = CSVSchemaUtil
				.getCSVSchemaUsingDatabricksAndSparkflows(
					configurationService, sparkPath,
					csv.separator, "", false, null, userName);
			return HttpSerialization.tojson(fireSchema);
		}
		else if (node instanceof NodeHIVE) {
			NodeHIVE hive = (NodeHIVE) node;
			// A blank or whitespace-only database name is replaced by default on the node itself
			// before the hive:db:table descriptor is built, so db null with table t gives
			// hive:default:t.
			if(hive.db == null || hive.db.trim().length() == 0)
			{
				hive.db = "default";
			}			
			String temp = "hive:" + hive.db + ":" + hive.table;
			FireSchema fireSchema = HiveSchemaUtil.getHiveSchema(
				configurationService, temp,
				null,userName);
			return HttpSerialization.tojson(fireSchema);
		}
		else {
			// All other node types are resolved by SparkContextGateway from the whole workflow and
			// the node id, with streaming always false.
			FireSchema outputSchemaForNode = SparkContextGateway
				.outputSchemaForNode(userName, configurationService,
					workflow, isStreaming, Integer.parseInt(nodeId));
			return HttpSerialization.tojson(outputSchemaForNode);
		}
	}
    
    
    private String executeWorkflowLocallySynchronous(String userName,
			ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception 
    {
    	String workflowJson = parameters.get("workflowJson");
    	String nodeId = parameters.get("nodeId");
    	
    	String vars = "";
    	logInfo("executeWorkflowLocallySynchronous METHOD PROCESSING...");
    	Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
    	// Runs the workflow through SparkContextGateway with the given node id and streaming off,
    	// and returns the collected output lines as a JSON string array.
    	ArrayList<String> output = SparkContextGateway.executeWorkflowLocallySynchronous(userName,configurationService, workflow, false,Integer.parseInt(nodeId));
    	return HttpSerialization.tojson_arraylist_string(output);
	}

	private String executeWorkflowLocally(String userName,
			ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception 
    {
    	String workflowJson = parameters.get("workflowJson");
    	String nodeId = parameters.get("nodeId");
    	// Unlike the other workflow commands, the variables given to the parser come from the
    	// request's parameters entry.
    	String vars = parameters.get("parameters");

    	String debugStr = parameters.get("debug");
    	boolean debug = false;
    	// Debug is on only for the exact string true; True or a missing value leave it off.
    	if(debugStr != null && debugStr.equals("true"))
    	{
    		debug = true;
    	}

    	logInfo("executeWorkflowLocally METHOD PROCESSING...");
    	Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
    	boolean isStreaming = false;
    	String hadoopConfDir = "";
    	String homeDir = "";
    	String sql_context = "";
    	String app_vars = "";
    	String postbackurl = configurationService.app_postMessageURL;
    	// A configuration without a post-message URL gets a fixed string instead, so the gateway
    	// never receives null here.
    	if(postbackurl == null)
    	{
    		postbackurl = "aaa";
    	}
    	String jobid = parameters.get("jobid");
    	if(jobid == null)
    	{
    		// Without a jobid parameter the run is given the id 1.
    		jobid = "1";
    	}
    	
    	// The home dir, Hadoop conf dir, SQL context and app vars are passed as empty strings
    	// rather than taken from configurationService, and the reply body is empty whatever the
    	// run produces.
    	SparkContextGateway.executeWorkflowLocally(isStreaming, userName,workflow, homeDir, hadoopConfDir, sql_context, app_vars, postbackurl, jobid,debug);
    	return "";
	}
	private String getSampleDataForPath(String userName,
			ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception 
	{
    	String path = parameters.get(Constants.PATH);
    	String delimiter = parameters.get("delimiter");
    	String header = parameters.get("header");
    	// Boolean.parseBoolean treats a missing header, or anything but true ignoring case, as
    	// false.
    	boolean headerBoolean = Boolean.parseBoolean(header);
    	String datasetType = parameters.get("datasetType");
    	
		logInfo("getSampleDataForPath METHOD PROCESSING...");
    	
    	SampleData sampleData = SparkContextGateway.getSampleDataForPath(configurationService,path,delimiter,headerBoolean,datasetType,null,userName);
    	return HttpSerialization.tojson(sampleData);
	}
	

	private String schemaForPathJSON(String userName,
			ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception 
	{
    	String path = parameters.get(Constants.PATH);
    	String delimiter = parameters.get("delimiter");
    	String header = parameters.get("header");
    	boolean headerBoolean = Boolean.parseBoolean(header);
    	String filterLinesContaining = parameters.get("filterLinesContaining");
    	String datasetType = parameters.get("datasetType");
    	String schemaJson = parameters.get("schema");
    	// The client's current schema is deserialized and handed to FireSchemaUtil together with
    	// the path options; the schema it returns is what goes back as JSON.
    	FireSchema currentSchema = HttpSerialization.fromjson_fireschema(schemaJson);
    	logInfo("schemaForPathJSON METHOD PROCESSING...");
    	FireSchema fireSchema = FireSchemaUtil.getSchemaForPath(configurationService,path,delimiter,filterLinesContaining,headerBoolean,datasetType,currentSchema,userName);
    	return HttpSerialization.tojson(fireSchema);
	}

	private String getDatasetTypeOfPath(String userName,
			ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception 
	{
    	String path = parameters.get(Constants.PATH);
    	logInfo("getDatasetTypeOfPath METHOD PROCESSING...");
    	    	
    	DatasetType datasetType = GetDatasetType.getDatasetTypeOfPath(configurationService, path, userName);
    	return HttpSerialization.tojson(datasetType);
	}

	private String inferClusterConfig(String userName,
			ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception 
	{
    	logInfo("inferClusterConfig METHOD PROCESSING...");
    	
    	// The reply serializes the same configuration object after infer has been called with it,
    	// so anything infer sets on that object is what the client receives.
    	InferClusterConfig.infer(configurationService);    	
    	return HttpSerialization.tojson(configurationService);
	}

    public String processMultipartRequests(final HttpExchange httpExchange, Headers headers) throws Exception {

		// User, configuration and target path are read from request headers rather than form
		// fields, since the body is consumed by the multipart parser.
		String username = headers.getFirst("userName");
		String configuration = headers.getFirst("configurationService");
		String path = headers.getFirst(Constants.PATH);
		ConfigurationService configurationService = HttpSerialization.fromjson_configurationservice(configuration);
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        ServletFileUpload up = new ServletFileUpload(diskFileItemFactory);
        // The RequestContext adapts the exchange for the parser: encoding fixed to UTF-8, content
        // type taken from the request header, and the raw request body as the input stream.
        List<FileItem> result = up.parseRequest(new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public int getContentLength() {
                return 0;
            }

            public String getContentType() {
                return httpExchange.getRequestHeaders().getFirst("Content-type");
            }

            public InputStream getInputStream() throws IOException {
                return httpExchange.getRequestBody();
            }
        });
        InputStream inputStream = null;
        for (FileItem fileItem : result) {
            // Plain form fields are skipped; every file part is uploaded to the same HDFS path
            // from the headers, one call per part.
            if (fileItem.isFormField()) continue;
            inputStream = fileItem.getInputStream();
            FireServerUtilHdfs.hdfs_uploadFile(username,configurationService,path,  inputStream);
        }
        // The success text is returned even when the request held no file part at all; upload
        // failures propagate to handlePost instead.
        return "File generated successfully";
    }
    
    
}

/*
 * Client for the server's form-encoded POST interface, with one request-building method per remote
 * operation. Each builder puts the operation name in the "f" parameter and adds its arguments,
 * using JSON strings for workflows, configuration and schemas. It then hands the list to
 * sendRequest, which posts it to the URL given at construction and returns the response body as
 * one string. main shows the usage: build a client for a local server, then list and open an HDFS
 * path. Every call creates and shuts down its own HttpClient, so no connection state is shared
 * between calls.
 */
package fire.httpserver;

import fire.constants.Constants;
import fire.execute.ReadFile;
import fire.workflowengine.FireSchema;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendRequest {

	private static final Logger logger = LoggerFactory.getLogger(SendRequest.class);

	/**
	 * Sent as the User-Agent header on both GET and POST requests.
	 */
	private final String USER_AGENT = "Mozilla/5.0";
	private String URL = "http://localhost:8081";

	/**
	 * The given URL replaces the field's default, and every request from this instance goes to it.
	 */
	public SendRequest(String URL) {
		this.URL = URL;
	}

	public static void main(String[] args) throws Exception {

		SendRequest http = new SendRequest("http://localhost:8081");

		logger.info("\nTesting 2 - Send Http POST request");

		String userName = "admin";

		String workflowJson = readWorkflowJson();
		String nodeId = "4";

		String path = "/tmp/mmm";
		// A default ConfigurationService is serialized as-is into both HDFS requests.
		ConfigurationService configurationService = new ConfigurationService();

		// The listing result is held only until the next assignment overwrites it with the file
		// contents, which is what gets logged.
		String result = http.hdfs_listEntries(userName, path, configurationService);

		result = http.hdfs_openFile(userName, path, configurationService);
		logger.info(result);

	}

	// HTTP GET request
	public void sendGet() throws Exception {

		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(URL);

		// add request header
		request.addHeader("User-Agent", USER_AGENT);

		HttpResponse response = client.execute(request);

		logger.info("\nSending 'GET' request to URL : " + URL);
		logger.info("Response Code : " + response.getStatusLine().getStatusCode());

		// Lines are appended without separators, so a multi-line body comes back joined into one
		// line.
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		StringBuffer result = new StringBuffer();
		String line = "";
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}
		rd.close();
		// Shutting down the connection manager releases this call's client; the next call builds a
		// new one.
		client.getConnectionManager().shutdown();

		logger.info(result.toString());

	}

	public static String readWorkflowJson() {
		// Sample workflow JSON that main loads before the HDFS test calls.
		String fileName = "workflows-ui/titanic.json";
		return ReadFile.readFileFromLocalFilesystem(fileName);
	}

	// HTTP POST request
	public String sendRequest(List<NameValuePair> urlParameters) throws Exception {

		// The POST target is the same constructor URL that sendGet uses.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(URL);

		// add header
		post.setHeader("User-Agent", USER_AGENT);

		// The pairs are encoded as an application/x-www-form-urlencoded body; duplicate names
		// would be sent twice rather than merged.
		post.setEntity(new UrlEncodedFormEntity(urlParameters));

		// Execution happens before the log lines, so a failed connection throws before anything is
		// logged for this request.
		HttpResponse response = client.execute(post);

		logger.info("\nSending 'POST' request to URL : " + URL);
		logger.info("Post parameters : " + post.getEntity());
		logger.info("Response Code : " + response.getStatusLine().getStatusCode());

		// The body is read with the platform default charset, because InputStreamReader is given
		// none.
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

		StringBuffer result = new StringBuffer();
		String line = "";
		while ((line = rd.readLine()) != null) {
			result.append(line);
		}
		rd.close();
		client.getConnectionManager().shutdown();

		logger.info(result.toString());
		return result.toString();

	}

	public String getInputSchemaOfNode(String userName, String workflowJson, String nodeId) throws Exception {
		// Unlike the other node and workflow calls, no configurationService parameter is added
		// here.
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "getInputSchemaOfNode"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("nodeId", nodeId));

		return sendRequest(urlParameters);
	}

	public String getOutputSchemaOfNode(String userName, String workflowJson, String nodeId) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "getOutputSchemaOfNode"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("nodeId", nodeId));
		// A freshly constructed ConfigurationService is serialized, so this request carries only
		// default configuration values, not any caller's settings.
		urlParameters.add(new BasicNameValuePair("configurationService", HttpSerialization.tojson(new ConfigurationService())));

		return sendRequest(urlParameters);
	}

	public String executeWorkflowLocallySynchronous(String userName, String workflowJson, String nodeId) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "executeWorkflowLocallySynchronous"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		urlParameters.add(new BasicNameValuePair("nodeId", nodeId));
		urlParameters.add(new BasicNameValuePair("configurationService", HttpSerialization.tojson(new ConfigurationService())));

		return sendRequest(urlParameters);
	}

	/**
	 * Posts the workflow and job id with a default configuration whose only changed field is
	 * app_postMessageURL, set to postbackurl.
	 */
	public String executeWorkflowLocally(String userName, String workflowJson, String postbackurl, String jobid) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "executeWorkflowLocally"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair("workflowJson", workflowJson));
		ConfigurationService configurationService = new ConfigurationService();
		configurationService.app_postMessageURL = postbackurl;
		urlParameters.add(new BasicNameValuePair("configurationService", HttpSerialization.tojson(configurationService)));
		urlParameters.add(new BasicNameValuePair("jobid", jobid));

		return sendRequest(urlParameters);
	}

	public String getSampleDataForPath(String userName, String path, String delimiter, String header) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "getSampleDataForPath"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair(Constants.PATH, path));
		urlParameters.add(new BasicNameValuePair("delimiter", delimiter));
		urlParameters.add(new BasicNameValuePair("header", header));
		// This client always sends CSV as the dataset type; header travels as a string, for
		// example "true", not as a boolean.
		urlParameters.add(new BasicNameValuePair("datasetType", "CSV"));
		urlParameters.add(new BasicNameValuePair("configurationService", HttpSerialization.tojson(new ConfigurationService())));

		return sendRequest(urlParameters);
	}

	public String schemaForPathJSON(String userName, String path, String delimiter, String header, String filterLinesContaining) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "schemaForPathJSON"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair(Constants.PATH, path));
		urlParameters.add(new BasicNameValuePair("delimiter", delimiter));
		urlParameters.add(new BasicNameValuePair("header", header));
		urlParameters.add(new BasicNameValuePair("datasetType", "CSV"));
		urlParameters.add(new BasicNameValuePair("configurationService", HttpSerialization.tojson(new ConfigurationService())));
		urlParameters.add(new BasicNameValuePair("filterLinesContaining", filterLinesContaining));
		
		// An empty FireSchema is serialized and sent as the schema parameter alongside the filter
		// text.
		FireSchema schema = new FireSchema();
		String schemaStr = HttpSerialization.tojson(schema);
		urlParameters.add(new BasicNameValuePair("schema", schemaStr));

		return sendRequest(urlParameters);
		
	}

	public String hdfs_listEntries(String userName, String path, ConfigurationService configurationService) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "hdfs_listEntries"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair(Constants.PATH, path));
		// Unlike the builders above, the HDFS calls serialize the caller's ConfigurationService
		// instead of a new default one.
		String configurationServiceStr = HttpSerialization.tojson(configurationService);
		urlParameters.add(new BasicNameValuePair("configurationService", configurationServiceStr));

		return sendRequest(urlParameters);
	}

	public String hdfs_openFile(String userName, String path, ConfigurationService configurationService) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("f", "hdfs_openFile"));
		urlParameters.add(new BasicNameValuePair("userName", userName));
		urlParameters.add(new BasicNameValuePair(Constants.PATH, path));
		// Same parameter set as hdfs_listEntries; only the "f" value differs.
		String configurationServiceStr = HttpSerialization.tojson(configurationService);
		urlParameters.add(new BasicNameValuePair("configurationService", configurationServiceStr));

		return sendRequest(urlParameters);
	}

}

/*
 * Delivers each JSON message of a job by an HTTP form POST to a postback URL and returns the
 * trimmed response body as the reply. The constructor fills in a missing scheme and path once, so
 * sendMessage uses the stored URL as it is.
 */
package fire.workflowengine;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts each message of a job to the web server at the postback URL, as the form fields jobId and
 * message. A URL without a scheme gets http://, and one without a path /messageFromSparkJob.
 */
public class YARNRestWorkflowContext extends JsonWorkflowContext {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(YARNRestWorkflowContext.class);

    public String postbackurl;
    public String jobid;

    public YARNRestWorkflowContext(String postbackurl, String jobid) {
        if (!postbackurl.startsWith("http://") && !postbackurl.startsWith("https://")) {
            postbackurl = "http://" + postbackurl;
        }
        if (postbackurl.indexOf('/', postbackurl.indexOf("//") + 2) < 0) {
            postbackurl = postbackurl + "/messageFromSparkJob";
        }
        this.postbackurl = postbackurl;
        this.jobid = jobid;
    }

    @Override
    public String sendMessage(String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(postbackurl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Both values are URL encoded, so ampersands and equals signs in the JSON stay inside
            // the message field.
            String body = "jobId=" + URLEncoder.encode(jobid, "UTF-8") + "&message=" + URLEncoder.encode(json, "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (Exception ex) {
            logger.error("Could not post the message to " + postbackurl + " : " + ex.getMessage());
            // Unlike an empty reply, null tells JsonWorkflowContext to keep its previous
            // messageFromUI.
            return null;
        }
    }
}

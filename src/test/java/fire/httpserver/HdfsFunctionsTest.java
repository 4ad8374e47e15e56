/*
 * Checks the back end's file calls by posting form bodies to a server from Fire.start, once on the
 * local file system and once on a MiniHadoop HDFS. start brings up HDFS and the server, and builds
 * two serialized ConfigurationService settings: local with defaults, and cluster with runOnCluster
 * on and the cluster's configuration folder. post sends userName, the URL-encoded settings and
 * key/value pairs, where f picks the call. fileFunctions runs one sequence on whichever settings
 * it gets, so both file systems must give the same answers. server and user are static and visible
 * because HdfsKerberosTest posts through this class.
 */
package fire.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cluster.MiniHadoop;

/** The file browser's calls through MyHandler, on the local file system and on a MiniDFSCluster. */
public class HdfsFunctionsTest {

    @TempDir
    static File tmp;
    static MiniHadoop hadoop;
    static HttpServer server;
    /**
     * Sent as userName with each post; HdfsKerberosTest swaps it for another user.
     */
    static String user = System.getProperty("user.name");
    static String local;
    static String cluster;

    @BeforeAll
    static void start() throws Exception {
        hadoop = new MiniHadoop(new File(tmp, "hadoop"));
        hadoop.startHdfs(0);
        // Port 0 takes a free port. The 8080 passed second reappears in the message URL that
        // inferClusterConfig returns.
        server = Fire.start(0, 8080);
        // Default settings, so the calls work on the local file system.
        local = HttpSerialization.tojson(new ConfigurationService());
        ConfigurationService cs = new ConfigurationService();
        cs.app_runOnCluster = true;
        cs.hadoop_HADOOP_CONF_DIR = hadoop.confDir.getPath();
        cluster = HttpSerialization.tojson(cs);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        hadoop.stop();
    }

    /**
     * keyValues alternate key and value, so an odd count reads past the end. Keys are appended as
     * given, and only the values and the settings are URL-encoded.
     */
    static String post(String configurationService, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder("userName=" + user + "&configurationService=" + URLEncoder.encode(configurationService, "UTF-8"));
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return send(HttpRequest.newBuilder(uri()).POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    static URI uri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static String send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The same calls answer alike on both file systems; root is a folder of the one in cs. */
    static void fileFunctions(String cs, String root) throws Exception {
        // 6003 characters, more than the 5120 that a plain openFile returns, so the preview and
        // the full content differ.
        String big = "x".repeat(6000) + "end";
        assertEquals("Created successfully", post(cs, "f", "hdfs_createDir", "path", root));
        assertEquals("", post(cs, "f", "hdfs_uploadFile", "path", root + "/a.json", "contents", base64(big)));
        // A second upload to an existing path answers with an error instead of overwriting.
        assertTrue(post(cs, "f", "hdfs_uploadFile", "path", root + "/a.json", "contents", base64("again")).startsWith("error :"));
        // Without action=fullContent the read stops at 5120 characters, the first 5120 of the 6000
        // x's.
        assertEquals(5120, post(cs, "f", "hdfs_openFile", "path", root + "/a.json").length());
        assertTrue(big.equals(post(cs, "f", "hdfs_openFile", "path", root + "/a.json", "action", "fullContent")), "the whole file");
        // The MIME decoder also accepts base64 that is broken into lines.
        assertTrue(big.equals(new String(Base64.getMimeDecoder().decode(post(cs, "f", "hdfs_downloadFile", "path", root + "/a.json")))), "downloaded");
        // A missing file reads as an empty answer, not an error.
        assertEquals("", post(cs, "f", "hdfs_openFile", "path", root + "/missing"));
        // a character that the 5 KB reads cut in two
        String wide = "x" + "é".repeat(3000);
        // é is two bytes in UTF-8, so the file is 1 + 3000 × 2 = 6001 bytes. Byte 5120 is the
        // second byte of the é that starts at byte 5119, and the full read must still rebuild the
        // string exactly.
        post(cs, "f", "hdfs_uploadFile", "path", root + "/wide.txt", "contents", base64(wide));
        assertTrue(wide.equals(post(cs, "f", "hdfs_openFile", "path", root + "/wide.txt", "action", "fullContent")), "the whole wide file");

        String list = post(cs, "f", "hdfs_listEntries", "path", root);
        // length is the byte size: 6000 x's plus "end" is 6003.
        assertTrue(list.contains("\"name\":\"a.json\"") && list.contains("\"length\":6003") && list.contains("\"path\":\"" + root + "/a.json\""), list);
        // With a.json and wide.txt in the folder the type is JSON; once c.csv is added below it
        // becomes MIXED.
        assertEquals("\"JSON\"", post(cs, "f", "getDatasetTypeOfPath", "path", root));

        assertEquals("File Moved Successfully.", post(cs, "f", "hdfs_renameFile", "sourcePath", root + "/a.json", "destinationPath", root + "/b.json"));
        // a.json was moved away just above, so renaming it again answers Error.
        assertEquals("Error", post(cs, "f", "hdfs_renameFile", "sourcePath", root + "/a.json", "destinationPath", root + "/c.json"));
        post(cs, "f", "hdfs_uploadFile", "path", root + "/c.csv", "contents", base64("a,b"));
        assertEquals("\"MIXED\"", post(cs, "f", "getDatasetTypeOfPath", "path", root));
        assertEquals("Created successfully", post(cs, "f", "hdfs_createDir", "path", root + "/sub"));
        // Creating a folder that exists names its last path part in the answer.
        assertEquals("sub already exist", post(cs, "f", "hdfs_createDir", "path", root + "/sub"));
        assertEquals("File permissions changed successfully.", post(cs, "f", "hdfs_changeFilePermission", "sourcePath", root + "/sub", "newPermissions", "rwxr-x---"));
        assertTrue(post(cs, "f", "hdfs_listEntries", "path", root).contains("\"permissions\":\"rwxr-x---\""));
        assertEquals("nosuch does not exist", post(cs, "f", "hdfs_changeFilePermission", "sourcePath", root + "/nosuch", "newPermissions", "rwxr-x---"));
        // selectedFilesName is a bracketed, comma-separated list, and both named files move from
        // selectedFilesFolder into sub.
        assertEquals("File Moved Successfully.", post(cs, "f", "hdfs_renameMultipleFile", "selectedFilesName", "[b.json, c.csv]",
                "selectedFilesFolder", root, "destinationFolderPath", root + "/sub"));
        assertEquals("true", post(cs, "f", "hdfs_isFileAvailable", "path", root + "/sub/c.csv"));
        assertEquals("false", post(cs, "f", "hdfs_isFileAvailable", "path", root + "/c.csv"));
        // nosuch.csv doesn't exist, so the whole call answers Error.
        assertEquals("Error", post(cs, "f", "hdfs_renameMultipleFile", "selectedFilesName", "[nosuch.csv, wide.txt]",
                "selectedFilesFolder", root, "destinationFolderPath", root + "/sub"));

        // Deleting sub also removes the files moved into it, as the next check shows for b.json.
        assertEquals("", post(cs, "f", "hdfs_deleteFile", "path", root + "/sub"));
        assertEquals("false", post(cs, "f", "hdfs_isFileAvailable", "path", root + "/sub/b.json"));
    }

    @Test
    public void filesOnTheLocalFileSystem() throws Exception {
        String root = new File(tmp, "local").getPath();
        fileFunctions(local, root);
        // On the local file system a missing folder lists as an empty array, while on HDFS it
        // answers with an "Error : " string.
        assertEquals("[]", post(local, "f", "hdfs_listEntries", "path", root + "/missing"));
    }

    @Test
    public void filesOnHdfs() throws Exception {
        fileFunctions(cluster, "/data");
        FileSystem fs = hadoop.hdfs.getFileSystem();

        // The answer is the path of the new file the call made inside /data, and reading it back
        // gives the contents sent.
        String written = post(cluster, "f", "hdfs_writeToNewFileInDir", "hdfsDir", "/data", "contents", "some text");
        assertTrue(written.startsWith("/data/"), written);
        assertEquals("some text", post(cluster, "f", "hdfs_openFile", "path", written));

        // Creates the folder and sets its owner and group from the owner:group string.
        assertEquals("Owner change successfully", post(cluster, "f", "hdfs_createDirAndSetOwnership", "path", "/user/ann", "ownership", "ann:staff"));
        assertEquals("ann", fs.getFileStatus(new Path("/user/ann")).getOwner());
        assertEquals("staff", fs.getFileStatus(new Path("/user/ann")).getGroup());

        assertTrue(post(cluster, "f", "hdfs_listEntries", "path", "/missing").startsWith("Error : "));

        // a full address, with the name node's host and port
        post(cluster, "f", "hdfs_uploadFile", "path", "/people/p.json", "contents", base64("{\"name\":\"Ann\"}"));
        // The file was uploaded through the bare path above, so the scheme, host and port form
        // must reach the same folder.
        String people = "hdfs://127.0.0.1:" + hadoop.hdfs.getNameNodePort() + "/people";
        assertEquals("\"JSON\"", post(cluster, "f", "getDatasetTypeOfPath", "path", people));
    }

    @Test
    public void multipartUploadWritesEachPartAtThePath() throws Exception {
        // A single part named file. The boundary XyZ matches the Content-Type header, and the
        // user, the settings and the target path travel in headers instead of the body.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded text\r\n--XyZ--\r\n";
        String result = send(HttpRequest.newBuilder(uri()).header("Content-Type", "multipart/form-data; boundary=XyZ")
                .header("userName", user).header("configurationService", cluster).header("path", "/up.txt")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
        assertEquals("File generated successfully", result);
        assertEquals("uploaded text", post(cluster, "f", "hdfs_openFile", "path", "/up.txt"));
    }

    @Test
    public void getAndClusterSettings() throws Exception {
        // A GET is answered with its headers followed by the request URI. The JDK server stores
        // header names with only the first letter upper case, hence X-probe.
        String get = send(HttpRequest.newBuilder(URI.create(uri() + "files?x=1")).header("X-Probe", "yes").GET());
        assertTrue(get.contains("X-probe = [yes]") && get.endsWith("/files?x=1"), get);

        ConfigurationService cs = new ConfigurationService();
        cs.hadoop_HADOOP_CONF_DIR = hadoop.confDir.getPath();
        // inferClusterConfig reads the configuration folder and returns the settings filled in:
        // runOnCluster on, the name node's URI, and a message URL on the 8080 given to Fire.start.
        cs = HttpSerialization.fromjson_configurationservice(post(HttpSerialization.tojson(cs), "f", "inferClusterConfig"));
        assertTrue(cs.app_runOnCluster);
        assertEquals("hdfs://127.0.0.1:" + hadoop.hdfs.getNameNodePort(), cs.hdfs_namenodeURI);
        assertTrue(cs.app_postMessageURL.endsWith(":8080/messageFromSparkJob"), cs.app_postMessageURL);
    }
}

/*
 * Tests the SFTP node against an Apache MINA SSHD server that the test starts on 127.0.0.1. Each
 * server session has the temp folder's remote directory as its root. The test builds a local tree
 * to upload, a user RSA key the server accepts, and a known_hosts file under a temporary user.home
 * that holds the server's host key. It then runs two SFTP nodes from a JSON round trip of the
 * workflow and checks what landed in each remote folder. After the server is stopped, the same
 * kind of run must fail with a JSch error.
 */
package fire.nodes.sftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.httpserver.SynchronousWorkflowContext;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.spark.CreateSparkContext;
import fire.workflowengine.DatasetType;
import fire.workflowengine.Workflow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NodeSftpTest {

    @Test
    public void uploadsTheTreeWithKeyAndPassword(@TempDir Path dir) throws Exception {
        // Both remote target folders exist before the run; the two nodes upload into /in and /out
        // of the server's virtual root.
        Files.createDirectories(dir.resolve("remote/in"));
        Files.createDirectories(dir.resolve("remote/out"));
        Path local = Files.createDirectories(dir.resolve("upload/sub"));
        Files.write(local.resolve("b.txt"), "b".getBytes());
        Files.write(dir.resolve("upload/a.txt"), "a".getBytes());
        // A dot file sits in the upload tree so the checks below can show it is not copied to
        // either remote folder.
        Files.write(dir.resolve("upload/.hidden"), "h".getBytes());

        // A fresh RSA key is written as the private key file handed to each node; its public blob,
        // in "ssh-rsa base64" form, is what the public key authenticator compares against.
        KeyPair userKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        userKey.writePrivateKey(dir.resolve("id_rsa").toString());
        String userPublicKey = "ssh-rsa " + Base64.getEncoder().encodeToString(userKey.getPublicKeyBlob());

        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port; server.getPort() gives the real one once
        // started, for known_hosts and for the nodes.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        // User "fire" gets in either with the generated key or with the password handed to the
        // nodes, so either login the node tries is accepted.
        server.setPublickeyAuthenticator((user, key, session) -> "fire".equals(user) && userPublicKey.equals(PublicKeyEntry.toString(key)));
        server.setPasswordAuthenticator((user, password, session) -> "fire".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Every session is rooted at dir/remote, so the remote path "/in" is dir/remote/in on
        // disk.
        server.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("remote")));
        server.start();
        // The real user.home is kept here and set back in the finally block, so later code in the
        // same JVM sees it again.
        String home = System.getProperty("user.home");
        NodeDatasetStructured cars = new NodeDatasetStructured(1, "cars", "data/cars.csv", DatasetType.CSV, ",",
                "id label f1 f2", "int int double double", "numeric numeric numeric numeric");
        try {
            // loadKeys(null) gives the generated host key, whose public part goes into known_hosts
            // in the "[host]:port" form used for a non-default port.
            PublicKey hostKey = server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
            Files.createDirectories(dir.resolve(".ssh"));
            Files.write(dir.resolve(".ssh/known_hosts"),
                    ("[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(hostKey) + "\n").getBytes());
            // From here user.home points at dir, so a lookup of ~/.ssh/known_hosts finds the file
            // just written.
            System.setProperty("user.home", dir.toString());

            Workflow wf = new Workflow();
            String[] remoteDirs = {"/in", "/out"};
            // Nodes 2 and 3 both follow the dataset (id 1) and upload the same local folder, one
            // to /in and one to /out.
            for (int i = 0; i < remoteDirs.length; i++) {
                wf.addLink(cars, new NodeSftp(2 + i, "sftp", "127.0.0.1", server.getPort(), "fire", "secret",
                        dir.resolve("upload").toString(), remoteDirs[i], dir.resolve("id_rsa").toString()));
            }
            // The run uses the copy read back from JSON, so every field the upload needs must
            // survive tojson and fromjson.
            Workflow fromJson = Workflow.fromjson(wf.tojson());

            SynchronousWorkflowContext ctx = new SynchronousWorkflowContext();
            JobContext jobContext = new JobContextImpl(CreateSparkContext.createSession(new String[0]), ctx);
            fromJson.execute(jobContext);
        } finally {
            System.setProperty("user.home", home);
            // stop(true) stops the server at once; after this its port no longer accepts
            // connections.
            server.stop(true);
        }
        for (String remoteDir : new String[] {"in", "out"}) {
            // Each remote folder should hold a folder named after the local "upload" folder, with
            // the sub folder kept, e.g. remote/in/upload/sub/b.txt.
            Path upload = dir.resolve("remote").resolve(remoteDir).resolve("upload");
            assertEquals("a", new String(Files.readAllBytes(upload.resolve("a.txt"))));
            assertEquals("b", new String(Files.readAllBytes(upload.resolve("sub/b.txt"))));
            assertFalse(Files.exists(upload.resolve(".hidden")));
        }

        // a server that is not there ends the run in the connection's error
        Workflow refused = new Workflow();
        // The port is the stopped server's, so the connection is refused; id 2 is reused because
        // this is a new workflow.
        refused.addLink(cars, new NodeSftp(2, "sftp", "127.0.0.1", server.getPort(), "fire", "secret",
                dir.resolve("upload").toString(), "/in", dir.resolve("id_rsa").toString()));
        assertThrows(JSchException.class, () -> refused.execute(new JobContextImpl(CreateSparkContext.createSession(new String[0]), new SynchronousWorkflowContext())));
    }
}

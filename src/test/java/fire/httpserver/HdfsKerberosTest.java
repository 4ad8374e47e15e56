/*
 * Runs the file calls with Kerberos turned on in the settings, using the KDC, keytab and HDFS that
 * MiniHadoop starts. Requests go through HdfsFunctionsTest.post, so start puts a server of its own
 * into that class's static field. The secure case swaps HdfsFunctionsTest.user for ann and
 * restores it in finally. stop clears the krb5 system properties and resets UserGroupInformation,
 * so later tests in the JVM don't keep this login.
 */
package fire.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cluster.MiniHadoop;

/**
 * The Kerberos branch of the file functions: a keytab login at a MiniKdc, acting for the editor's
 * user, on the local file system and on a secure MiniDFSCluster.
 */
public class HdfsKerberosTest {

    @TempDir
    static File tmp;
    static MiniHadoop hadoop;

    @BeforeAll
    static void start() throws Exception {
        hadoop = new MiniHadoop(new File(tmp, "hadoop"));
        hadoop.startKdc();
        hadoop.startHdfs(0);
        // a folder that the editor's user may write to
        hadoop.hdfs.getFileSystem().mkdirs(new Path("/shared"));
        // 777 lets ann, who doesn't own /shared, write into it.
        hadoop.hdfs.getFileSystem().setPermission(new Path("/shared"), new FsPermission("777"));
        // HdfsFunctionsTest.post sends to this server
        HdfsFunctionsTest.server = Fire.start(0, 8080);
    }

    @AfterAll
    static void stop() {
        HdfsFunctionsTest.server.stop(0);
        hadoop.stop();
        UserGroupInformation.reset();
        System.clearProperty("java.security.krb5.kdc");
        System.clearProperty("java.security.krb5.realm");
    }

    /**
     * The two settings differ only in runOnCluster. The login is fire@realm from MiniHadoop's
     * keytab, and the KDC host and realm come from its KDC.
     */
    static String settings(boolean runOnCluster) {
        ConfigurationService cs = new ConfigurationService();
        cs.app_runOnCluster = runOnCluster;
        cs.hadoop_HADOOP_CONF_DIR = hadoop.confDir.getPath();
        cs.kerberos_enabled = true;
        cs.kerberos_KERBEROS_KDC = hadoop.kdc.getHost();
        cs.kerberos_KERBEROS_REALM = hadoop.kdc.getRealm();
        cs.kerberos_principal = "fire@" + hadoop.kdc.getRealm();
        cs.kerberos_keytab = hadoop.keytab.getPath();
        return HttpSerialization.tojson(cs);
    }

    @Test
    public void filesOnTheLocalFileSystem() throws Exception {
        String cs = settings(false);
        String dir = new File(tmp, "local").getPath();
        // With Kerberos on, the create answer names the new folder ("local created successfully"),
        // unlike the plain "Created successfully".
        assertEquals("local created successfully", HdfsFunctionsTest.post(cs, "f", "hdfs_createDir", "path", dir));
        assertEquals("", HdfsFunctionsTest.post(cs, "f", "hdfs_uploadFile", "path", dir + "/a.txt", "contents", HdfsFunctionsTest.base64("hello")));
        assertEquals("hello", HdfsFunctionsTest.post(cs, "f", "hdfs_openFile", "path", dir + "/a.txt"));
        assertEquals("File permissions changed successfully.",
                HdfsFunctionsTest.post(cs, "f", "hdfs_changeFilePermission", "sourcePath", dir, "newPermissions", "rwx------"));
        assertEquals("nosuch does not exist",
                HdfsFunctionsTest.post(cs, "f", "hdfs_changeFilePermission", "sourcePath", dir + "/nosuch", "newPermissions", "rwx------"));
        // The permission is checked on disk as well as in the answer.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir).toPath())));
    }

    @Test
    public void filesOnSecureHdfsAsTheEditorsUser() throws Exception {
        String cs = settings(true);
        String saved = HdfsFunctionsTest.user;
        // Every post now sends userName=ann. The field is shared with HdfsFunctionsTest, so
        // finally puts the old value back.
        HdfsFunctionsTest.user = "ann";
        try {
            assertEquals("", HdfsFunctionsTest.post(cs, "f", "hdfs_uploadFile", "path", "/shared/a.txt", "contents", HdfsFunctionsTest.base64("hello")));
            assertEquals("hello", HdfsFunctionsTest.post(cs, "f", "hdfs_openFile", "path", "/shared/a.txt", "action", "fullContent"));
            String list = HdfsFunctionsTest.post(cs, "f", "hdfs_listEntries", "path", "/shared");
            // The file's owner is ann, not the keytab's principal, so the upload acted for the
            // user named in the request.
            assertTrue(list.contains("\"name\":\"a.txt\"") && list.contains("\"owner\":\"ann\""), list);
            assertEquals("d created successfully", HdfsFunctionsTest.post(cs, "f", "hdfs_createDir", "path", "/shared/d"));
            assertEquals("File permissions changed successfully.",
                    HdfsFunctionsTest.post(cs, "f", "hdfs_changeFilePermission", "sourcePath", "/shared/d", "newPermissions", "rwxr-x---"));
            // Read straight from HDFS to confirm the change reached the cluster.
            assertEquals("rwxr-x---", hadoop.hdfs.getFileSystem().getFileStatus(new Path("/shared/d")).getPermission().toString());
        } finally {
            HdfsFunctionsTest.user = saved;
        }
    }
}

package cluster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.minikdc.MiniKdc;

/**
 * Stand-in for the Hadoop cluster and KDC that the HDFS file functions reach: the real HDFS
 * (MiniDFSCluster) and, on request, a Kerberos KDC (MiniKdc), both in this JVM on 127.0.0.1.
 * It writes the conf dir that the settings' hadoop_HADOOP_CONF_DIR points at (core-site.xml,
 * hdfs-site.xml) and, with a KDC, the keytab fire.keytab of the principals fire,
 * hdfs/localhost and HTTP/localhost, and makes HDFS secure.
 * Usage: MiniHadoop <dir> [namenode port] [kerberos]; the conf dir is <dir>/conf.
 */
public class MiniHadoop {

    public MiniKdc kdc;
    public MiniDFSCluster hdfs;
    public final File dir;
    public final File confDir;
    public final File keytab;

    public MiniHadoop(File dir) {
        this.dir = dir.getAbsoluteFile();
        this.confDir = new File(this.dir, "conf");
        this.keytab = new File(this.dir, "fire.keytab");
        confDir.mkdirs();
    }

    /**
     * A KDC on 127.0.0.1, UDP port 88: the settings name the KDC by host alone
     * (kerberos_KERBEROS_KDC becomes java.security.krb5.kdc, which takes no port), so Java
     * reaches it at the Kerberos port. Binding port 88 needs root.
     */
    public MiniKdc startKdc() throws Exception {
        java.util.Properties conf = MiniKdc.createConf();
        conf.setProperty(MiniKdc.KDC_BIND_ADDRESS, "127.0.0.1");
        conf.setProperty(MiniKdc.KDC_PORT, "88");
        conf.setProperty(MiniKdc.TRANSPORT, "UDP");
        kdc = new MiniKdc(conf, dir);
        kdc.start();
        kdc.createPrincipal(keytab, "fire", "hdfs/localhost", "HTTP/localhost");
        // principals map to their first part (fire, hdfs) whatever the default realm
        Configuration core = new Configuration(false);
        core.set("hadoop.security.auth_to_local", "RULE:[1:$1] RULE:[2:$1] DEFAULT");
        write(core, "core-site.xml");
        return kdc;
    }

    /** HDFS with one datanode; secure when the KDC runs. Its superuser is this process's user (hdfs with Kerberos). */
    public MiniDFSCluster startHdfs(int port) throws Exception {
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(dir, "dfs").getPath());
        // the keytab's principal may act for the editor's users
        conf.set("hadoop.proxyuser.fire.hosts", "*");
        conf.set("hadoop.proxyuser.fire.groups", "*");
        Configuration core = new Configuration(false);
        Configuration site = new Configuration(false);
        if (kdc != null) {
            String realm = kdc.getRealm();
            for (Configuration c : new Configuration[] {conf, core}) {
                c.set("hadoop.security.authentication", "kerberos");
                c.set("hadoop.security.auth_to_local", "RULE:[1:$1] RULE:[2:$1] DEFAULT");
            }
            for (Configuration c : new Configuration[] {conf, site}) {
                c.set("dfs.namenode.kerberos.principal", "hdfs/localhost@" + realm);
            }
            conf.set("dfs.namenode.keytab.file", keytab.getPath());
            conf.set("dfs.datanode.kerberos.principal", "hdfs/localhost@" + realm);
            conf.set("dfs.datanode.keytab.file", keytab.getPath());
            conf.set("dfs.web.authentication.kerberos.principal", "HTTP/localhost@" + realm);
            conf.set("dfs.web.authentication.kerberos.keytab", keytab.getPath());
            conf.setBoolean("dfs.block.access.token.enable", true);
            conf.setBoolean("ignore.secure.ports.for.testing", true);
        }
        hdfs = new MiniDFSCluster.Builder(conf).nameNodePort(port).numDataNodes(1).build();
        hdfs.waitActive();
        core.set("fs.defaultFS", "hdfs://127.0.0.1:" + hdfs.getNameNodePort());
        write(core, "core-site.xml");
        write(site, "hdfs-site.xml");
        return hdfs;
    }

    private void write(Configuration conf, String name) throws Exception {
        try (OutputStream out = new FileOutputStream(new File(confDir, name))) {
            conf.writeXml(out);
        }
    }

    public void stop() {
        if (hdfs != null) {
            hdfs.shutdown();
        }
        if (kdc != null) {
            kdc.stop();
        }
    }

    public static void main(String[] args) throws Exception {
        MiniHadoop hadoop = new MiniHadoop(new File(args.length > 0 ? args[0] : "/tmp/fire-hadoop"));
        try {
            if (args.length > 2 && args[2].equals("kerberos")) {
                hadoop.startKdc();
                System.out.println("KDC " + hadoop.kdc.getHost() + " realm " + hadoop.kdc.getRealm() + " keytab " + hadoop.keytab);
            }
            hadoop.startHdfs(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        } catch (Exception e) {
            hadoop.stop();
            throw e;
        }
        System.out.println("HDFS " + hadoop.hdfs.getURI() + " conf dir " + hadoop.confDir);
        Runtime.getRuntime().addShutdownHook(new Thread(hadoop::stop));
        Thread.currentThread().join();
    }
}

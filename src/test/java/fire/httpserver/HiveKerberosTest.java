/*
 * Runs the Hive calls and a Hive-fed workflow with Kerberos on in the settings, against a MiniKdc
 * and a Kerberos-secured HiveThriftServer2, both in this JVM. start makes the KDC and one keytab
 * for ann and hive/localhost, and loads UserGroupInformation's configuration from
 * data/kerberos/core-site.xml. It starts the thrift server on a new session in a thread of its
 * own, then serializes settings naming ann's keytab and the server's principal. stop undoes the
 * JVM-wide state: the krb5 system properties and UserGroupInformation's login and configuration.
 */
package fire.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.spark.CreateSparkContext;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hive.service.cli.thrift.ThriftCLIService;
import org.apache.spark.deploy.SparkHadoopUtil;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Kerberos branch of the Hive calls: a KDC, and Spark's thrift server taking Kerberos logins,
 * both in this JVM. The settings' KDC can't name a port, so their realm is another one, and the
 * KDC of the principals' realm comes from the KDC's krb5.conf.
 */
public class HiveKerberosTest {

    @TempDir
    static File dir;
    static MiniKdc kdc;
    static HiveThriftServer2 hive;
    static HttpServer server;
    static String cs;

    @BeforeAll
    static void start() throws Exception {
        Properties kdcConf = MiniKdc.createConf();
        kdcConf.setProperty(MiniKdc.KDC_BIND_ADDRESS, "127.0.0.1");
        kdc = new MiniKdc(kdcConf, dir);
        kdc.start();
        File keytab = new File(dir, "fire.keytab");
        // One keytab holds both the client principal ann and the server principal hive/localhost,
        // so both sides log in from the same file.
        kdc.createPrincipal(keytab, "ann", "hive/localhost");
        String realm = kdc.getRealm();
        String conf = new File("data/kerberos").getAbsolutePath();
        // Appends a domain_realm section to the KDC's krb5.conf that maps host localhost to the
        // KDC's realm, so the hive/localhost service resolves to that realm.
        Files.writeString(kdc.getKrb5conf().toPath(), "\n[domain_realm]\n localhost = " + realm + "\n", StandardOpenOption.APPEND);
        // newSession gives a SQLContext with its own SQL settings, so the setConf calls below
        // don't change the shared session.
        SQLContext sql = CreateSparkContext.createSession(new String[0]).newSession().sqlContext();
        // Spark's Hadoop helper sets a plain login when it is first made: let that come first
        SparkHadoopUtil.get();
        Configuration hadoop = new Configuration();
        hadoop.addResource(new org.apache.hadoop.fs.Path(conf + "/core-site.xml"));
        // This configuration is JVM-wide, which is why stop resets it.
        UserGroupInformation.setConfiguration(hadoop);
        sql.setConf("hive.server2.thrift.bind.host", "127.0.0.1");
        sql.setConf("hive.server2.thrift.port", "0");
        sql.setConf("hadoop.security.authentication", "kerberos");
        sql.setConf("hive.server2.authentication", "KERBEROS");
        sql.setConf("hive.server2.authentication.kerberos.principal", "hive/localhost@" + realm);
        sql.setConf("hive.server2.authentication.kerberos.keytab", keytab.getPath());
        // Proxy rules for ann, allowing any host and group.
        sql.setConf("hadoop.proxyuser.ann.hosts", "*");
        sql.setConf("hadoop.proxyuser.ann.groups", "*");
        // in a thread of its own: Hive's execution client reuses the settings of a thread that
        // started a thrift server before
        ExecutorService starter = Executors.newSingleThreadExecutor();
        // get waits for the start to finish and rethrows any exception it raised.
        hive = starter.submit(() -> HiveThriftServer2.startWithContext(sql)).get();
        starter.shutdown();
        int port = hive.getServices().stream().filter(s -> s instanceof ThriftCLIService)
                .mapToInt(s -> ((ThriftCLIService) s).getPortNumber()).findFirst().getAsInt();
        server = Fire.start(0, 0);

        ConfigurationService settings = new ConfigurationService();
        settings.spark_sql_context = "SQLContext";
        settings.app_runOnCluster = true;
        settings.hadoop_HADOOP_CONF_DIR = conf;
        settings.hive_JDBC_DB_URL = "jdbc:hive2://127.0.0.1:" + port;
        settings.kerberos_enabled = true;
        settings.kerberos_principal = "ann@" + realm;
        settings.kerberos_keytab = keytab.getPath();
        // OTHER.INVALID is not the realm of ann or hive/localhost; both principals still name the
        // KDC's own realm.
        settings.kerberos_KERBEROS_REALM = "OTHER.INVALID";
        settings.kerberos_KERBEROS_KDC = "127.0.0.1";
        // The principal the client asks for, the same one the thrift server was given above.
        settings.kerberos_hiveServer2Principal = "hive/localhost@" + realm;
        cs = HttpSerialization.tojson(settings);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        hive.stop();
        kdc.stop();
        System.clearProperty("java.security.krb5.kdc");
        System.clearProperty("java.security.krb5.realm");
        UserGroupInformation.reset();
        // A fresh Configuration replaces the core-site one so later tests get Hadoop's defaults.
        UserGroupInformation.setConfiguration(new Configuration());
    }

    static String post(String... keyValues) throws Exception {
        // Posts with this class's server and settings through HiveFunctionsTest's helper, so
        // userName is ann.
        return HiveFunctionsTest.post(server, cs, keyValues);
    }

    @Test
    public void browsesAndFeedsTheHiveNodeWithAKerberosLogin() throws Exception {
        // fire7k keeps these tables apart from HiveFunctionsTest's fire7.
        String[] ddl = {"DROP DATABASE IF EXISTS fire7k CASCADE", "CREATE DATABASE fire7k",
                "CREATE TABLE fire7k.people (name STRING, age INT, city STRING) USING parquet LOCATION '" + dir + "/people'",
                "INSERT INTO fire7k.people VALUES ('Ann', 34, 'Oslo'), ('Bob', 17, NULL)"};
        for (String statement : ddl) {
            assertEquals("SUCCESSFULLY EXECUTED : " + statement, post("f", "hive_executeDDL", "ddl", statement));
        }
        // The database list is an array of objects, each holding a name.
        assertTrue(post("f", "hive_listAllDatabases").contains("{\"name\":\"fire7k\"}"));
        assertTrue(post("f", "hive_listAllTables", "db", "fire7k").contains("{\"db\":\"fire7k\",\"table\":\"people\"}"));
        assertEquals("[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"},{\"name\":\"city\",\"type\":\"string\"}]",
                post("f", "hive_getTableFields", "db", "fire7k", "table", "people"));
        String schema = post("f", "hive_getTableSchema", "db", "fire7k", "table", "people");
        assertTrue(schema.startsWith("{\"colNames\":[\"name\",\"age\",\"city\"],\"colTypes\":[\"STRING\",\"INTEGER\",\"STRING\"]"), schema);
        String rows = post("f", "hive_getTableRows", "db", "fire7k", "table", "people");
        assertTrue(rows.contains("[\"Bob\",\"17\",null]") && rows.contains("[\"Ann\",\"34\",\"Oslo\"]"), rows);

        // The database is renamed in the saved workflow. Node 2 is the age filter, so Bob at 17
        // must be missing from the result.
        String workflow = HiveFunctionsTest.workflow("people").replace("fire7", "fire7k");
        String result = post("f", "executeWorkflowLocallySynchronous", "workflowJson", workflow, "nodeId", "2").replace("\\", "");
        assertTrue(result.contains("{\"name\":\"Ann\",\"age\":34,\"city\":\"Oslo\"}") && !result.contains("Bob"), result);
    }
}

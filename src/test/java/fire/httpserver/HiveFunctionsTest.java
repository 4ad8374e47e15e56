/*
 * Posts the editor's Hive, sample-data, schema and workflow calls to a server from Fire.start.
 * Spark's HiveThriftServer2 runs on the shared session, and an in-memory H2 database serves the
 * JDBC case. start creates the fire7 database, its tables and a view through hive_executeDDL
 * itself, so later tests read data the back end wrote. offCluster and onCluster differ only in
 * runOnCluster, and every request posts userName=ann. stop shuts down the server, the thrift
 * server and the H2 connection.
 */
package fire.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.spark.CreateSparkContext;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;

import org.apache.hive.service.cli.thrift.ThriftCLIService;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's Hive, sample data and schema calls, posted to the back end, with Spark's thrift
 * server on the shared session standing in for HiveServer2.
 */
public class HiveFunctionsTest {

    @TempDir
    static Path dir;
    static HttpServer server;
    static HiveThriftServer2 hive;
    static Connection h2;
    static String onCluster;
    static String offCluster;

    @BeforeAll
    static void start() throws Exception {
        SparkSession session = CreateSparkContext.createSession(new String[0]);
        // Bound to loopback on port 0; the port actually taken is read below from the
        // ThriftCLIService among the server's services.
        session.sqlContext().setConf("hive.server2.thrift.bind.host", "127.0.0.1");
        session.sqlContext().setConf("hive.server2.thrift.port", "0");
        hive = HiveThriftServer2.startWithContext(session.sqlContext());
        // getAsInt throws if no ThriftCLIService is among the services.
        int port = hive.getServices().stream().filter(s -> s instanceof ThriftCLIService)
                .mapToInt(s -> ((ThriftCLIService) s).getPortNumber()).findFirst().getAsInt();
        server = Fire.start(0, 0);

        ConfigurationService cs = new ConfigurationService();
        // Serializing before and after setting runOnCluster gives two settings strings that differ
        // only in that flag.
        cs.spark_sql_context = "SQLContext";
        cs.hive_JDBC_DB_URL = "jdbc:hive2://127.0.0.1:" + port;
        offCluster = HttpSerialization.tojson(cs);
        cs.app_runOnCluster = true;
        onCluster = HttpSerialization.tojson(cs);

        // DROP first, so a database left by an earlier run doesn't make CREATE fail. Bob's city is
        // NULL. The json and avro tables are copies made with CREATE ... AS SELECT. The view
        // returns current_user(), which shows who a connection logged in as.
        String[] ddl = {"DROP DATABASE IF EXISTS fire7 CASCADE", "CREATE DATABASE fire7",
                "CREATE TABLE fire7.people (name STRING, age INT, city STRING) USING parquet LOCATION '" + dir + "/parquet'",
                "INSERT INTO fire7.people VALUES ('Ann', 34, 'Oslo'), ('Bob', 17, NULL), ('Cy', 52, 'Rome')",
                "CREATE TABLE fire7.people_json USING json LOCATION '" + dir + "/json' AS SELECT * FROM fire7.people",
                "CREATE TABLE fire7.people_avro USING avro LOCATION '" + dir + "/avro' AS SELECT * FROM fire7.people",
                "CREATE VIEW fire7.who AS SELECT current_user() AS user"};
        for (String statement : ddl) {
            // Sent with onCluster, since off the cluster DDL is refused.
            assertEquals("SUCCESSFULLY EXECUTED : " + statement, post(onCluster, "f", "hive_executeDDL", "ddl", statement));
        }

        // DB_CLOSE_DELAY=-1 keeps the in-memory database until the JVM ends, so the back end's own
        // JDBC connection sees the CARS table made here.
        h2 = DriverManager.getConnection("jdbc:h2:mem:fire7;DB_CLOSE_DELAY=-1", "sa", "");
        // Row 2 has a NULL name.
        h2.createStatement().execute("CREATE TABLE CARS (ID INT, NAME VARCHAR(20)); INSERT INTO CARS VALUES (1, 'Volvo'), (2, NULL)");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(0);
        hive.stop();
        h2.close();
    }

    static String post(String configurationService, String... keyValues) throws Exception {
        return post(server, configurationService, keyValues);
    }

    static String post(HttpServer server, String configurationService, String... keyValues) throws Exception {
        // Builds the same form body as HdfsFunctionsTest.post, but with ann as the user and a
        // two-minute timeout for Spark work. The server is a parameter so HiveKerberosTest can
        // post to its own.
        StringBuilder body = new StringBuilder("userName=ann&configurationService=" + URLEncoder.encode(configurationService, "UTF-8"));
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"))
                .timeout(Duration.ofMinutes(2)).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** NodeHIVE on fire7.<table>, then NodeRowFilter "age >= 18" */
    static String workflow(String table) throws Exception {
        // Renaming works only where the table value in the saved file is followed directly by its
        // widget key.
        return Files.readString(Path.of("workflows-ui/hive-people.json")).replace("\"people\", \"widget", "\"" + table + "\", \"widget");
    }

    @Test
    public void browsesTheDatabasesAndTheTableMadeThroughDDL() throws Exception {
        String databases = post(onCluster, "f", "hive_listAllDatabases");
        assertTrue(databases.contains("\"fire7\"") && databases.contains("\"default\""), databases);
        // Spark's thrift server answers SHOW TABLES with three columns (namespace, tableName,
        // isTemporary), and the code takes each column as a table
        String tables = post(onCluster, "f", "hive_listAllTables", "db", "fire7");
        assertTrue(tables.contains("\"people_json\"") && tables.contains("\"people_avro\""), tables);
        String fields = "[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"},{\"name\":\"city\",\"type\":\"string\"}]";
        assertEquals(fields, post(onCluster, "f", "hive_getTableFields", "db", "fire7", "table", "people"));
        // a URL that ends with a slash takes the database after it
        assertEquals(fields, post(onCluster.replaceFirst("(jdbc:hive2://[^\"]*)", "$1/"), "f", "hive_getTableFields", "db", "fire7", "table", "people"));
        // colTypes show INTEGER for Hive's int, while hive_getTableFields returned Hive's own
        // lower-case type names.
        String schema = post(onCluster, "f", "hive_getTableSchema", "db", "fire7", "table", "people");
        assertTrue(schema.startsWith("{\"colNames\":[\"name\",\"age\",\"city\"],\"colTypes\":[\"STRING\",\"INTEGER\",\"STRING\"]"), schema);
        String rows = post(onCluster, "f", "hive_getTableRows", "db", "fire7", "table", "people");
        // Rows are arrays of strings with SQL NULL as JSON null, so Bob's age is "17" and his city
        // is null.
        assertTrue(rows.contains("[\"Bob\",\"17\",null]") && rows.contains("[\"Ann\",\"34\",\"Oslo\"]"), rows);
    }

    @Test
    public void aTableThatDoesNotExistGetsTheCodesAnswer() throws Exception {
        // A missing table gets a different answer from each call: an empty schema, an "Error : "
        // string for rows, and an error prefix for DDL.
        assertTrue(post(onCluster, "f", "hive_getTableSchema", "db", "fire7", "table", "nosuch").startsWith("{\"colNames\":[]"));
        assertTrue(post(onCluster, "f", "hive_getTableRows", "db", "fire7", "table", "nosuch").startsWith("Error : "));
        assertTrue(post(onCluster, "f", "hive_executeDDL", "ddl", "DROP TABLE fire7.nosuch").startsWith("ERROR EXECUTING : DROP TABLE fire7.nosuch"));
    }

    @Test
    public void offTheClusterTablesAreSamplesAndDDLIsRefused() throws Exception {
        // Off the cluster the table list is a fixed pair of sample tables under the asked
        // database, not read from Hive.
        assertEquals("[{\"db\":\"fire7\",\"table\":\"sample_07\"},{\"db\":\"fire7\",\"table\":\"sample_08\"}]",
                post(offCluster, "f", "hive_listAllTables", "db", "fire7"));
        assertEquals("Fire is not connected to a Hadoop Cluster. So cannot run HIVE commands",
                post(offCluster, "f", "hive_executeDDL", "ddl", "DROP DATABASE fire7"));
    }

    @Test
    public void sampleDataAndSchemaOfEachDatasetType() throws Exception {
        // Each row holds a dataset type, a path in that type's form, and the first column
        // expected. The JDBC path is driver|url|user|empty|schema|table, as used for the H2
        // connection above, and HIVE is hive:db:table.
        String[][] typePathFirstColumn = {
                {"CSV", "data/cars.csv", "_c0"},
                {"JSON", dir + "/json", "age"},
                {"PARQUET", dir + "/parquet", "name"},
                {"AVRO", dir + "/avro", "name"},
                {"JDBC", "org.h2.Driver|jdbc:h2:mem:fire7;DB_CLOSE_DELAY=-1|sa||PUBLIC|CARS", "ID"},
                {"HIVE", "hive:fire7:people", "name"}};
        for (String[] t : typePathFirstColumn) {
            // The sample call gets the type in lower case, while the schema call below gets it as
            // written.
            String sample = post(offCluster, "f", "getSampleDataForPath", "path", t[1], "datasetType", t[0].toLowerCase());
            assertTrue(sample.startsWith("{\"headers\":[\"" + t[2] + "\""), t[0] + ": " + sample);
            // Each sample must hold a value known to be in its source: Oslo from people, Volvo
            // from CARS, or 120 from data/cars.csv.
            assertTrue(sample.contains("\"Oslo\"") || sample.contains("\"Volvo\"") || sample.contains("\"120\""), t[0] + ": " + sample);
            String schema = post(offCluster, "f", "schemaForPathJSON", "path", t[1], "datasetType", t[0], "schema", "");
            // The CSV sample's header _c0 appears as C0 in the schema, so only that name is
            // rewritten before comparing.
            assertTrue(schema.startsWith("{\"colNames\":[\"" + t[2].replace("_c0", "C0") + "\""), t[0] + ": " + schema);
        }
    }

    @Test
    public void outputSchemaOfTheNodesThatReadDirectly() throws Exception {
        // Node 1 is the Hive node, so its output schema is the people table's.
        String schema = post(onCluster, "f", "getOutputSchemaOfNode", "workflowJson", workflow("people"), "nodeId", "1");
        assertTrue(schema.startsWith("{\"colNames\":[\"name\",\"age\",\"city\"],\"colTypes\":[\"STRING\",\"INTEGER\",\"STRING\"]"), schema);
        // A one-node workflow reading data/cars.csv with no header, so its columns come out as C0
        // to C3 with types inferred from the data.
        String csv = "{\"name\": \"csv\", \"nodes\": [{\"id\": 1, \"name\": \"cars\", \"nodeClass\": \"fire.nodes.dataset.NodeDatasetCSV\", \"fields\": ["
                + "{\"name\": \"path\", \"value\": \"data/cars.csv\", \"widget\": \"textfield\"}]}], \"edges\": [], \"dataSetDetails\": []}";
        schema = post(offCluster, "f", "getOutputSchemaOfNode", "workflowJson", csv, "nodeId", "1");
        assertTrue(schema.startsWith("{\"colNames\":[\"C0\",\"C1\",\"C2\",\"C3\"],\"colTypes\":[\"INTEGER\",\"INTEGER\",\"DOUBLE\",\"INTEGER\"]"), schema);
    }

    @Test
    public void hiveNodeFeedsTheFilterThroughThePrefetchOrTheSession() throws Exception {
        // Both settings must yield the same filtered rows.
        for (String cs : new String[] {onCluster, offCluster}) {
            String result = post(cs, "f", "executeWorkflowLocallySynchronous", "workflowJson", workflow("people"), "nodeId", "2");
            // The rows come back as escaped JSON inside the answer, so removing backslashes lets
            // plain substring checks match.
            String rows = result.replace("\\", "");
            assertTrue(rows.contains("{\"name\":\"Ann\",\"age\":34,\"city\":\"Oslo\"}")
                    && rows.contains("\"Cy\"") && !rows.contains("Bob"), result);
        }
        // the prefetch connects as the user who asks
        String result = post(onCluster, "f", "executeWorkflowLocallySynchronous", "workflowJson", workflow("who"), "nodeId", "1");
        // The view returns current_user(), so ann here is the userName that post sent.
        assertTrue(result.replace("\\", "").contains("{\"user\":\"ann\"}"), result);
    }
}

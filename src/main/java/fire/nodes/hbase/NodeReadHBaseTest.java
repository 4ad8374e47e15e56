/*
 * Reads chosen HBase columns into a Spark DataFrame and hands it to downstream nodes. execute
 * first builds a Hadoop Configuration with createConfiguration, which also stores the table name,
 * the column list and a serialized time-ranged Scan. When the job runs locally and synchronously,
 * it checks that HBase is reachable, reads at most eleven rows through the client Scan API and
 * builds the DataFrame from them. Otherwise it reads the table through newAPIHadoopRDD with
 * TableInputFormat and maps each Result to a Row. Both paths decode cells with
 * convertBytesToObject, and the column arrays are indexed together.
 */
package fire.nodes.hbase;

import fire.context.JobContext;
import fire.hive.DataFrameFromHIVETableUsingJDBC;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class NodeReadHBaseTest extends NodeDataset implements Serializable {
    /// Class for reading from HBase using HBase's API

    private static final long serialVersionUID = 1L;
    /**
     * Path to an HBase client config file; a non-blank value takes precedence over every other
     * connection field.
     */
    public String hbaseSite = "/etc/hbase/conf/hbase-site.xml";
    public String hbaseMaster = "";
    public String timeout = "";
    public String hbaseZookeeperQuorum = "";
    public String zookeeperZnodeParent = "";
    public String hbaseTableName = "customer";
    public String dateFormat = "yyyy-MM-dd";
    public String timeFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Parallel arrays: entry i of the names, types, family names and formats describes output
     * column i. inputColFamilyNames and inputColTypes must be at least as long as inputColNames.
     */
    public String[] inputColNames = new String[0];
    public FireSchema.Type[] inputColTypes = new FireSchema.Type[0];
    public String[] inputColFamilyNames = new String[0];
    public String[] inputColFormats = new String[0];

    private static final Logger logger = LoggerFactory.getLogger(NodeReadHBaseTest.class);

    public NodeReadHBaseTest() {
    }

    public NodeReadHBaseTest(int i, String nm) {
        super(i, nm);
    }

    /**
     * Picks connection settings in a fixed order: a non-blank hbaseSite file, then explicit master
     * and ZooKeeper fields, then the default site file. After that it adds local-mode limits and
     * the input settings read by TableInputFormat.
     */
    private Configuration createConfiguration(JobContext jobContext) throws Exception {
        Configuration configuration = null;
        if (hbaseSite != null && hbaseSite.trim().length() > 0) {
            configuration = HBaseConfiguration.create();
            configuration.addResource(new Path(hbaseSite.trim()));
        } else if (hbaseMaster != null && hbaseMaster.trim().length() > 0) {

            // A plain Configuration loads no HBase resource files, so only the values set below
            // reach the client.
            configuration = new Configuration();
            configuration.setClassLoader(HBaseConfiguration.class.getClassLoader());
            configuration.set("hbase.master", hbaseMaster.trim());
            if (timeout != null && timeout.trim().length() > 0) {
                // A non-numeric timeout throws NumberFormatException, which escapes through
                // execute.
                int tout = Integer.parseInt(timeout.trim());
                configuration.setInt("timeout", tout);
            }
            if (hbaseZookeeperQuorum != null && hbaseZookeeperQuorum.trim().length() > 0) {
                configuration.set("hbase.zookeeper.quorum", hbaseZookeeperQuorum.trim());
            }
            if (zookeeperZnodeParent != null && zookeeperZnodeParent.trim().length() > 0) {
                configuration.set("zookeeper.znode.parent", zookeeperZnodeParent);
            } else {
                // Used when no parent znode is given but a master is.
                configuration.set("zookeeper.znode.parent", "/hbase-unsecure");
            }

        } else {
            configuration = HBaseConfiguration.create();
            configuration.addResource(new Path("/etc/hbase/conf/hbase-site.xml"));
        }


        // In synchronous local runs, short timeouts and a single retry make an unreachable cluster
        // fail within seconds instead of waiting through the client's default retries.
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            configuration.set("timeout", "2000");
            configuration.set("hbase.client.retries.number", "1");
            configuration.set("hbase.rpc.timeout", "2000");
            configuration.set("hbase.client.scanner.timeout.period", "2000");
            configuration.set("hbase.client.operation.timeout", "2000");
            configuration.set("hbase.client.pause", "1000");
            configuration.set("zookeeper.recovery.retry", "1");
            configuration.set("hbase.client.scanner.caching", "10");
        }


        // following needs to be set for Spark's newAPIHadoopRDD to work
        configuration.set(TableInputFormat.INPUT_TABLE, hbaseTableName);

        // Space-separated family:qualifier pairs built by getScanColumns.
        configuration.set(TableInputFormat.SCAN_COLUMNS, getScanColumns());

        setScanIntoConfiguration(configuration);

        return configuration;
    }


    /**
     * Serializes the Scan to a Base64 encoded protobuf string
     *
     * @param scan the {@link org.apache.hadoop.hbase.client.Scan} to write out
     * @return The Base64 encoded scan.
     * @throws Exception When converting the scan fails.
     */
    private static String convertScanToString(Scan scan) throws Exception {

        // Converts the client Scan to its protobuf form so it can be stored as text in the
        // configuration.
        ClientProtos.Scan proto = ProtobufUtil.toScan(scan);

        return Bytes.toString(Base64.getEncoder().encode(proto.toByteArray()));
    }


    private static void setScanIntoConfiguration(Configuration conf) throws Exception {

        Scan scan = new Scan();

        Calendar cur = Calendar.getInstance();
        long ts = cur.getTimeInMillis();
        // 1000*24*60*60 = 86,400,000 ms, one day, which fits in an int before it is widened to
        // long.
        long dayms = 1000 * 24 * 60 * 60;

        // only cells written during the last day
        scan.setTimeRange(ts - dayms, ts);

        // the filter is built but not applied to the scan
        SingleColumnValueFilter filter = new SingleColumnValueFilter("q".getBytes(), "bidprice".getBytes(), CompareFilter.CompareOp.GREATER_OR_EQUAL, "12345".getBytes());

        // Only the time range goes into the stored scan, under the key that TableInputFormat
        // reads.
        conf.set(TableInputFormat.SCAN, convertScanToString(scan));
    }


    /**
     * Local path: reads rows directly and builds a DataFrame from them using a schema without
     * column formats.
     */
    public Dataset<Row> getLocalDataframe(JobContext jobContext, Configuration config) throws Exception {
        Object[][] rows = readFromHBaseUsingScan(jobContext, config);

        FireSchema schema = new FireSchema(this.inputColNames, this.inputColTypes);
        schema.setColFormats();
        schema.setColMLTypes();

        return DataFrameFromHIVETableUsingJDBC.createDataFrame(jobContext, rows, schema);
    }

    /**
     * Opens its own connection, scans the listed columns and returns the rows as arrays of decoded
     * values. The scanner, table and connection are all closed before returning.
     */
    public Object[][] readFromHBaseUsingScan(JobContext jobContext, Configuration config) throws Exception {
        logger.info("Reading from HBase using Scan");
        Connection connection = ConnectionFactory.createConnection(config);
        logger.info("Successfully created connection to HBase");
        TableName tableName = TableName.valueOf(hbaseTableName);
        Table table = connection.getTable(tableName);
        logger.info("Successfully created table object for HBase");


        // A fresh Scan, so the local read has no time range; blank column names are left out of
        // it.
        Scan scan = new Scan();
        for (int i = 0; i < inputColNames.length; i++) {
            if (inputColNames[i] != null && inputColNames[i].trim().length() > 0) {
                scan.addColumn(inputColFamilyNames[i].getBytes(), inputColNames[i].getBytes());
            }
        }
        ResultScanner scanner = null;

        try {
            scanner = table.getScanner(scan);
            logger.info("Successfully created table scanner");
            SimpleDateFormat dateFormat_d = new SimpleDateFormat(this.dateFormat);
            SimpleDateFormat dateFormat_t = new SimpleDateFormat(this.timeFormat);
            int count = 0;
            ArrayList<Object[]> arrayList = new ArrayList<>();
            for (Result result : scanner) {
                logger.info("Found row in HBase : " + result.toString());
                // The check comes before the row is added, so rows are kept while count is 0
                // through 10. That gives 11 rows, and the loop breaks when a 12th result arrives.
                if (count > 10) {
                    break;
                }
                // A column with no cell in this row gets null, because getValue returns null and
                // convertBytesToObject passes it through.
                Object[] arr = new Object[this.inputColNames.length];
                for (int i = 0; i < this.inputColNames.length; i++) {
                    byte[] cell = result.getValue(this.inputColFamilyNames[i].getBytes(), this.inputColNames[i].getBytes());
                    arr[i] = convertBytesToObject(cell, this.inputColTypes[i], dateFormat_d, dateFormat_t);
                }
                arrayList.add(arr);
                count++;
            }
            if (arrayList.size() == 0) {
                // With no rows, a zero-length array is returned, which the DataFrame helper
                // receives as an empty data set.
                return new String[0][0];
            } else {
                // Every row array has inputColNames.length entries, so the first row's width holds
                // for all rows.
                Object[][] finalresult = new Object[arrayList.size()][arrayList.get(0).length];
                for (int i = 0; i < arrayList.size(); i++) {
                    finalresult[i] = arrayList.get(i);
                }
                return finalresult;
            }

        } finally {
            // Runs on return and on exception, closing resources in the reverse of the order they
            // were opened.
            if (scanner != null) {
                scanner.close();
            }
            table.close();
            connection.close();
        }

    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        final Configuration configuration = createConfiguration(jobContext);


        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            // Throws when the cluster cannot be reached, so a local run fails before any read is
            // attempted.
            HBaseAdmin.available(configuration);
        }



        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {

            Dataset<Row> df = getLocalDataframe(jobContext, configuration);
            passDataFrameToNextNodesAndExecute(jobContext, df);
            return;
        }

        // The formatters are created on the driver and captured by the anonymous Function below.
        // That function also captures this node, so both are serialized to the executors.
        final SimpleDateFormat dateFormat_d = new SimpleDateFormat(this.dateFormat);
        final SimpleDateFormat dateFormat_t = new SimpleDateFormat(this.timeFormat);

        // Each pair holds a row key and its Result for the table and scan stored in the
        // configuration.
        final JavaPairRDD<ImmutableBytesWritable, Result> rdd = jobContext.sc().newAPIHadoopRDD(
                configuration, TableInputFormat.class
                , ImmutableBytesWritable.class, Result.class);

        // convert each HBase Result into a Row
        JavaRDD<Row> rowRDD = rdd.map(new Function<Tuple2<ImmutableBytesWritable, Result>, Row>() {
            @Override
            public Row call(Tuple2<ImmutableBytesWritable, Result> entry) {
                Result result = entry._2;
                Object[] values = new Object[inputColNames.length];
                for (int i = 0; i < inputColNames.length; i++) {
                    // Names are trimmed here and encoded with Bytes.toBytes before the cell
                    // lookup.
                    String cf = inputColFamilyNames[i].trim();
                    String col = inputColNames[i].trim();
                    byte[] cell = result.getValue(Bytes.toBytes(cf), Bytes.toBytes(col));
                    values[i] = convertBytesToObject(cell, inputColTypes[i], dateFormat_d, dateFormat_t);
                }

                return RowFactory.create(values);
            }
        });
        // This schema includes the column formats, and its column order matches the values array
        // built above.
        Dataset<Row> outDF = jobContext.sqlctx().createDataFrame(rowRDD, getSchema());
        passDataFrameToNextNodesAndExecute(jobContext, outDF);


    }

    /**
     * Decodes a cell stored as text into the Java type for the column. For example, the bytes of
     * "42" with INTEGER become Integer 42, and with DOUBLE become 42.0. BOOLEAN is read with
     * Bytes.toBoolean, which expects a single byte. DATE and TIMESTAMP are parsed with the given
     * formatters and converted to java.sql types.
     */
    public Object convertBytesToObject(byte[] cell, FireSchema.Type type, SimpleDateFormat dateFormat_d, SimpleDateFormat dateFormat_t) {
        if (cell == null) {
            return null;
        }

        try {
            if (type == FireSchema.Type.STRING) {
                return Bytes.toString(cell);
            } else if (type == FireSchema.Type.BOOLEAN) {
                return Bytes.toBoolean(cell);
            } else if (type == FireSchema.Type.INTEGER) {
                return Integer.parseInt(Bytes.toString(cell));

            } else if (type == FireSchema.Type.DOUBLE) {
                return Double.parseDouble(Bytes.toString(cell));

            } else if (type == FireSchema.Type.LONG) {
                return Long.parseLong(Bytes.toString(cell));

            } else if (type == FireSchema.Type.FLOAT) {
                return Float.parseFloat(Bytes.toString(cell));

            } else if (type == FireSchema.Type.DECIMAL) {
                return Decimal.apply(Bytes.toString(cell));

            } else if (type == FireSchema.Type.DATE) {
                String str = Bytes.toString(cell);
                java.util.Date date = dateFormat_d.parse(str);
                return new java.sql.Date(date.getTime());

            } else if (type == FireSchema.Type.TIMESTAMP) {
                String str = Bytes.toString(cell);
                java.util.Date date = dateFormat_t.parse(str);
                return new Timestamp(date.getTime());

            }

            // Types not listed above decode to null.
            return null;
        } catch (Exception ex) {
            // Any parse failure, such as "abc" for INTEGER or a date in the wrong format, yields
            // null instead of failing the row.
            return null;
        }
    }

    /**
     * Builds the Spark struct type from names, types and formats, with ML types set.
     */
    private StructType getSchema() {
        //now create spark schema
        FireSchema schema = new FireSchema(this.inputColNames, this.inputColTypes, this.inputColFormats);
        schema.setColMLTypes();
        return schema.toSparkSQLStructType();
    }

    /**
     * Joins family:qualifier pairs with spaces; for example, families [cf, cf] and names [a, b]
     * give "cf:a cf:b". Empty arrays give an empty string, because the trailing space is trimmed.
     */
    public String getScanColumns() {
        String scanColumns = "";
        for (int i = 0; i < inputColNames.length; i++) {
            scanColumns = scanColumns + inputColFamilyNames[i] + ":" + inputColNames[i] + " ";
        }
        return scanColumns.trim();
    }

    /**
     * Reports the same columns, types and formats that execute produces, without touching HBase.
     */
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        FireSchema schema = new FireSchema(this.inputColNames, this.inputColTypes, this.inputColFormats);
        schema.setColMLTypes();
        return schema;
    }
}

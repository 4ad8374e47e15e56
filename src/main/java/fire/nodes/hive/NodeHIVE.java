/*
 * Loads a Hive table either from rows fetched earlier over JDBC or straight from the Spark
 * catalog. The fetch must be called on the same instance before execute for its rows to be used.
 * The holder is transient, so serializing the node drops it.
 */
package fire.nodes.hive;

import fire.context.JobContext;
import fire.hive.DataFrameFromHIVETableUsingJDBC;
import fire.hive.HIVEDataHolder;
import fire.nodes.dataset.NodeDataset;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Reads a Hive table. In the workflow editor its first rows are fetched beforehand over JDBC, and
 * the run uses them.
 */
public class NodeHIVE extends NodeDataset {
    private static final long serialVersionUID = 1L;

    public String db = "default";
    public String table = "";

    private transient HIVEDataHolder hiveDataHolder;

    public NodeHIVE() {
    }

    public NodeHIVE(int id, String name) {
        super(id, name);
    }

    public HIVEDataHolder fetchDataFromHIVEForLocallySynchronous(boolean kerberos_enabled, String JDBC_DRIVER,
            String JDBC_DB_URL, String userName, String kerberos_hiveServer2Principal, int numRows) throws Exception {
        // Selects every column of db.table; the row count and connection details go to the JDBC
        // helper as separate arguments.
        String query = "SELECT * FROM " + db + "." + table;
        hiveDataHolder = DataFrameFromHIVETableUsingJDBC.dataFrame(kerberos_enabled, JDBC_DRIVER, JDBC_DB_URL, query,
                numRows, userName, kerberos_hiveServer2Principal, db);
        return hiveDataHolder;
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        Dataset<Row> df;
        // Fetched rows are used only in local synchronous runs. Any other mode, or a run with no
        // earlier fetch, reads the table through the session.
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && hiveDataHolder != null) {
            df = hiveDataHolder.toDataFrame(jobContext);
        } else {
            df = jobContext.session().table(db + "." + table);
        }
        passDataFrameToNextNodesAndExecute(jobContext, df);
    }
}

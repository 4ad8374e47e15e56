/*
 * Runs an external command over the rows of the incoming DataFrame through Spark's RDD pipe. Each
 * line the command prints to standard output becomes one row of a new DataFrame with a single
 * string column named col1, and that DataFrame is handed to the downstream nodes.
 * canRunSynchronous returns true for this node.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * This node passes the dataframe in the STDIN(using rdd.pipe) of the python script
 * The output at STDOUT from the python script is the single column output.
 */

public class NodePythonRunOnDriver extends NodeETL implements Serializable {

	private static Logger logger = Logger.getLogger(NodeShellCommand.class);

	private static final long serialVersionUID = 1L;

	public String pythonScript;

	public NodePythonRunOnDriver() {
	}

	public NodePythonRunOnDriver(int id, String name) {
		super(id, name);
	}

	public NodePythonRunOnDriver(int id, String name, String pythonScript) {
		super(id, name);
		this.pythonScript = pythonScript;
	}

	@Override
	public boolean canRunSynchronous() {
		return true;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		dataFrame.show();
		long cnt = dataFrame.count();

		JavaRDD rdd = dataFrame.toJavaRDD();

		String scriptPath = pythonScript;
		// pipe starts the command once per partition and writes each Row's string form to its
		// stdin as one line, so pythonScript holds the whole command to run and not just a script
		// path.
		JavaRDD<String> pipeRDD = rdd.pipe(scriptPath);
		cnt = pipeRDD.count();
		// Each output line is wrapped as a one-field Row to match the col1 schema built below, so
		// a command that prints nothing yields an empty DataFrame.
		JavaRDD<Row> rdd1 = pipeRDD.map(new Function<String, Row>() {
			@Override
			public Row call(String s) throws Exception {
				return RowFactory.create(s);
			}
		});
		StructType structType = new StructType();
		structType = structType.add("col1", DataTypes.StringType);

		Dataset<Row> outDf = jobContext.sqlctx().createDataFrame(rdd1, structType);
		outDf.printSchema();
		outDf.show();

		passDataFrameToNextNodesAndExecute(jobContext, outDf);
	}

}

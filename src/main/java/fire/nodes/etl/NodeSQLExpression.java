package fire.nodes.etl;

import fire.context.JobContext;
import fire.schemautil.SchemaUtilScala;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * This node executes a series of SQL expressions on Dataframe. For each
 * expression specified user will also provide a column name as output of that
 * expression which may result/replace a new/existing column in dataset.
 *
 */

public class NodeSQLExpression extends NodeETL implements Serializable {

	public String[] outputCols = {};

	public String[] expressions = {};

	public NodeSQLExpression() {
	}

	
	public NodeSQLExpression(int id, String name) {
		super(id, name);
	}

	
	public NodeSQLExpression(int id, String nm, String[] outputCols, String[] expressions) {
		super(id, nm);
		this.outputCols = outputCols;
		this.expressions = expressions;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		dataFrame.registerTempTable("tempTable");
		Dataset<Row> out = null;
		dataFrame.schema();

		for (int i = 0; i < outputCols.length; i++) {
			// an existing column is computed into a temp column, then replaced by it
			boolean exist = doesExist(out == null ? dataFrame : out, outputCols[i]);
			if (exist) {
				String tempColName = outputCols[i] + "__temp";
				out = jobContext.session().sql("select *," + expressions[i] + " as " + tempColName + " from tempTable");
				out=out.drop(outputCols[i]);
				out=out.withColumnRenamed(tempColName, outputCols[i]);
			} else {
				out = jobContext.session().sql("select *," + expressions[i] + " as " + outputCols[i] + " from tempTable");
			}
			out.registerTempTable("tempTable");
		}

		super.passDataFrameToNextNodesAndExecute(jobContext, out);

	}

	private boolean doesExist(Dataset<Row> ds, String col) {
		return SchemaUtilScala.hasColumn(ds, col);
	}
}

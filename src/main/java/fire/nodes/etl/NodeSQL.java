/*
 * Registers the incoming DataFrame as a temporary table and runs user SQL against the session,
 * then forwards the result of the last non-blank statement to the next nodes. The downstream
 * schema comes from the configured output column names, types and formats, not from running the
 * query.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node provides an SQL interface using Dataframe. The input data will be
 * registered as temp table. Then executes the sql specified by user.
 *
 */
public class NodeSQL extends NodeETL {

	private static final Logger logger = LoggerFactory.getLogger(NodeSQL.class);
	
	private static final long serialVersionUID = 1L;

	public String[] outputColNames = {};
	public FireSchema.Type[] outputColTypes = {};
	public String[] outputColFormats = {};
	
	public String tempTable = "fire_temp_table";
	
	public String sql = "";

	public NodeSQL() {
	}

	public NodeSQL(int id, String nm) {
		super(id, nm);
	}

	public NodeSQL(int id, String nm, String[] cols) {
		super(id, nm);
		this.outputColNames = cols;
	}
	
	/**
	 * FireSchema parses the three strings into the parallel name, type and format arrays that
	 * getOutputSchema later rebuilds into a schema.
	 */
	public NodeSQL(int id, String nm, String cols, String ctypes, String cformats) {
		super(id, nm);
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null); 
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.outputColFormats= fireSchema.colFormats;
		
	}
	

	@Override
	public void execute(JobContext jobContext) throws Exception {
		logger.info("----------Registering temp table : " + tempTable);
		dataFrame.registerTempTable(tempTable);
		Dataset<Row> result = null;

		// For sql "CREATE ...; SELECT * FROM fire_temp_table;" both statements run in order and
		// only the SELECT's DataFrame is passed on. Blank pieces are skipped, so if every piece is
		// blank, result stays null.
		String[] sqlarr = sql.split(";");

		for (String temp : sqlarr) {
			if (temp.trim().length() != 0) {
				if (jobContext.debug) {
					jobContext.workflowctx().out(this, "Running SQL : " + temp);
				}

				logger.info("----------Executing SQL : " + temp);
				result = jobContext.session().sql(temp);

			}
		}

		super.passDataFrameToNextNodesAndExecute(jobContext, result);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow,  FireSchema inputSchema) {
		FireSchema schema = new FireSchema(this.outputColNames, this.outputColTypes, this.outputColFormats);
		schema.setColMLTypes();
		return schema;
	}

}

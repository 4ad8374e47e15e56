package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.EdgeDataFrameTuple;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**

 * @category ETL
 */
public class NodeJoinUsingSQL extends  NodeJoinAndUnion  implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(NodeJoinUsingSQL.class);

    private static final long serialVersionUID = 1L;

	public String[] outputColNames = new String[]{};
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[]{};
	public String[] outputColFormats = new String[]{};
	
	/*
	 * Table Names. These will be the names of the temp tables of the input data frames.
	 */
	public String tempTable1="fire_temp_table1";
	public String tempTable2="fire_temp_table2";
	public String tempTable3="fire_temp_table3";
	public String tempTable4="fire_temp_table4";
	public String tempTable5="fire_temp_table5";
	
	public String sql = "";
	public NodeJoinUsingSQL() {}
	public NodeJoinUsingSQL(int id, String name) {
		super(id, name);
	}
	
	public NodeJoinUsingSQL(int id, String nm, String cols, String ctypes, String cformats) {
		super(id, nm);
		FireSchema fireSchema  = new FireSchema(cols, ctypes, cformats, null);
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.outputColFormats = fireSchema.colFormats;
	}
	
	private void registerTempTable(Dataset<Row> df, String tempTable) {
		if (tempTable != null) {
			tempTable = tempTable.trim();
			if (tempTable.length() > 0) {
				df.registerTempTable(tempTable);
			}
		}
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		int i=1;
		for (EdgeDataFrameTuple edf : dataFrames) {
			switch(i) {
				case 1: registerTempTable(edf.dataFrame, tempTable1); break;
				case 2: registerTempTable(edf.dataFrame, tempTable2); break;
				case 3: registerTempTable(edf.dataFrame, tempTable3); break;
				case 4: registerTempTable(edf.dataFrame, tempTable4); break;
				case 5: registerTempTable(edf.dataFrame, tempTable5); break;
			}
			i++;
		}
		
		Dataset<Row> result = null;
		String sqlarr[] = sql.split(";");
		for (String temp : sqlarr) {
			if (temp.trim().length()  == 0) continue;
			if (jobContext.debug) {
				jobContext.workflowctx().out(this, "Running SQL : " + temp);
			}
            logger.info("----------Executing SQL : " + temp);
			result = jobContext.session().sql(temp);
		}
		passDataFrameToNextNodesAndExecute(jobContext, result);
	}
  
	
	/* SQL Node does not know output columns - we can do one of the following
    1) make it a pass through node. I.e. if input has 10 columns, output has 10 columns
    2) SQL specifies the output columns with their data types and we add them to schema
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
}

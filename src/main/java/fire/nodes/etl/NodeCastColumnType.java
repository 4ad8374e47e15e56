package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Casts each listed column to outputColType, either in place or as an added copy named with a
 * "-new" suffix.
 */
public class NodeCastColumnType extends Node implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(NodeCastColumnType.class);

	public String[] inputCols;
	public FireSchema.Type outputColType = FireSchema.Type.STRING;
	public boolean replaceExistingCols = true;
	
	public NodeCastColumnType(){
		//no args constructor
	}
	
	public NodeCastColumnType(int id, String name){
		super(id,name);
	}
	
	public NodeCastColumnType(int id, String name, String colNames, FireSchema.Type outputType){
		this(id,name);
		// Names are split on single spaces, so a double space yields an empty entry, which
		// dfHelper and getOutputSchema skip.
		inputCols = colNames.split(" ");
		outputColType=outputType;
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception{
		
		String[] dfColName = dataFrame.columns();
		// column names are checked case-insensitively
		ArrayList<String> dfColName_lower = new ArrayList<String>();
		for (String s : dfColName){
			dfColName_lower.add(s.toLowerCase());
		}
		// Every listed name must exist, ignoring case, before any cast runs, so an unknown name
		// fails the node with no output. Empty entries are skipped, as dfHelper skips them.
		for (String s : inputCols){
			if (s.trim().length() > 0 && dfColName_lower.contains(s.toLowerCase()) == false)
				throw new Exception("column name "+s+" does't exist");
		}

		Dataset<Row> outDf = dfHelper(dataFrame);
		passDataFrameToNextNodesAndExecute(jobContext, outDf);
	}
	
	public Dataset<Row> dfHelper(Dataset<Row> inDf) throws Exception{
		int i =0;
		DataType dataType = FireSchema.getSparkSQLType(outputColType);
		for(String cn : inputCols){
			if(cn.trim().length() == 0){
				i++;
				continue;
				}
			Dataset<Row> df1 = null;
			// Cast into a temporary "<name>-new" column, drop the original, then rename back. The
			// cast column therefore moves to the last position.
			if(replaceExistingCols){
				df1 = inDf.withColumn(cn + "-new", inDf.col(cn).cast(dataType)).
					drop(cn). // removes all columns with name "cn", so if duplicate names occurs, this deletes all of them
		            withColumnRenamed(cn + "-new", cn);
		            
			}else{
				// The original column is kept and the cast copy is added, e.g. "age" gives
				// "age-new".
				df1 = inDf.withColumn(cn + "-new", inDf.col(cn).cast(dataType));
			}
	
			inDf = df1;
			i++;
		}
		
		return inDf;
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		int i =0;

		if(replaceExistingCols){
			for(String colName : inputCols){
				if(colName.trim().length() == 0){
					i++;
					continue;
				}
				// The cast column moves to the last position, as dfHelper's drop and rename move it.
				int colIdx = inputSchema.getColIdx(colName);
				FireSchema.MLType mlType = inputSchema.colMLTypes[colIdx];
				inputSchema.removeColumn(colName);
				inputSchema.addColumn(colName, outputColType, mlType);
				i++;
			}
		}else{
			for(String colName : inputCols){
				if(colName.trim().length() == 0){
					i++;
					continue;
				}
				inputSchema.addColumn(colName + "-new", outputColType, FireSchema.MLType.NUMERIC);
				i++;
			}
		}
		return inputSchema;
	}
	
}

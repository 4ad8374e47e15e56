/*
 * Compares two input datasets over whole rows and builds three results: rows only in the first,
 * rows only in the second, and rows in both. They are passed to passDataFrameToNextNodes in that
 * order, then the next nodes run with the first input.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCompareAllColumns extends NodeJoinAndUnion implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(NodeColumnsRename.class);
	public String[] columnsToCompare;
		
	public NodeCompareAllColumns(){
		//no args constructor
	}
	
	public NodeCompareAllColumns(int id, String name){
		super(id,name);
	}
	
	
	@Override
	public void execute(JobContext jobContext) throws Exception{
		if(this.dataFrame != null && this.dataFrame1!=null) {
			// except and intersect are set operations that drop duplicate rows and match columns
			// by position, so both inputs need the same column count.
			Dataset<Row> df1 = this.dataFrame.except(dataFrame1);
			Dataset<Row> df2=this.dataFrame1.except(dataFrame);
			Dataset<Row> df3=this.dataFrame.intersect(this.dataFrame1);
			if(this.columnsToCompare!=null && this.columnsToCompare.length == 0) { 
			}		
			passDataFrameToNextNodes(jobContext, df1, df2, df3, null, null);
			executeNextNodes(jobContext, this.dataFrame);
		}else {
			throw new Exception("Did not get the 2 DataFrames as Inputs");
		}
	}
}

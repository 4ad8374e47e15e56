/*
 * Splits two input datasets into rows only in the first, rows only in the second, and matching
 * rows, passes the three downstream, then runs the next nodes with the first input. Without
 * columns it compares whole rows with set operations; with columns, rows match when all the listed
 * key columns are equal.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class NodeCompareSpecificColumns extends NodeJoinAndUnion implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(NodeColumnsRename.class);
	public String[] columnsToCompare;
		
	public NodeCompareSpecificColumns(){
		//no args constructor
	}
	
	public NodeCompareSpecificColumns(int id, String name, String[] cols){
		super(id,name);
		columnsToCompare=cols;
		
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception{
		if(this.dataFrame != null && this.dataFrame1!=null) {
			Dataset<Row> df1;
			Dataset<Row> df2;
			Dataset<Row> df3;
			// Null or empty columnsToCompare gives whole-row comparison, deduplicated like any set
			// operation.
			if(this.columnsToCompare==null || this.columnsToCompare.length == 0) { //Compare First then intersection
				df1=this.dataFrame.except(this.dataFrame1);
				df2=this.dataFrame1.except(this.dataFrame);
				df3=this.dataFrame.intersect(this.dataFrame1);
			}else {// compare on the given columns only, via joins
				List<String> columnList = new ArrayList(Arrays.asList(this.columnsToCompare));
				Seq<String> joinColumns = JavaConversions.asScalaBuffer(columnList).toSeq();
				// left_anti keeps rows of the left side with no equal key on the right; df3 is an
				// inner join, so a key on two rows per side yields four rows, with each key column
				// appearing once.
				df1 = this.dataFrame.join(dataFrame1, joinColumns, "left_anti");
				df2 = this.dataFrame1.join(dataFrame, joinColumns, "left_anti");
				df3=this.dataFrame.join(dataFrame1,joinColumns);
			}
			
			passDataFrameToNextNodes(jobContext, df1, df2, df3 , null, null);
			executeNextNodes(jobContext, this.dataFrame);
		}else {
			throw new Exception("Did not get the 2 DataFrames as Inputs");
		}
	}
}

/*
 * Renames dataset columns pairwise: the name at each index of currentColNames becomes the name at
 * the same index of newColNames. execute cleans both arrays, rejects unequal lengths and skips
 * pairs with a blank side. getOutputSchema puts the non-blank new names into the name array it
 * gets from the input schema, at the index of the matching current name.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.Seq;
import scala.collection.mutable.ListBuffer;

public class NodeColumnsRename extends NodeETL implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(NodeColumnsRename.class);

	public String[] currentColNames;
	public String[] newColNames;
		
	public NodeColumnsRename(){
		//no args constructor
	}
	
	public NodeColumnsRename(int id, String name){
		super(id,name);
	}
	
	public NodeColumnsRename(int id, String name, String icols, String rencols){
		this(id,name);
		this.currentColNames = icols.trim().split(" ");
		this.newColNames =rencols.trim().split(" ");
		
		
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception{
		// Null entries become empty strings and every entry is trimmed in place, so the length
		// checks below treat null and blank alike.
		for (int i = 0; i < this.currentColNames.length; i++) {
			if(currentColNames[i]==null) {
				currentColNames[i]="";
			}
			currentColNames[i]=currentColNames[i].trim();
		}
		for(int i=0;i<this.newColNames.length;i++) {
			if(newColNames[i]==null) {
				newColNames[i]="";
			}
			newColNames[i]=newColNames[i].trim();
		}
		if(currentColNames.length != newColNames.length) {
				logger.error("Number of current columns does not match the number of renamed columns");
				throw new Exception("Number of current columns does not match the number of renamed columns");				
		}else {
			for(int i=0;i<currentColNames.length;i++) { //Same sized arrays
				// A blank on either side leaves that column as it is; Spark's withColumnRenamed
				// makes no change when the current name is absent.
				if(currentColNames[i].length() != 0 && newColNames[i].length() != 0) {
					dataFrame = dataFrame.withColumnRenamed(currentColNames[i], newColNames[i]);
				}
			}
		}
		
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
		
	}
	
	/**
	 * Lists the resulting names: each new name, or the current name at the same index where the
	 * new one is blank. It indexes currentColNames by position in newColNames.
	 */
	public Seq<String> getSequence(){
		ListBuffer<String> list = new ListBuffer();
		int idx =0;
		for(String s : newColNames){
			if(s.trim().length() > 0){
				list.$plus$eq(s);
			}else{
				list.$plus$eq(currentColNames[idx]);
			}
			idx++;
		}
		return list;
	}
	
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		for (int i = 0; i < this.currentColNames.length; i++) {
			// For example, currentColNames {"a","b"} with newColNames {"x",""} puts x at a's index
			// and leaves b unchanged.
			if(newColNames[i].trim().length() != 0) {
					int idx=inputSchema.getColIdx(this.currentColNames[i]);
				String[] columnName = inputSchema.getColNames();
				columnName[idx]=this.newColNames[i];
				
			}
			
		}
		return inputSchema;
	}
}

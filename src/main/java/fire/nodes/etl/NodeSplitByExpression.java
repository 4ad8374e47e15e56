package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeSplitByExpression implements a SQL-like filter operation here the filter expression is allowed to be any valid expression returning a boolean.
 * 
 * The dataset is split into two datasets based on the filter expression, one satisfying the expression and the other not.
 * 
 * <br>
 * <br> To use:
 *      <br>&emsp;conditionExpr 	-  e.g. "age < 40"
 */
public class NodeSplitByExpression extends Node {

	private static final long serialVersionUID = 1L;

	public String conditionExpr;

	private static final Logger logger = LoggerFactory.getLogger(NodeSplitByExpression.class);

	public NodeSplitByExpression(){
		conditionExpr = "";
	}

	public NodeSplitByExpression(int i, String nm){
		super(i,nm);
		conditionExpr = "";
	}
	public NodeSplitByExpression(int i, String nm, String conditionExpr){
		super(i,nm);
		this.conditionExpr = conditionExpr;
	}

	public void execute(JobContext jobContext) throws Exception {
		
		Dataset<Row> df1 = dataFrame.filter(conditionExpr);

		Dataset<Row> df2 = dataFrame.exceptAll(df1);
		
		passDataFrameToNextNodes(jobContext, df1, df2);

		executeNextNodes(jobContext, dataFrame);

	}



}

package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeSplitByMultipleExpressions implements a SQL-like filter operation here the filter expressions are allowed to be any valid expression returning a boolean.
 * 
 * The dataset is split into up to 5 datasets based on the filter expressions, each dataset satisfying the corresponding expression.
 * To use: 
 * <br>&emsp;conditionExpr1, conditionExpr2, ... , conditionExpr5 - the filter expressions, e.g. "age < 20"
 * <p> 
 * A blank or null expression produces no dataset (null) for its position.
 * 
 */

public class NodeSplitByMultipleExpressions extends Node {

	private static final long serialVersionUID = 1L;

	public String conditionExpr1;
	public String conditionExpr2;
	public String conditionExpr3;
	public String conditionExpr4;
	public String conditionExpr5;

	private static final Logger logger = LoggerFactory.getLogger(NodeSplitByMultipleExpressions.class);

	public NodeSplitByMultipleExpressions(){
		conditionExpr1 = "";
		conditionExpr2 = "";
		conditionExpr3 = "";
		conditionExpr4 = "";
		conditionExpr5 = "";

	}

	public NodeSplitByMultipleExpressions(int i, String nm){
		super(i,nm);
		conditionExpr1 = "";
		conditionExpr2 = "";
		conditionExpr3 = "";
		conditionExpr4 = "";
		conditionExpr5 = "";
	}

	public void execute(JobContext jobContext) throws Exception {

		Dataset<Row> df1 = null;
		if (conditionExpr1 != null && conditionExpr1.trim().length()>0){
			df1 = dataFrame.filter(conditionExpr1);
		}

		Dataset<Row> df2 = null; 
		if (conditionExpr2 != null && conditionExpr2.trim().length()>0){
			df2 = dataFrame.filter(conditionExpr2);
		}

		Dataset<Row> df3 = null; 
		if (conditionExpr3 != null && conditionExpr3.trim().length()>0){
			df3 = dataFrame.filter(conditionExpr3);
		}

		Dataset<Row> df4 = null; 
		if (conditionExpr4 != null && conditionExpr4.trim().length()>0){
			df4 = dataFrame.filter(conditionExpr4);
		}

		Dataset<Row> df5 = null; 
		if (conditionExpr5 != null && conditionExpr5.trim().length()>0){
			df5 = dataFrame.filter(conditionExpr5);
		}

		passDataFrameToNextNodes(jobContext, df1, df2, df3, df4, df5);

		executeNextNodes(jobContext,dataFrame);

	}

}

package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.RegexTokenizer;
import org.apache.spark.ml.feature.Tokenizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 *Splits strings(documents) into list of words using rules specified in the form of regex
 *
 */

public class NodeRegex extends Node implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Input Column that will be used as input to tokenizer. First line in csv.
	 */
	public String inputCol;

	/*
	 * Output named column where the output of the Tokenizer/Regex Tokenizer will
	 * be stored.
	 */
	public String[] outputCol = {};

	/**
	 * Regex pattern , that will be used to split input string into words.
	 */
	public String pattern;

	/**
	 * changes the behaviour of Tokenizer , if set to true , works as
	 * RegexTokenizer. Otherwise works as vanilla tokenizer by seperating using
	 * space.
	 */
	public boolean gaps = false;

	public NodeRegex() {

	}

	/**
	 * 
	 * @param id
	 * @param name
	 * @param inputCol
	 * @param pattern
	 * @param gaps
	 */
	public NodeRegex(int id, String name, String inputCol, String pattern, boolean gaps) {
		super(id, name);
		this.inputCol = inputCol;
		this.pattern = pattern;
		this.gaps = gaps;

	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		RegexTokenizer nodeRegex = null;
		Tokenizer tokenizer = null;

		Dataset<Row> out = null;

		if (gaps) {
			nodeRegex = new RegexTokenizer().setInputCol(inputCol).setOutputCol(outputCol[0]).setPattern(pattern);

			out = nodeRegex.transform(dataFrame);

		} else {
			tokenizer = new Tokenizer().setInputCol(inputCol).setOutputCol(outputCol[0]);

			out = tokenizer.transform(dataFrame);

		}

		passDataFrameToNextNodesAndExecute(jobContext, out);

	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

		inputSchema.addColumn(outputCol[0], FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		return inputSchema;
	}

}

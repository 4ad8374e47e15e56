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
 *This node creates tokens for the input text
 *
 */

public class NodeRegexTokenizer extends Node implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Input Column that will be used as input to tokenizer. First line in csv.
	 */
	public String inputCol;

	/*
	 * Output named column where the output of the Tokenizer/Regex Tokenizer will
	 * be stored.
	 */
	public String outputCol;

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

	public NodeRegexTokenizer() {

	}

	public NodeRegexTokenizer(int id, String name) {
		super(id, name);
	}

	public NodeRegexTokenizer(int id, String name, String inputCol, String pattern, boolean gaps, String outputCol) {
		super(id, name);
		this.inputCol = inputCol;
		this.pattern = pattern;
		this.gaps = gaps;
		this.outputCol = outputCol;

	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		RegexTokenizer regexTokenizer = null;
		Tokenizer tokenizer = null;

		Dataset<Row> out = null;

		if (gaps) {
			regexTokenizer = new RegexTokenizer().setInputCol(inputCol).setOutputCol(outputCol).setPattern(pattern)
					.setGaps(true);

			out = regexTokenizer.transform(dataFrame);

		} else {
			tokenizer = new Tokenizer().setInputCol(inputCol).setOutputCol(outputCol);
			out = tokenizer.transform(dataFrame);

		}

		passDataFrameToNextNodesAndExecute(jobContext, out);

	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

		inputSchema.addColumn(outputCol, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		return inputSchema;

	}

}

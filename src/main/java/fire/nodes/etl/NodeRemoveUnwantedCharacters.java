package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * Removes characters(white spaces,letters,digits,signs,commas - , ) from a column of dataset
 * 
 *
 */
//FOR REMOVING:
/**
 * white spaces
 * letters
 * digits
 * signs
 * commas
 */
public class NodeRemoveUnwantedCharacters extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Input column names.
	 */
	public String[] inputCols;

	/**
	 * This if set to true all white spaces wrt columns selected will be removed.
	 */
	public boolean removeWhitespaces;

	/**
	 * This if set to true all letters wrt columns selected will be removed.
	 */
	public boolean removeLetters;

	/**
	 * This if set to true all digits wrt columns selected will be removed.
	 */
	public boolean removeDigits;

	/**
	 * 
	 * This if set to true all signs wrt columns selected will be removed.
	 */
	public boolean removeSigns;

	/**
	 * This if set to true all commas wrt columns selected will be removed.
	 */
	public boolean removeCommas;

	public NodeRemoveUnwantedCharacters() {
	}

	public NodeRemoveUnwantedCharacters(int id, String name, String[] inputCols, boolean removeWhitespaces,
			boolean removeLetters, boolean removeDigits, boolean removeSigns, boolean removeCommas) {
		super(id, name);
		this.inputCols = inputCols;
		this.removeWhitespaces = removeWhitespaces;
		this.removeDigits = removeDigits;
		this.removeLetters = removeLetters;
		this.removeSigns = removeSigns;
		this.removeCommas = removeCommas;

	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		int i = 0;
		Dataset<Row> out = dataFrame;

		for (String inputCol : inputCols) {
			if (inputCol.trim().length() == 0) {
				i = i + 1;
			} else {

				Column column = dataFrame.col(inputCol);

				if (removeWhitespaces) {
					column = functions.regexp_replace(column, "[\\s]+", "");
				}

				if (removeLetters) {
					column = functions.regexp_replace(column, "[a-zA-Z]+", "");
				}

				if (removeDigits) {
					column = functions.regexp_replace(column, "[0-9]+", "");
				}

				if (removeSigns) {
					column = functions.regexp_replace(column, "[^a-zA-Z0-9\\s]+", "");
				}

				if (removeCommas) {
					column = functions.regexp_replace(column, "[,]+", "");
				}
				out = out.withColumn(inputCol, column);

			}

		}

		super.passDataFrameToNextNodesAndExecute(jobContext, out);

	}

}

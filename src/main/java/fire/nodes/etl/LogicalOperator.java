package fire.nodes.etl;

/**
 * Joins the validation functions of NodeValidationMultiple; NONE when there is no next function.
 */
public enum LogicalOperator {

	NONE,
	AND,
	OR
}

package fire.nodes.etl;

/**
 * Math functions of NodeMathFuntions and NodeMathFunctionsMultiple. getName returns the lower-case
 * constant name, used as the suffix of the new column.
 */
public enum MathFunction {

	log,
	sqrt,
	pow,
	exp,
	round;

	private String name = name().toLowerCase();
	public String getName() {
		return name;
	}
}

/*
 * Checks run by NodeValidationMultiple; NONE skips a check, and getName returns the constant name
 * in lowercase.
 */
package fire.nodes.etl;

public enum ValidationFunction {
	
	NONE,
	LENGTH_GREATER_THAN,
	LENGTH_LESS_THAN,
	LENGTH_EQUALS,
	VALUE_EQUALS,
	VALUE_GREATER_THAN,
	VALUE_LESS_THAN,
	IS_NULL,
	IS_NOT_NULL,
	IS_VALID_EMAIL_ADDRESS,
	IS_VALID_DATE_FORMAT;
	
	private String name = name().toLowerCase();
	public String getName() {
		return name;
	}
}

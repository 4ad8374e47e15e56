/*
 * Eleven date-time parts, from year to season, each returning its lowercase constant name through
 * getName.
 */
package fire.nodes.etl;

public enum TimeFunction {
	
	year,
	month,
	dayofmonth,
	dayofyear,
	weekofyear,
	dayofweek,
	quarter,
	hour,
	minute,
	second,
	season;
	
	private String name = name().toLowerCase();

	public String getName() {
		return name;
	}
}

package fire.nodes.etl;

/**
 * What NodeCompareAllColumnsSingleOutput hands on; getName gives the lower-case constant name,
 * which the node compares ignoring case.
 */
public enum CompareOptions {

	LEFTDATAFRAME_EXCEPT_RIGHTDATAFRAME,
	LEFTDATAFRAME_INTERSECT_RIGHTDATAFRAME,
	RIGHTDATAFRAME_EXCEPT_LEFTDATAFRAME;

	private String name = name().toLowerCase();
	public String getName() {
		return name;
	}
}

/*
 * Six string transformations whose getName returns the lowercase constant name, such as lefttrim.
 */
package fire.nodes.etl;

public enum StringFunction {
	
	trim,
	upper,
	lower,
	lefttrim,
	righttrim,
	removewhitespace;
	
	private String name = name().toLowerCase();
	 public String getName() {
		   return name;
	 }
}

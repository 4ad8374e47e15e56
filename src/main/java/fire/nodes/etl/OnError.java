/*
 * Three error-handling choices, each giving its lowercase constant name through getName.
 */
package fire.nodes.etl;

public enum OnError {
	die,
	ignore,
	log;
	
	private String name = name().toLowerCase();
	 public String getName() {
		   return name;
	 }
}

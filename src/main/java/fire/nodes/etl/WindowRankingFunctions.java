/*
 * Three window ranking functions; getName gives the lowercase form, such as dense_rank.
 */
package fire.nodes.etl;

public enum WindowRankingFunctions {
	RANK,
	ROW_NUMBER,
	DENSE_RANK;
	
	private String name = name().toLowerCase();
	 public String getName() {
		   return name;
	}
}

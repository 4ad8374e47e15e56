/*
 * Lists three window ranking functions, each exposing its constant name lowercased.
 */
package fire.nodes.etl;

public enum WindowFunctions {
    RANK,
    ROW_NUMBER,
    DENSE_RANK;

    /**
     * Computed once per constant, so DENSE_RANK yields "dense_rank".
     */
    private String name = this.name().toLowerCase();
    public String getName() {
        return name;
    }
}

/*
 * Abstract ETL node base adding nothing but constructors that pass id and name up.
 */
package fire.nodes.etl;

public abstract class NodeJoinAndUnion extends NodeETL {
	private static final long serialVersionUID = 1L;
	
	public NodeJoinAndUnion() {}
	public NodeJoinAndUnion(int id, String nm) {
		super(id, nm);
	}
	
}

/*
 * Links two nodes by their ids, from one to the other; edges sort by their own id, not by the
 * nodes they join.
 */
package fire.workflowengine;

import java.io.Serializable;

public class Edge implements Serializable, Comparable<Edge> {
    private static final long serialVersionUID = 1L;
    public int id;
    public int from;
    public int to;

    public Edge() {
    }

    public Edge(int from, int to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public int compareTo(Edge other) {
        return Integer.compare(id, other.id);
    }
}

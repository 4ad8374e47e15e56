package fire.workflowengine;

/**
 * The index of a node in a list and its distance to a target node; sorts by distance.
 */
public class NodeIndexDistance implements Comparable<NodeIndexDistance> {
    public int index;
    public int distance;

    public NodeIndexDistance(int index, int distance) {
        this.index = index;
        this.distance = distance;
    }

    @Override
    public int compareTo(NodeIndexDistance other) {
        return Integer.compare(distance, other.distance);
    }

    @Override
    public String toString() {
        return "index : " + index + " distance : " + distance;
    }
}

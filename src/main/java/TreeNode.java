/**
 * Tree node linked upward through parent, with edges holding the route edges that leave it.
 */
public final class TreeNode {

    short x;
    short y;
    int cost;
    TreeNode parent;
    RouteEdge[] edges;
}

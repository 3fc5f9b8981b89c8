/**
 * Tree node linked upward through parent, with children holding route edges.
 */
public final class TreeNode {

    short startX;
    short startY;
    int cost;
    TreeNode parent;
    RouteEdge[] children;
}

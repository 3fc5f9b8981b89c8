/**
 * Directed routing edge to a target node along a segment; length and time hold unsigned 16-bit
 * values.
 */
public final class RouteEdge {
    RouteSegment segment;
    TreeNode target;
    short length;
    short time;
}

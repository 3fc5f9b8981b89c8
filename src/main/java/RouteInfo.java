/**
 * A found route: its edges run from start to the finish node, with the total distance in metres
 * and time in seconds.
 */
public final class RouteInfo {
    TreeNode start;
    RouteEdge[] edges;
    int distance;
    int time;

    RouteInfo(TreeNode start, TreeNode finish, RouteEdge[] edges, int distance, int time) {
        this.start = start;
        this.edges = edges;
        this.distance = distance;
        this.time = time;
    }
}

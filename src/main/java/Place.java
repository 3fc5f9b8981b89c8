/**
 * Named map location with a category id and the drawn segments the loader attaches to it.
 */
public final class Place {
    int categoryId;
    String name;
    RouteSegment[] segments;
}

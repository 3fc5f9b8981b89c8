/**
 * One place's polyline on one detail level; its coordinates hold unsigned 16-bit values in shorts.
 */
public final class RouteSegment {
    short placeIndex;
    short drawnFrame;
    short longestRun;
    byte longestRunStart;
    byte level;
    short[] xs;
    short[] ys;
}

/**
 * Pairs a PathNode head, built up front, with a zero count.
 */
public final class ClosedList {
    PathNode head = new PathNode();
    int count = 0;
}

/**
 * Search node with A* costs, grid coordinates, a back-pointer and a list link.
 */
public final class PathNode {
    public int fCost = 0;
    public int gCost = 0;
    public int hCost = 0;
    public PathNode parent = null;
    public PathNode link = null;
    public int x = 0;
    public int y = 0;
}

/*
 * Keeps actors waiting for paths in arrival order; each processNext call serves one and returns
 * false when none wait.
 */
import java.util.Vector;

public final class PathQueue {
	// actors waiting for a path
	static Vector<Actor> items;

	public static boolean processNext() {
		if (items.isEmpty()) {
			return false;
		}
		Actor actor = items.elementAt(0);
		items.removeElementAt(0);
		actor.setPath(PathFinder.findPath(TileMap.toTile(actor.getX()), TileMap.toTile(actor.getY()), actor.destX, actor.destY));
		return true;
	}
}

public final class Slot {
    PathNode state = new PathNode();
    int index = 0;
}

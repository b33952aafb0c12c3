public final class OpenList {
static PathNode[] heap;
static int heapSize;

    // Binary min-heap insert (1-based), ordered by fCost.
    public static void enqueue(PathNode pathNode) {
        int i;
        // heap is 1-based with slot 0 unused, so it needs room for index heapSize.
        for (i = ++heapSize; i > 1 && pathNode.fCost < heap[i >> 1].fCost; i >>= 1) {
            heap[i] = heap[i >> 1];
        }
        heap[i] = pathNode;
    }
}

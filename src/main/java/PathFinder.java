public final class PathFinder {
	
    public static final PathNode findPath(int startRow, int startCol, int destRow, int destCol) {
        EventHeap.heap = new PathNode[1024];
        EventHeap.heapSize = 0;
        Slot ring = new Slot();
        PathNode start = new PathNode();
        start.x = startRow;
        start.y = startCol;
        start.gCost = 0;
        start.hCost = distance(start.x - destRow, start.y - destCol);
        start.fCost = start.gCost + start.hCost;
        start.parent = null;
        EventHeap.enqueue(start);

        while (EventHeap.heapSize != 0) {
            PathNode best;
            if (EventHeap.heapSize != 0) {
                // pop the node with the lowest cost from the binary heap
                PathNode top = EventHeap.heap[1];
                EventHeap.heap[1] = EventHeap.heap[EventHeap.heapSize];
                int child;
                for (int pos = 1; pos << 1 <= EventHeap.heapSize; pos = child) {
                    if ((child = pos << 1) != EventHeap.heapSize && EventHeap.heap[child].fCost > EventHeap.heap[child + 1].fCost) {
                        child++;
                    }
                    if (EventHeap.heap[pos].fCost <= EventHeap.heap[child].fCost) {
                        break;
                    }
                    PathNode swap = EventHeap.heap[pos];
                    EventHeap.heap[pos] = EventHeap.heap[child];
                    EventHeap.heap[child] = swap;
                }
                EventHeap.heapSize--;
                best = top;
            } else {
                best = null;
            }

            if (best.x == destRow && best.y == destCol) {
                PathNode current = best;
                PathNode parent = best;
                current.link = null;

                while (parent.parent != null) {
                    PathNode child = parent;
                    parent = parent.parent;
                    parent.link = child;
                    child.parent = null;
                }

                return parent;
            }

            PathNode center = best;
            PathNode[] neighbors = new PathNode[8];
            int count = 0;

            for (int dx = -1; dx <= 1; ++dx) {
                for (int dy = -1; dy <= 1; ++dy) {
                    int nx = center.x + dx;
                    int ny = center.y + dy;

                    if ((center.x != nx || center.y != ny) && nx >= 0 && ny >= 0 && nx < TileMap.height() && ny < TileMap.width() && !TileMap.isFree(nx, ny)) {
                        neighbors[count] = new PathNode();
                        neighbors[count].x = nx;
                        neighbors[count].y = ny;
                        ++count;
                    }
                }
            }

            PathNode[] candidates = neighbors;

            for (int i = 0; i < candidates.length; ++i) {
                PathNode node;

                if ((node = candidates[i]) != null) {
                    PathNode neighbor = node;
                    Slot tableRef = ring;
                    // skip nodes that are already in the closed list
                    boolean inPath = false;
                    if (ring.index != 0) {
                        for (PathNode entry = tableRef.state; entry.link != null; entry = entry.link) {
                            if (entry.link.x == neighbor.x && entry.link.y == neighbor.y) {
                                inPath = true;
                                break;
                            }
                        }
                    }
                    if (!inPath) {
                        int gDist = best.gCost + distance(node.x - best.x, node.y - best.y);
                        if (TileMap.isReserved(node.x, node.y)) {
                            int height = TileMap.height();
                            int width = TileMap.width();
                            int penalty = height + width << 12;
                            gDist += penalty;
                        }

                        PathNode sameInHeap = null;
                        if (node != null && EventHeap.heapSize != 0) {
                            for (int k = 1; k < EventHeap.heapSize + 1; k++) {
                                if (EventHeap.heap[k].x == node.x && EventHeap.heap[k].y == node.y) {
                                    sameInHeap = EventHeap.heap[k];
                                    break;
                                }
                            }
                        }
                        PathNode existingNode = sameInHeap;
                        if (sameInHeap == null) {
                            node.parent = best;
                            node.gCost = gDist;
                            node.hCost = distance(node.x - destRow, node.y - destCol);
                            node.fCost = node.gCost + node.hCost;
                            EventHeap.enqueue(node);
                        } else if (gDist < existingNode.gCost) {
                            existingNode.parent = best;
                            existingNode.gCost = gDist;
                            existingNode.hCost = distance(existingNode.x - destRow, existingNode.y - destCol);
                            existingNode.fCost = existingNode.gCost + existingNode.hCost;
                        }
                    }
                }
            }

            PathNode target = best;
            Slot tableRef = ring;
            ring.index += 1;
            PathNode prev = tableRef.state.link;
            tableRef.state.link = target;
            tableRef.state.link.link = prev;
        }

        return null;
    }

    private static final int distance(int dx, int dy) {
        int copyDx = dx;
        int copyDy = dy;
        return FixedMath.hypotFixed(dx << 12, dy << 12);
    }
}

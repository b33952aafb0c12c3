/**
 * Finds a route between two grid cells with an A* search over `TileMap`, moving in eight
 * directions. Costs are fixed-point values with 12 fractional bits. The open set is a 1-based
 * binary min-heap on `fCost` kept in `OpenList`'s static fields and reset on each call. The closed
 * set is a list chained through `link`. The result is the start node with `link` leading to the
 * destination, or null if no path is found; `x` is the row, checked against the map height, and
 * `y` is the column.
 */
public final class PathFinder {
	
    public static final PathNode findPath(int startRow, int startCol, int destRow, int destCol) {
        // The heap is shared static state, and it is replaced here so every search starts with an
        // empty, 1024-slot open list.
        OpenList.heap = new PathNode[1024];
        OpenList.heapSize = 0;
        ClosedList closed = new ClosedList();
        PathNode start = new PathNode();
        start.x = startRow;
        start.y = startCol;
        start.gCost = 0;
        start.hCost = distance(start.x - destRow, start.y - destCol);
        start.fCost = start.gCost + start.hCost;
        start.parent = null;
        OpenList.enqueue(start);

        while (OpenList.heapSize != 0) {
            PathNode best;
            if (OpenList.heapSize != 0) {
                // pop the node with the lowest cost from the binary heap
                PathNode top = OpenList.heap[1];
                // Pop: the last element moves to the root and sinks toward the smaller child.
                // `child+1` is read only when `child` is not the last slot.
                OpenList.heap[1] = OpenList.heap[OpenList.heapSize];
                int child;
                for (int pos = 1; pos << 1 <= OpenList.heapSize; pos = child) {
                    if ((child = pos << 1) != OpenList.heapSize && OpenList.heap[child].fCost > OpenList.heap[child + 1].fCost) {
                        child++;
                    }
                    if (OpenList.heap[pos].fCost <= OpenList.heap[child].fCost) {
                        break;
                    }
                    PathNode swap = OpenList.heap[pos];
                    OpenList.heap[pos] = OpenList.heap[child];
                    OpenList.heap[child] = swap;
                }
                OpenList.heapSize--;
                best = top;
            } else {
                best = null;
            }

            if (best.x == destRow && best.y == destCol) {
                // Walks the parent chain back from the destination, pointing each parent's `link`
                // at its child and clearing `parent`. The start node is returned as the head of a
                // forward list.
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

                    // The centre cell, cells off the map and unwalkable cells are skipped;
                    // diagonal steps are allowed.
                    if ((center.x != nx || center.y != ny) && nx >= 0 && ny >= 0 && nx < TileMap.height() && ny < TileMap.width() && !TileMap.isUnwalkable(nx, ny)) {
                        neighbors[count] = new PathNode();
                        neighbors[count].x = nx;
                        neighbors[count].y = ny;
                        ++count;
                    }
                }
            }

            for (int i = 0; i < neighbors.length; ++i) {
                PathNode node;

                if ((node = neighbors[i]) != null) {
                    // skip nodes that are already in the closed list
                    boolean inPath = false;
                    if (closed.count != 0) {
                        // Entries are compared through `entry.link`, so only nodes after the head
                        // are matched.
                        for (PathNode entry = closed.head; entry.link != null; entry = entry.link) {
                            if (entry.link.x == node.x && entry.link.y == node.y) {
                                inPath = true;
                                break;
                            }
                        }
                    }
                    if (!inPath) {
                        // Step cost is the fixed-point distance for a straight or diagonal offset
                        // of one tile.
                        int gDist = best.gCost + distance(node.x - best.x, node.y - best.y);
                        if (TileMap.isReserved(node.x, node.y)) {
                            int height = TileMap.height();
                            int width = TileMap.width();
                            // Because `+` binds tighter than `<<`, this is (height+width)<<12, so
                            // a 20×30 map adds 204800. Reserved cells stay reachable but cost far
                            // more to cross.
                            int penalty = height + width << 12;
                            gDist += penalty;
                        }

                        PathNode sameInHeap = null;
                        if (node != null && OpenList.heapSize != 0) {
                            // Linear scan of heap slots 1 to `heapSize` for a node at the same
                            // cell.
                            for (int k = 1; k < OpenList.heapSize + 1; k++) {
                                if (OpenList.heap[k].x == node.x && OpenList.heap[k].y == node.y) {
                                    sameInHeap = OpenList.heap[k];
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
                            OpenList.enqueue(node);
                        } else if (gDist < existingNode.gCost) {
                            existingNode.parent = best;
                            existingNode.gCost = gDist;
                            existingNode.hCost = distance(existingNode.x - destRow, existingNode.y - destCol);
                            existingNode.fCost = existingNode.gCost + existingNode.hCost;
                        }
                    }
                }
            }

            // The expanded node goes to the front of the closed list, right after its head.
            closed.count += 1;
            PathNode prev = closed.head.link;
            closed.head.link = best;
            closed.head.link.link = prev;
        }

        // Reached when the open list empties without popping the destination.
        return null;
    }

    private static final int distance(int dx, int dy) {
        // Converts tile deltas to fixed point before taking their length.
        return FixedMath.hypotFixed(dx << 12, dy << 12);
    }
}

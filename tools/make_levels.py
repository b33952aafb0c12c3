#!/usr/bin/env python3
"""Writes the level data resource 65537 (src/main/resources/1/1) in the format GameLevel.loadLevel reads:
a count byte, one int per level (offset of the level from the end of its own int), then per level
columns, rows, the tiles (row by row) and the objects 0..8. Maps 0..6 are the worlds, 7 the prebuilt
endless map. Run from the repository root: python3 tools/make_levels.py"""
import os
import struct

W, H = 16, 20
# tiles GameLevel/TileMap treat as open ground (TileMap.tileCosts 0), the rest are blocked
WALKABLE = {7, 10, 25, 28} | set(range(36, 89))
# piece footprints as in Entity (rows of 5 around the anchor): '#' solid, 's' seat
SMALL = "".join([".....", ".....", ".s#s.", "..s..", "....."])
BIG = "".join([".....", ".....", ".###.", ".sss.", "....."])
FOOT = {t: (BIG if t in (1, 3, 4) else SMALL) for t in range(10)}
# piece type -> (object, variant) as GameLevel.loadLevel maps them back
OBJ = {0: (1, 0), 1: (1, 1), 3: (1, 2), 4: (1, 3), 5: (2, 0), 6: (2, 1), 7: (2, 2), 2: (3, 0), 9: (4, None)}
TL, TR, L, R, BL, BR, TOP_L, TOP_R, BIG_BR = (5, 5), (10, 5), (4, 8), (11, 8), (4, 13), (10, 14), (4, 2), (10, 2), (9, 13)
# the worlds' maps hold the band stand and one seated ride: the player's build has to win the goals
PIECES = [[(5, L), (7 if n == 5 else 0, TR)] for n in range(7)] + [
    [(5, L), (0, TR), (4, BL), (3, BIG_BR), (2, R), (9, TOP_R), (6, TOP_L), (7, TL)],
]


def cells(t, x, y):
    for i, c in enumerate(FOOT[t]):
        if c != '.':
            yield x + i % 5 - 2, y + i // 5 - 2, c


def level(n):
    world = n % 7
    grass, path, edge = 36 + 2 * world, 37 + 2 * world, world
    tiles = [[grass] * W for _ in range(H)]
    for x in range(W):
        tiles[0][x] = tiles[1][x] = tiles[H - 1][x] = edge
    for y in range(H):
        tiles[y][0] = tiles[y][W - 1] = edge
    # a hedge with a three-wide gate over the entry: a big piece there would cut the route
    for x in range(1, W - 1):
        tiles[17][x] = grass if 6 <= x <= 8 else edge
    for y in (17, 18, 19):
        tiles[y][7] = path
    # the path loop and the no-build strips over it
    strips = [(7, 4, 1, 13), (2, 4, 12, 1), (2, 4, 1, 13), (13, 4, 1, 13), (2, 16, 12, 1)]
    routes = [[(7, 19), (7, 16), (2, 16), (2, 4), (13, 4), (13, 16), (7, 17)]]
    if world >= 3:
        strips.append((0, 10, 16, 1))
        routes.append([(0, 10), (7, 10), (13, 10), (13, 4), (2, 4), (2, 10)])
    for sx, sy, sw, sh in strips:
        for x in range(sx, sx + sw):
            for y in range(sy, sy + sh):
                tiles[y][x] = path
    objs = []
    for sx, sy, sw, sh in strips:
        objs.append([7, sx, sy, sw, sh])
    for r, points in enumerate(routes):
        for p, (x, y) in enumerate(points):
            objs.append([6, x, y, r, p])
    objs.append([8, 0, 0, W, H, 0, 15])
    taken = set()
    for t, (x, y) in PIECES[n]:
        for cx, cy, c in cells(t, x, y):
            assert tiles[cy][cx] in WALKABLE and tiles[cy][cx] != path and (cx, cy) not in taken, (n, t)
            taken.add((cx, cy))
        obj, variant = OBJ[t]
        objs.append([obj, x, y] + ([] if variant is None else [variant]))
    for k, (x, y) in enumerate([(0, 4), (0, 15), (15, 6), (15, 13), (3, 0), (12, 1)]):
        objs.append([5, x, y, (world * 4 + k) % 30])
    check_routes(tiles, routes, taken, PIECES[n])
    out = bytes([W, H]) + bytes(v for row in tiles for v in row)
    out += struct.pack('>h', len(objs)) + bytes(v for o in objs for v in o)
    return out


def check_routes(tiles, routes, taken, pieces):
    solid = {(cx, cy) for t, (x, y) in pieces for cx, cy, c in cells(t, x, y) if c == '#'}
    open_ = {(x, y) for y in range(H) for x in range(W) if tiles[y][x] in WALKABLE and (x, y) not in solid}
    for points in routes:
        start = points[0]
        seen, todo = {start}, [start]
        while todo:
            x, y = todo.pop()
            for dx in (-1, 0, 1):
                for dy in (-1, 0, 1):
                    q = (x + dx, y + dy)
                    if q in open_ and q not in seen:
                        seen.add(q)
                        todo.append(q)
        assert all(p in seen for p in points), points


def main():
    blobs = [level(n) for n in range(len(PIECES))]
    head = 1 + 4 * len(blobs)
    data, offsets, pos = b'', b'', head
    for s, blob in enumerate(blobs):
        offsets += struct.pack('>i', pos - (1 + 4 * (s + 1)))
        pos += len(blob)
        data += blob
    path = os.path.join('src', 'main', 'resources', '1', '1')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(bytes([len(blobs)]) + offsets + data)


if __name__ == '__main__':
    main()

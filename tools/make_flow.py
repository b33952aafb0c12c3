#!/usr/bin/env python3
"""Writes the screen flow (resource 65538) in the format AnimatedSprite reads. Run from anywhere.

Header: map size, exit command, map (list per command, +256 = resume without set-up), list count, menus,
custom screens, pairs, per list its loading phase (15 none), per list its record offset, first list.
Menu record: short count, then shorts: next (-3 back), set-up steps, root, mode, items, flags, style,
left and right soft key, then title and items: title 0 sid flags | image title 1 sid flags id_hi id_lo | slot 2 ord sid cmd type |
option 3 ord sid cmd n sids.. | level 4 ord sid cmd max. Custom screen row: next, set-up steps, root (bytes).
Pair: list if the handler's isFeatureEnabled(pair) holds, list if not."""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', '1', '2')
MENUS, CUSTOM, PAIRS = 24, 23, 12
EXIT = 67
RESUME = 256
commands = {0: 31, 10: 20, 11: 15, 13: 44, 14: 44, 15: 17, 16: 33 + RESUME, 17: 4, 21: 33, 22: 33 + RESUME,
	23: 42, 25: 41, 26: 52, 27: 41, 28: 42, 29: 0, 44: 41, 60: 32, 61: 55, 62: 21, 63: 27, 64: 4, 65: 1,
	66: 3, EXIT: 9, 68: 7, 69: 46, 70: 26, 71: 48, 72: 10, 74: 12, 75: 24, 76: 37, 78: 33}
commands.update({c: 33 for c in range(5, 10)})
commands.update({c: 16 for c in range(35, 43)})
phases = {0: 0, 21: 7, 25: 4, 26: 4, 48: 3, 33: 5, 41: 6, 42: 6, 44: 6, 45: 6}


def title(sid, flags=1):
	return [0, sid, flags]


def image(sid, rid, flags=1):
	return [1, sid, flags, rid >> 16, rid & 0xffff]


def slot(ord, sid, cmd, kind=0):
	return [2, ord, sid, cmd, kind]


def option(ord, sid, cmd, sids):
	return [3, ord, sid, cmd, len(sids)] + sids


def level(ord, sid, cmd, top):
	return [4, ord, sid, cmd, top]


def menu(items, next=-3, steps=0, root=0, mode=0, flags=1, style=2, keys=(0, 5), count=None):
	n = count or max([0] + [i[1] + 1 for i in items if i[0] >= 2])
	return [next, steps, root, mode, n, flags, style, keys[0], keys[1]] + sum(items, [])


menus = {
	0: menu([slot(0, 215, 60), slot(2, 19, 61), slot(3, 2, 10), slot(4, 3, 62), slot(5, 32, 63), slot(8, 4, 64),
		slot(11, 7, 65), slot(13, 8, 66), slot(15, 6, EXIT)], steps=4, root=1, keys=(0, 6)),
	1: menu([title(7), slot(0, 216, -1, 1)], mode=1, flags=0, keys=(-1, 5)),
	3: menu([image(8, 65541), slot(0, 10, -1, 1), slot(1, 11, -1, 1), slot(2, 12, -1, 1)], mode=1, flags=0, keys=(-1, 5)),
	4: menu([title(4), level(5, 16, -1, 4), slot(6, 17, 68)]),
	7: menu([title(18), slot(0, 21, 17), slot(1, 22, -3)]),
	9: menu([title(15), slot(0, 21, 69), slot(1, 22, -3)]),
	10: menu([title(4), option(0, 16, -1, [27, 28, 29, 30, 31]), slot(1, 7, 65)], next=11),
	12: menu([title(44), slot(0, 21, 22), slot(1, 22, -3)]),
	15: menu([title(9), slot(0, 50, -1, 1), slot(1, 52, -1, 1), slot(2, 53, -1, 1), slot(3, 33, 16), slot(4, 34, 21),
		slot(5, 4, 72), slot(6, 36, 74), slot(7, 41, 29)], next=16),
	16: menu([title(39)] + [slot(i, sid, 5 + i) for i, sid in enumerate([45, 47, 48, 49, 54])] + [slot(5, 40, -1, 1)]),
	17: menu([title(172), slot(0, 43, -1, 1), slot(1, 55, -1, 1), slot(2, 56, 76)], next=76, keys=(0, -1)),
	20: menu([title(2)] + [slot(0, 147, 35)] + [slot(i + 1, 140 + i, 36 + i) for i in range(7)], next=29, root=1),
	21: menu([title(3), slot(0, 25, 75), slot(1, 26, -1)]),
}
# custom screens 24..46: next command, set-up steps, root
custom = {24: (-1, 0, 0), 25: (70, 0, 0), 26: (71, 0, 0), 27: (-1, 2, 0), 30: (29, 0, 0), 31: (29, 0, 1),
	32: (-1, 2, 0), 33: (-1, 14, 1), 34: (29, 0, 0), 35: (27, 0, 0), 36: (78, 0, 0), 37: (10, 0, 0),
	41: (-1, 0, 0), 42: (-1, 0, 0), 44: (-1, 0, 0), 45: (-1, 0, 0), 46: (-1, 0, 0)}
# pairs 47..58: (list if enabled, list if not)
pairs = {48: (30, 50), 50: (34, 0), 51: (35, 41), 52: (36, 33), 55: (45, 51)}


def build():
	size = max(commands) + 1
	head = bytearray([size, EXIT])
	for c in range(size):
		head += struct.pack('>h', commands.get(c, -1))
	total = MENUS + CUSTOM + PAIRS
	head += bytes([total, MENUS, CUSTOM, PAIRS])
	head += bytes(phases.get(i, 15) for i in range(total))
	body = bytearray()
	start = len(head) + 2 * total + 1
	offsets = []
	for i in range(total):
		offsets.append(start + len(body))
		if i < MENUS:
			rec = menus.get(i, menu([], root=1))
			body += struct.pack('>H', len(rec)) + b''.join(struct.pack('>h', v) for v in rec)
		elif i < MENUS + CUSTOM:
			row = custom.get(i, (-1, 0, 0))
			body += bytes([len(row)] + [v & 255 for v in row])
		else:
			body += bytes(pairs.get(i, (0, 0)))
	return bytes(head) + b''.join(struct.pack('>h', o) for o in offsets) + bytes([25]) + bytes(body)


if __name__ == '__main__':
	os.makedirs(os.path.dirname(OUT), exist_ok=True)
	open(OUT, 'wb').write(build())

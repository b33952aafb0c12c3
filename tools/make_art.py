#!/usr/bin/env python3
"""Writes the placeholder art: one plain rectangle of one colour per sprite (SpriteDefinition format, see DrawList.java),
with the frames and boxes its callers read, and the two PNG images. Run from anywhere; writes src/main/resources."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
ANCHORS = {'tl': (0, 0), 'tc': (.5, 0), 'tr': (1, 0), 'c': (.5, .5), 'bl': (0, 1), 'bc': (.5, 1), 'br': (1, 1)}
# seven-segment digits 0..9 and a dash; segments a b c d e f g
SEGS = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg', 'g']
sprites = {}


def spr(rid, w, h, anchor='c', color=0x808080, frames=1, boxes=(), ms=150, loop=True, outline=False, colors=None):
	ax, ay = ANCHORS[anchor] if isinstance(anchor, str) else (None, None)
	off = (int(w * ax), int(h * ay)) if ax is not None else anchor
	sprites[rid] = dict(w=w, h=h, off=off, frames=frames, boxes=list(boxes), ms=ms, loop=loop,
		cmds=[[(3 if outline else 2, (colors or [color] * frames)[f], 0, 0, w, h)] for f in range(frames)])


def digits(rid, w, h, color):
	"""Ten digits and a dash as segment boxes (Renderer.drawDigits reads them) filled in one colour."""
	t, m = max(1, w // 4), h // 2
	seg = {'a': (0, 0, w, t), 'b': (w - t, 0, t, m), 'c': (w - t, m, t, h - m), 'd': (0, h - t, w, t),
		'e': (0, m, t, h - m), 'f': (0, 0, t, m), 'g': (0, m - t // 2, w, t)}
	spr(rid, w, h, 'tl', color, 11)
	s = sprites[rid]
	s['fboxes'] = [[seg[c] for c in SEGS[d]] for d in range(11)]
	s['cmds'] = [[(2, color) + seg[c] for c in SEGS[d]] for d in range(11)]


def row(n, right, y, w, h, step):
	"""n digit boxes, box 0 the rightmost (GameScreens.drawNumber puts the lowest digit in box 0)."""
	return [(right - w - step * i, y, w, h) for i in range(n)]


def encode(s):
	n = s['frames']
	d = bytearray([3, n, 1 if s['loop'] and n > 1 else 0, 0])
	d += struct.pack('>4h', s['off'][0], s['off'][1], s['w'], s['h'])
	d += bytes([255] * n)
	d += b''.join(struct.pack('>H', s['ms'] if n > 1 else 0) for _ in range(n))
	d.append(0)  # no layers
	for f in range(n):
		d.append(len(s['cmds'][f]))
		for c in s['cmds'][f]:
			d += bytes([c[0], c[1] >> 16 & 255, c[1] >> 8 & 255, c[1] & 255]) + struct.pack('>4h', *c[2:])
		boxes = s.get('fboxes', [s['boxes']] * n)[f]
		d.append(len(boxes))
		for b in boxes:
			d += struct.pack('>4h', *b)
	return bytes(d)


def png(w, h, rgb):
	def chunk(t, b):
		return struct.pack('>I', len(b)) + t + b + struct.pack('>I', zlib.crc32(t + b) & 0xffffffff)
	raw = b''.join(b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w for _ in range(h))
	return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
		chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


# map tiles (Camera), 20x20 from their top-left
for i in range(88):
	spr(65666 + i, 20, 20, 'tl', [0x5c9a3c, 0x6aa845, 0xb89a62, 0x4a7fc0, 0x7d7d7d, 0x3d7a2c][i % 6])
# visitors (FrameTable tiles): kind colour, feet at the origin, a 4-frame walk; its length is getCost
VISITOR = [0xd04040, 0x40a0d0, 0xd0a020, 0x9040c0, 0x40c080, 0xe07020, 0xc0c0c0, 0, 0x806040]
for kind, first in enumerate([131191, 131249, 131307, 131365, 131423, 131481, None, None, 131539]):
	if first is not None:
		for rid in range(first, first + (58 if kind < 8 else 17)):
			spr(rid, 12, 18, 'bc', VISITOR[kind], 4)
# pieces (FrameTable animations), centred on their footprint (Entity.draw)
PIECES = [(65754, 65759), (65779, 65784), (65762, 65766), (65773, 65778), (65767, 65772), (65760, 65761), (65785, 65786)]
for k, (a, b) in enumerate(PIECES):
	for rid in range(a, b + 1):
		spr(rid, 36, 36, 'c', [0x2060c0, 0xc02060, 0x20a0a0, 0xa0a020, 0x6020c0, 0xffd700, 0x804020][k], 2, ms=300)
for rid in [131083] + list(range(131122, 131161)):
	spr(rid, 30, 30, 'c', 0x508050, 2, ms=300)
# map objects (FrameTable.singles): frame 1 shows in the second phase
for rid in range(131161, 131191):
	spr(rid, 18, 18, 'bc', 0x6b4a2a, 2, ms=500, loop=False)
# list items: shadow, pay, stalled, attached, ring dot, others
spr(131561, 14, 6, 'c', 0x303030)
spr(131562, 16, 16, 'bc', 0xffe040, 4, ms=250, loop=False)
for rid in (131563, 131564, 131565, 131566):
	spr(rid, 8, 8, (4, 28), {131563: 0xff4040, 131564: 0x40ff40, 131565: 0x4040ff, 131566: 0xffffff}[rid], 2)
for rid in list(range(131074, 131083)) + list(range(131084, 131090)) + list(range(131091, 131104)) + list(range(65795, 65801)):
	spr(rid, 16, 16, 'c', 0xa0a0ff, 2)
spr(131090, 6, 6, 'c', 0x00ff00)
spr(131104, 4, 4, 'c', 0xffffa0, 4)  # EffectPool particle

# in-game HUD (GameScreen.sprites, index: id); top bar 24 high, bottom bar 28 high, boxes relative to the origin
BAR, BAR2, STRIP, DIG, SDIG = 0x203060, 0x304880, 0x506080, 0xffffff, 0xffff80
spr(131568, 40, 24, 'tl', BAR)
spr(131567, 6, 24, 'tl', BAR2)
spr(131569, 6, 24, 'tr', BAR2)
spr(131571, 40, 28, 'bl', BAR)
spr(131570, 6, 28, 'bl', BAR2)
spr(131572, 6, 28, 'br', BAR2)
spr(131576, 16, 16, 'tl', STRIP)
spr(131575, 6, 16, 'tr', BAR2)
spr(131577, 6, 16, 'tl', BAR2)
spr(131623, 12, 20, 'c', 0xffa000, 4, loop=False)
spr(131624, 12, 20, 'c', 0xffa000, 4, loop=False)
ARROWS = [(-118, -84, 14, 24), (104, -84, 14, 24)]
spr(131590, 240, 66, (120, 96), 0x182848, boxes=[(-120, -96, 240, 66), (-100, -90, 50, 56), (-25, -90, 50, 56), (50, -90, 50, 56)] + ARROWS)
spr(131601, 44, 44, 'c', 0x60a0e0, 10)
spr(131591, 240, 96, (120, 124), 0x182848, boxes=[(-110, -118, 60, 60), (-40, -118, 80, 60), (50, -118, 60, 60), (-60, -54, 120, 22)] + ARROWS)
spr(131592, 240, 96, (120, 124), 0x182848, boxes=[(-110, -118, 60, 60), (-100, -56, 200, 26)] + ARROWS)
spr(131578, 50, 20, 'tc', 0x101830, boxes=[(-22, 4, 7, 11), (-13, 4, 7, 11), (4, 4, 7, 11), (13, 4, 7, 11)])
digits(131579, 7, 11, DIG)
spr(131580, 60, 20, (118, 0), 0x101830, boxes=row(6, -62, 4, 7, 11, 9))
digits(131582, 7, 11, DIG)
for rid, up in ((131594, 1), (131596, 1), (131595, 0), (131597, 0)):
	spr(rid, 40, 14, (20, 34 if up else -20), 0x101830, 2, boxes=row(5, 17, -31 if up else 23, 5, 7, 6))
spr(131598, 20, 20, 'c', 0x00ff00, outline=True)
spr(131600, 20, 20, 'c', 0xff0000, outline=True)
spr(131599, 20, 20, 'c', 0xffff00, outline=True)
spr(131581, 80, 20, (-36, 0), 0x101830, boxes=row(7, 114, 4, 7, 11, 9))
for rid in (131583, 131584, 131585):
	spr(rid, 88, 20, (-30, 0), 0x101830, boxes=row(3, 116, 2, 5, 7, 6) + row(3, 86, 2, 5, 7, 6) + [(34, 12, 80, 6)])
spr(131573, 80, 24, 'tc', BAR2)
spr(131574, 40, 24, 'tl', BAR)
for rid in range(131614, 131621):
	spr(rid, 24, 20, 'tc', 0x80c0ff, 2)
spr(131589, 60, 20, (116, 0), 0x101830, boxes=row(4, -58, 4, 7, 11, 9))
for rid in (131604, 131605, 131606, 131608, 131603):
	spr(rid, 40, 40, 'tc', 0xe0a040, 2)
for rid in (131607, 131609, 131610, 131611, 131613, 131612):
	spr(rid, 24, 20, 'tc', 0x80c0ff, 2)
spr(131602, 44, 44, 'c', 0xc0e060, 30)
spr(131593, 40, 40, 'c', 0x808080)
spr(131586, 80, 6, 'tl', 0x40e040)
digits(131587, 5, 7, SDIG)
spr(65568, 40, 16, 'tl', 0x102040)
spr(131588, 40, 20, 'tc', 0x101830, boxes=row(2, 14, 6, 5, 7, 6))
spr(131621, 40, 40, 'c', 0x808080)

# menus and screens (GameScreens.sprites, hudSprites, titleSprite)
spr(65616, 480, 200, (0, 100), 0x3a6a9a, 2, ms=400, boxes=[(30 + 62 * i, -60 + 50 * (i % 2), 36, 36) for i in range(7)] + [(0, 0, 0, 0)] * 3 + [(0, -100, 480, 200)])
for rid in (65618, 65619, 65617, 65620):
	spr(rid, 20, 20, 'c', {65618: 0x808080, 65619: 0x606060, 65617: 0xffd700, 65620: 0x40e040}[rid], 2)
spr(65625, 6, 16, 'tr', BAR2)
spr(65623, 6, 16, 'tl', BAR2)
spr(65624, 16, 16, 'tl', STRIP)
spr(65628, 40, 60, 'bl', 0x604020, boxes=[(0, -60, 40, 60)])
spr(65629, 40, 60, 'bl', 0x604020)
spr(65631, 40, 60, 'br', 0x604020)
for rid, a, w, h in ((65632, 'tc', 160, 60), (65633, 'c', 140, 140), (65635, 'tc', 160, 60), (65637, 'tl', 40, 30), (65638, 'tl', 60, 60),
		(65639, 'tr', 80, 80), (65643, 'tl', 40, 40), (65641, 'bl', 40, 40), (65640, 'tc', 160, 60), (65646, 'bc', 200, 100), (65645, 'tc', 160, 60),
		(65649, 'bc', 200, 100), (65648, 'tc', 160, 60), (65651, 'tl', 40, 20), (65650, 'bc', 120, 60)):
	spr(rid, w, h, a, 0x406080 + (rid & 15) * 0x0a0a04)
spr(65626, 12, 20, 'c', 0xffa000, 4, loop=False)
spr(65627, 12, 20, 'c', 0xffa000, 4, loop=False)
for rid in (65630, 65634, 65636, 65642, 65644, 65647, 65652):  # stars won per world
	spr(rid, 60, 20, 'c', 0xffd700, 10)
spr(65653, 240, 100, 'bc', 0x182848, boxes=[(-110, -95, 60, 30), (-100, -60, 200, 20), (-100, -36, 200, 20), (60, -95, 40, 30)])
spr(65654, 30, 24, 'c', 0x80c0ff, 4)
spr(65655, 40, 40, 'c', 0x808080)
# results (36 + 3 * (subMode - 1)): the panel, success and failure; boxes 14 message, 15.. hits, 21.. targets, 27 title
RESULT = [(0, 0, 0, 0)] * 28
RESULT[14] = (-100, 150, 200, 24)
RESULT[15:18] = row(3, -10, 186, 7, 11, 9)
RESULT[21:24] = row(3, 60, 186, 7, 11, 9)
RESULT[27] = (-100, 40, 200, 20)
for rid in range(65656, 65665):
	spr(rid, 220, 200, (110, -20), [0x304060, 0x30a040, 0xa03030][(rid - 65656) % 3], 2, ms=400, boxes=RESULT if (rid - 65656) % 3 == 0 else ())
spr(65665, 200, 60, (100, -70), 0x202840, boxes=row(7, 90, 74, 7, 11, 9) + row(7, 90, 104, 7, 11, 9))
for rid in range(65588, 65594):
	spr(rid, 60, 40, 'br', 0x6080a0, 2, boxes=[(-50, -36, 40, 30)])
spr(65560, 200, 80, 'c', 0, 2, colors=[0x203060, 0x40a0e0], boxes=[(-90, -36, 180, 20), (-90, -10, 180, 40)])
# intro and logo animations (FlowHandler): the logo plays once, then the flow moves on
spr(65561, 160, 80, 'c', 0x2050a0, 4, ms=500, loop=False)
spr(65557, 160, 80, 'c', 0xa05020, 4, ms=500, loop=False)
spr(65559, 240, 40, 'tc', 0x203060, 2, ms=400)
spr(65558, 240, 40, 'bc', 0x203060, 2, ms=400)
# ListMenu frames (cursor bar, plain bar, title bar), borders, focus borders, scroll arrows (3 animations each)
for i, (w, h, a) in enumerate([(16, 20, 'tl'), (6, 20, 'tl'), (6, 20, 'tr'), (16, 20, 'tl'), (6, 20, 'tl'), (6, 20, 'tr'), (16, 18, 'tl'), (6, 18, 'tl'), (6, 18, 'tr')]):
	spr(65596 + i, w, h, a, [0x3060c0, 0x4070d0, 0x4070d0, 0x283850, 0x304060, 0x304060, 0x203060, 0x304880, 0x304880][i], boxes=[(0, 0, w, h)])
for base, color in ((65605, 0x8090b0), (65569, 0xffd040)):
	for i, (w, h, a) in enumerate([(8, 3, 'tl'), (3, 3, 'tl'), (3, 3, 'tr'), (8, 3, 'bl'), (3, 3, 'bl'), (3, 3, 'br'), (3, 8, 'tl'), (3, 8, 'tr')]):
		spr(base + i, w, h, a, color)
for base in (65577, 65580):
	spr(base, 12, 8, 'tl', 0xc0c0c0, 2, ms=300)
	spr(base + 1, 12, 8, 'tl', 0xffffff, 2, ms=100, loop=False)
	spr(base + 2, 12, 8, 'tl', 0xffd040, 2, ms=150)

if __name__ == '__main__':
	for rid, s in sprites.items():
		path = os.path.join(OUT, str(rid >> 16), str(rid & 0xffff))
		os.makedirs(os.path.dirname(path), exist_ok=True)
		open(path, 'wb').write(encode(s))
	for rid, w, h, rgb in ((65541, 64, 32, 0xffffff), (65542, 240, 320, 0x2a4a6a)):
		open(os.path.join(OUT, str(rid >> 16), str(rid & 0xffff)), 'wb').write(png(w, h, rgb))
	print(len(sprites), 'sprites, 2 images')

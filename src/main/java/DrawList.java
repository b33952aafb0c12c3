// One frame of a sprite definition: its draw commands and its boxes (relative to the anchor).
public final class DrawList {
	int[][] commands;
	Box[] boxes;

	DrawList(boolean empty) {
		if (empty) {
			commands = new int[0][];
			boxes = new Box[0];
		}
	}

	// command count, commands, box count, boxes (x, y, w, h); numbers are bytes when compact, else shorts.
	// 1 image: x, y, image id (int), flip; 9 sub-sprite: x, y, sprite id (int); 7 clip: x, y, w, h;
	// 2 fill rect, 3 rect, 4 line, 5 oval: rgb (3 bytes), 4 numbers; other: rgb, point count, points
	final int read(byte[] data, int pos, boolean compact, boolean deferred) {
		int step = compact ? 1 : 2;
		int n = data[pos++] & 255;
		commands = new int[n][];
		for (int i = 0; i < n; i++) {
			int type = data[pos++];
			int[] cmd;
			int at = 1;
			if (type == 1 || type == 7 || type == 9) {
				cmd = new int[5];
			} else {
				int rgb = (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
				int points = type >= 2 && type <= 5 ? 0 : data[pos++] & 255;
				cmd = new int[points > 0 ? 3 + 2 * points : 6];
				cmd[1] = rgb;
				cmd[2] = points;
				at = points > 0 ? 3 : 2;
			}
			cmd[0] = type;
			for (int end = type == 7 || at > 1 ? cmd.length : 3; at < end; at++, pos += step) {
				cmd[at] = num(data, pos, compact);
			}
			if (type == 1) {
				cmd[3] = AnimatedSprite.readInt(data, pos);
				cmd[4] = data[pos + 4];
				pos += 5;
				if (!deferred) {
					DrawUtil.getImage(cmd[3]);
				}
			} else if (type == 9) {
				cmd[4] = AnimatedSprite.readInt(data, pos);
				pos += 4;
				if (!deferred) {
					DrawUtil.getSprite(cmd[4]);
				}
			}
			commands[i] = cmd;
		}
		boxes = new Box[data[pos++] & 255];
		for (int i = 0; i < boxes.length; i++, pos += 4 * step) {
			boxes[i] = new Box(num(data, pos, compact), num(data, pos + step, compact), num(data, pos + 2 * step, compact), num(data, pos + 3 * step, compact));
		}
		return pos;
	}

	private static int num(byte[] data, int pos, boolean compact) {
		return compact ? data[pos] : (short) (data[pos] << 8 | data[pos + 1] & 255);
	}
}

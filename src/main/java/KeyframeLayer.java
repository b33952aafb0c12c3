// One keyframed layer of a sprite definition: key start times, modes (0 blend to the next, 1 hold) and values.
public final class KeyframeLayer {
	int kind;
	int count;
	int[] ids;
	byte[] flags;
	int[] secondary;

	KeyframeLayer(int kind, int count) {
		this.kind = kind;
		this.count = count;
	}

	// key count, then per key: start (u16), mode (byte), value (colour layer: int, others: byte or short)
	final int read(byte[] data, int pos, boolean compact) {
		int n = data[pos++] & 255;
		ids = new int[n];
		flags = new byte[n];
		secondary = new int[n];
		for (int i = 0; i < n; i++) {
			// Start is big-endian unsigned, for example bytes 0x01 0x2C give 300.
			ids[i] = (data[pos++] & 255) << 8 | data[pos++] & 255;
			flags[i] = data[pos++];
			if (kind == 0) {
				secondary[i] = AnimatedSprite.readInt(data, pos);
				pos += 4;
			} else {
				// A compact value is one signed byte. Otherwise it is a signed big-endian 16-bit
				// value.
				secondary[i] = compact ? data[pos++] : (short) (data[pos++] << 8 | data[pos++] & 255);
			}
		}
		return pos;
	}
}

import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	GameScreen2 owner;
	byte[] data;
	private short[] indexMap;
	short[] offsets;
	byte[] kinds;
	int currentIndex;
	int activeIndex;
	ListMenu currentFrame;
	short[] nextList;
	short[] order;
	ListMenu[] frames;
	short[][] frameData;
	short[][] animRows;
	short[][] pairRows;
	int staticCount;
	int baseCount;
	int animCount;
	int totalCount;
	boolean playing;
	boolean recording;
	short[] history;
	int historyLen;
	boolean timed;
	int duration;
	int totalTime;
	int pendingTicks;
	int loopLength;
	int elapsed;
	boolean reversed;
	short[] fillOrder;
	byte[] savedFrames;
	boolean[] visited;
	boolean finished;
	long startMillis;

	public AnimatedSprite(int data2, GameScreen2 handler2) {
		currentIndex = activeIndex = -1;
		load(data2, handler2);
	}

	private void load(int resId, GameScreen2 handler2) {
		owner = handler2;
		byte[] data2 = MainCanvas.loadBytes(resId);
		data = data2;

		int mapSize = data2[0] & 0xFF;
		int pos = 2;
		indexMap = new short[mapSize];
		for (int i = 0; i < mapSize; ++i) {
			indexMap[i] = (short) (((data2[pos++] & 0xFF) << 8) | (data2[pos++] & 0xFF));
		}

		visited = new boolean[data2[pos++] & 0xFF];
		staticCount = data2[pos++] & 0xFF;
		baseCount = staticCount;
		animCount = data2[pos++] & 0xFF;
		totalCount = baseCount + animCount;
		int pairCount = data2[pos++] & 0xFF;
		int total = staticCount + animCount + pairCount;

		kinds = new byte[total];
		for (int i = 0; i < total; ++i) {
			kinds[i] = data2[pos++];
		}
		offsets = new short[total];
		for (int i = 0; i < total; ++i) {
			offsets[i] = (short) (((data2[pos++] & 0xFF) << 8) | (data2[pos++] & 0xFF));
		}

		activeIndex = data2[pos] & 0xFF;
		frames = new ListMenu[staticCount];
		frameData = new short[staticCount][];
		animRows = new short[animCount][];
		pairRows = new short[pairCount][];
		savedFrames = new byte[staticCount];

		int listIdx = staticCount;

		for (int i = 0; i < animCount; ++i) {
			loadAnimRow(listIdx++);
		}

		for (int i = 0; i < pairCount; ++i) {
			loadPairRow(listIdx++);
		}

		history = new short[staticCount + pairCount + animCount];
		historyLen = 0;
		recording = false;
	}

	boolean isStatic(int idx) {
		return idx < staticCount;
	}

	static int loadImages(byte[] data2, int pos, int count, Image[][] images, Sprite[] sprites) {
		images[0] = null;
		sprites[0] = null;
		int[] imgIds = new int[count];
		byte[] types = new byte[count];
		boolean hasIds = false;
		boolean useSprite = false;

		for (int i = 0; i < count; ++i) {
			imgIds[i] = readInt(data2, pos);
			pos += 4;
			hasIds = !hasIds && imgIds[i] == -1 ? false : true;
			types[i] = data2[pos++];
			useSprite = !useSprite && types[i] != 2 && types[i] != 3 ? false : true;
		}

		if (hasIds) {
			if (useSprite) {
				sprites[0] = new Sprite(SpriteLoader.loadSprites(imgIds), true);
			} else {
				images[0] = new Image[count];
				for (int i = 0; i < count; ++i) {
					Image img = null;
					if (types[i] == 0) {
						img = MainCanvas.loadImage(imgIds[i]);
					} else if (types[i] == 1) {
						img = SpriteLoader.loadImage(imgIds[i]);
					}
					images[0][i] = img;
				}
			}
		}
		return pos;
	}

	void loadAnimRow(int listIdx) {
		byte[] d = data;
		int pos = offsets[staticCount + (listIdx - baseCount)];
		int len = d[pos++] & 0xFF;
		short[] row = new short[len];
		for (int j = 0; j < len; ++j) {
			row[j] = toShortIndex(d[pos++]);
		}
		animRows[listIdx - baseCount] = row;
	}

	static short toShortIndex(byte b) {
		short val = (short) (b & 0xFF);
		return val == 255 ? (short) -1 : val;
	}

	public static int readInt(byte[] data, int pos) {
		int value = data[pos++] << 24;
		value |= (data[pos++] & 0xFF) << 16;
		value |= (data[pos++] & 0xFF) << 8;
		return value | (data[pos] & 0xFF);
	}

	void loadPairRow(int listIdx) {
		byte[] d = data;
		int pos = offsets[staticCount + animCount + (listIdx - totalCount)];
		short[] row = new short[2];
		row[0] = toShortIndex(d[pos++]);
		row[1] = toShortIndex(d[pos]);
		pairRows[listIdx - totalCount] = row;
	}

	void applyCommand(int cmdCode) {
		short topOfStackIndex = -1;
		if (historyLen > 0) {
			topOfStackIndex = history[historyLen - 1];
		}

		if (cmdCode == -1) {
		} else if (cmdCode == -2) {
			if (nextList != null && nextList.length > 0) {
				int nextCmd = nextList[0];
				applyCommand(nextCmd);
				return;
			}
		} else if (cmdCode == -3) {
			playing = false;
			activeIndex = topOfStackIndex;
			--historyLen;
			return;
		} else if (cmdCode >= 0) {
			short listId = indexMap[cmdCode];
			if (listId != -1) {
				short newIdx = (short) listId;
				playing = true;
				activeIndex = newIdx;
				if (isStatic(currentIndex)) {
					ListMenu frame = currentFrame;
					savedFrames[currentIndex] = (byte) frame.cursorIndex;
				}
				if (topOfStackIndex == newIdx) {
					playing = false;
					--historyLen;
				} else if (recording) {
					history[historyLen++] = (short) currentIndex;
				}
			}
			owner.handleCommand(cmdCode);
			return;
		}
	}

	void releaseFrame(int listIdx) {
		if (frames[listIdx] != null) {
			frames[listIdx].dispose();
			frames[listIdx] = null;
		}
	}

	public final int getProgress() {
		if (!timed) {
			return -1;
		}
		return finished ? 100 : (reversed ? 100 - elapsed + totalTime * elapsed / duration : totalTime * (100 - elapsed) / duration);
	}
}

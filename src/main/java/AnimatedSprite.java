/*
 * Runs a screen flow read from one resource: a header maps command codes to entries, and each
 * entry is a static screen or menu, a row of follow-on commands, or a two-way branch. update moves
 * currentIndex toward activeIndex. It first runs loading phases and set-up steps through the
 * FlowHandler in 40 ms slices, then shows the target, and after that turns the handler's screen
 * result and menu events into commands. applyCommand changes activeIndex and keeps a back history.
 * keyEvent and paint pass input and drawing to the handler and the current ListMenu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	FlowHandler owner;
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
	// loading phase in force, the one being loaded (-1: the list's own set-up steps), the menu's sound item
	int phase = -1;
	int loadPhase;
	int soundItem;

	/**
	 * Both indexes start at -1 so nothing counts as shown; load then sets activeIndex to the start
	 * entry from the header, so the first update enters it.
	 */
	public AnimatedSprite(int data2, FlowHandler handler2) {
		currentIndex = activeIndex = -1;
		load(data2, handler2);
	}

	private void load(int resId, FlowHandler handler2) {
		owner = handler2;
		byte[] data2 = MainCanvas.loadBytes(resId);
		data = data2;

		// Header layout: byte 0 is the command map size and byte 1 a command code used on exit and
		// menu cancel. Then come the map as big-endian shorts, the visited-table size, the static,
		// row and pair counts, one kind byte and one offset short per entry, and the start entry.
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
		// Entries are numbered static first (0 to staticCount-1), then rows up to totalCount-1,
		// then pairs; isStatic, getRow and the pair lookup in update all rely on this order.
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

		// Rows and pairs are parsed here at once, while static records are parsed lazily in
		// getRow.
		int listIdx = staticCount;

		for (int i = 0; i < animCount; ++i) {
			loadAnimRow(listIdx++);
		}

		for (int i = 0; i < pairCount; ++i) {
			loadPairRow(listIdx++);
		}

		// The history has one slot per entry.
		history = new short[staticCount + pairCount + animCount];
		historyLen = 0;
		recording = false;
	}

	boolean isStatic(int idx) {
		return idx < staticCount;
	}

	/**
	 * Reads count records of a four-byte image id plus a type byte and returns the position after
	 * them. hasIds turns true once any id is not -1, and useSprite once any type is 2 or 3. All
	 * ids then go to one Sprite; otherwise each type 0 or 1 gets an image from its loader and
	 * other types get null. Results come back in slot 0 of the two arrays, which stays null when
	 * every id is -1.
	 */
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
		// baseCount equals staticCount, so this reads offsets[listIdx]; a row is a length byte
		// followed by one command byte each.
		int pos = offsets[staticCount + (listIdx - baseCount)];
		int len = d[pos++] & 0xFF;
		short[] row = new short[len];
		for (int j = 0; j < len; ++j) {
			row[j] = toShortIndex(d[pos++]);
		}
		animRows[listIdx - baseCount] = row;
	}

	/**
	 * Byte 255 becomes -1 and 0 to 254 stay as they are, so rows can hold a none marker: 0xFF
	 * gives -1, 0x05 gives 5.
	 */
	static short toShortIndex(byte b) {
		short val = (short) (b & 0xFF);
		return val == 255 ? (short) -1 : val;
	}

	/**
	 * Big-endian signed read; the top byte is not masked so its sign carries, e.g. 00 00 01 02
	 * gives 258 and FF FF FF FF gives -1.
	 */
	public static int readInt(byte[] data, int pos) {
		int value = data[pos++] << 24;
		value |= (data[pos++] & 0xFF) << 16;
		value |= (data[pos++] & 0xFF) << 8;
		return value | (data[pos] & 0xFF);
	}

	void loadPairRow(int listIdx) {
		byte[] d = data;
		// A pair is two bytes, the entries taken when the handler answers yes or no.
		int pos = offsets[staticCount + animCount + (listIdx - totalCount)];
		short[] row = new short[2];
		row[0] = toShortIndex(d[pos++]);
		row[1] = toShortIndex(d[pos]);
		pairRows[listIdx - totalCount] = row;
	}

	/**
	 * -1 does nothing and -2 follows the first value of the shown entry's row. -3 returns to the
	 * last recorded entry. Codes of 0 or more go through indexMap to a target and always reach the
	 * handler's handleCommand.
	 */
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
				short newIdx = listId;
				playing = true;
				activeIndex = newIdx;
				// The cursor of the menu being left is kept so buildMenu can scroll back to it
				// later.
				if (isStatic(currentIndex)) {
					ListMenu frame = currentFrame;
					savedFrames[currentIndex] = (byte) frame.cursorIndex;
				}
				// Going to the entry on top of the history counts as going back: it is popped
				// instead of pushed and playing is cleared. E.g. A pushes itself on the way to B,
				// then a command from B to A pops it.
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

	// per frame: finish moving to activeIndex (loading steps sliced to 40 ms), then run the list
	public final void update(int dt) {
		// Steps stop once 40 ms have passed and resume on the next call, so a long transition
		// spreads over frames while paint shows its progress.
		long stop = System.currentTimeMillis() + 40;
		while (activeIndex != currentIndex || timed) {
			// Masking drops the 256 resume flag, leaving the entry number.
			int id = activeIndex & 255;
			if (timed) {
				if (System.currentTimeMillis() > stop) {
					return;
				}
				if (loadPhase >= 0) {
					owner.runLoadStep(loadPhase, totalTime);
				} else {
					owner.runSetupStep(id, totalTime);
				}
				// totalTime counts steps run. At duration, set-up steps end by showing the entry,
				// while a loading phase just ends, and the loop handles the same target again with
				// that phase now in force.
				if (++totalTime >= duration) {
					timed = false;
					if (loadPhase < 0) {
						show(id);
					}
				}
				continue;
			}
			if (currentIndex >= 0) {
				leave();
			}
			// The low four bits of the kind are the entry's loading phase, 15 meaning none; a new
			// phase first releases the old phase's assets.
			int p = kinds[id] & 15;
			if (p != 15 && p != phase) {
				if (phase >= 0) {
					owner.releaseAssets(phase);
				}
				phase = p;
				startSteps(p, owner.getLoadSteps(p));
			} else if (id >= totalCount) {
				// a pair branches on the handler's answer
				short[] row = pairRows[id - totalCount];
				activeIndex = row[owner.isFeatureEnabled(id) ? 0 : 1];
			} else {
				// 256 added to a list id enters it without set-up once it has been set up (resume)
				startSteps(-1, activeIndex > 255 && visited[id] ? 0 : getRow(id)[1]);
				// With no set-up steps the entry is shown at once; otherwise the timed branch
				// shows it after its last step.
				if (!timed) {
					show(id);
				}
			}
		}
		// The handler's per-frame result is itself a command code, so -1 leaves the flow as it is.
		applyCommand(owner.updateScreen(currentIndex, dt));
		int[] event;
		if (activeIndex == currentIndex && currentFrame != null && (event = currentFrame.updateAnimation(dt)) != null) {
			// Event type 1 is a selection with a command. Any other event runs the header command
			// from byte 1 when the handler allows it, or else the entry's next command.
			if (event[0] == 1) {
				// Selecting the sound item stores its chosen option as the sound level and saves
				// it to the record store.
				if (currentFrame.cursorIndex == soundItem) {
					Device.soundLevel = currentFrame.selectedIndexes[soundItem];
					Device.writeRecord("sound", new byte[] {(byte) Device.soundLevel}, 0);
				}
				applyCommand(event[1]);
			} else {
				applyCommand(owner.canSelect(currentIndex, 1) ? data[1] : -2);
			}
		}
	}

	private void startSteps(int p, int count) {
		// A count of zero or less leaves timed off, so the caller shows the entry directly.
		loadPhase = p;
		duration = count;
		totalTime = 0;
		elapsed = 0;
		timed = count > 0;
	}

	// a custom screen's row or a menu's head: next command, set-up steps, root (entering it clears the history)
	private short[] getRow(int id) {
		// A static record is a big-endian count followed by that many signed shorts, parsed once
		// and cached, e.g. bytes 00 02 00 05 FF FF give {5, -1}.
		if (isStatic(id)) {
			if (frameData[id] == null) {
				int pos = offsets[id];
				short[] rec = new short[((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF)];
				for (int i = 0; i < rec.length; i++) {
					pos += 2;
					rec[i] = (short) ((data[pos] << 8) | (data[pos + 1] & 0xFF));
				}
				frameData[id] = rec;
			}
			return frameData[id];
		}
		return animRows[id - baseCount];
	}

	/**
	 * When the entry reached by the header command is the one being left, the handler is told,
	 * along with the playing flag.
	 */
	private void leave() {
		if (isStatic(currentIndex)) {
			savedFrames[currentIndex] = (byte) currentFrame.cursorIndex;
			releaseFrame(currentIndex);
			currentFrame = null;
		}
		if (indexMap[data[1]] == currentIndex) {
			owner.confirmExit(playing);
		}
		currentIndex = -1;
	}

	private void show(int id) {
		// Resetting activeIndex to the plain id clears the 256 flag and ends update's loop.
		activeIndex = currentIndex = id;
		visited[id] = true;
		short[] row = getRow(id);
		nextList = row;
		// A non-zero root value empties the back history.
		if (row[2] != 0) {
			historyLen = 0;
		}
		recording = isStatic(id) && owner.isNavigationKey(id);
		Device.reset();
		if (isStatic(id)) {
			currentFrame = frames[id] = buildMenu(id, row);
			currentFrame.reset();
		}
		owner.enterScreen(playing ? 1 : 0, id, currentFrame);
		// startMillis starts the delay keyEvent waits out before taking keys.
		startMillis = System.currentTimeMillis();
		Device.frameTime = owner.getFrameTime(id);
	}

	// menu record: next, steps, root, mode, item count, flags, style, left and right soft key, then title and items
	private ListMenu buildMenu(int id, short[] rec) {
		ListMenu panel = new ListMenu();
		owner.setPanelCell(panel, rec[3], rec[4], rec[5]);
		owner.setPanelMode(panel, rec[6]);
		soundItem = -1;
		// Items follow the nine header values: kind, an ordinal for kinds 2 and up, a label id (-1
		// for none) and a command, then kind-specific values.
		int pos = 9;
		while (pos < rec.length) {
			int kind = rec[pos++];
			// kinds 0 and 1 are the title (text, image), the others items at their ordinal
			int ord = kind < 2 ? -1 : rec[pos++];
			String label = rec[pos] == -1 ? null : owner.getLabel(id, rec[pos], ord);
			int command = rec[pos + 1];
			pos += 2;
			if (kind == 0) {
				owner.addTextItem(panel, label, null, command);
			} else if (kind == 1) {
				// Two shorts are joined as high and low halves; masking stops the low half's sign
				// spreading, e.g. 0x0001 and -1 give 0x0001FFFF.
				owner.addImageItem(panel, label, Device.loadImage(((rec[pos] & 0xFFFF) << 16) | (rec[pos + 1] & 0xFFFF)), command);
				pos += 2;
			} else if (kind == 2) {
				owner.addSlotItem(id, panel, ord, rec[pos++], label, null, null, command);
			} else if (kind == 3) {
				// String ids follow a count; the selection starts at the sound level, capped at
				// the last option.
				String[] options = new String[rec[pos++]];
				for (int i = 0; i < options.length; i++) {
					options[i] = Device.getString(rec[pos++]);
				}
				owner.addOptionItem(id, panel, ord, label, null, null, options, null, null, command);
				if (panel.selectedIndexes != null) {
					panel.selectedIndexes[ord] = Math.min(Device.soundLevel, options.length - 1);
				}
				soundItem = ord;
			} else {
				owner.addMenuItem(id, panel, ord, label, null, null, Device.soundLevel, rec[pos++], command);
				soundItem = ord;
			}
		}
		// Values 7 and 8 are the soft keys for sides 0 and 1; -1 leaves a side unset.
		for (int side = 0; side < 2; side++) {
			if (rec[7 + side] != -1) {
				owner.setPanelValue(panel, rec[7 + side], side);
			}
		}
		owner.layoutPanel(panel);
		// savedFrames starts at 0, so a menu first opens on its first item.
		panel.scrollToItem(savedFrames[id]);
		return panel;
	}

	public final void keyEvent(int key, int type) {
		// Keys are dropped during steps, while a move is pending, before anything is shown, and
		// until the handler's delay has passed since show.
		if (timed || currentIndex < 0 || activeIndex != currentIndex || System.currentTimeMillis() - startMillis < owner.getDelay(currentIndex)) {
			return;
		}
		owner.handleInput(currentIndex, key, type);
		if (currentFrame != null) {
			currentFrame.handleKeyEvent(key, type);
		}
	}

	public final void paint(Graphics g) {
		if (timed) {
			owner.drawProgress(g, getProgress());
		} else if (currentFrame != null) {
			owner.renderWithPanel(currentIndex, g, currentFrame);
		} else if (currentIndex >= 0) {
			owner.renderScreen(currentIndex, g);
		}
	}

	public final int getProgress() {
		if (!timed) {
			return -1;
		}
		// E.g. with reversed and finished off and elapsed 0, 3 steps of 12 give 300 / 12 = 25
		// percent.
		return finished ? 100 : (reversed ? 100 - elapsed + totalTime * elapsed / duration : totalTime * (100 - elapsed) / duration);
	}
}

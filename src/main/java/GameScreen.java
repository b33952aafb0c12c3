/*
 * Drives an in-game overlay as a small state machine kept in static fields, where the value of
 * state decides what paint draws and how handleKey reacts. setState switches state, restores or
 * resets the selection, rebuilds the wrapped text through loadTextLines, and puts the slide
 * animations at rest. update advances the shared tick, key cooldowns and slide timers each frame.
 * Keys move through a five-entry menu, a ten-entry buy list, a tile cursor for placing a piece,
 * and piece-picking modes that sell or upgrade pieces of the GameLevel given to setModel. A
 * scrolling message bar shows texts keyed by unlock bits until those bits are recorded.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
	
	/**
	 * Starts at -1, and setModel resets it to -1, so the next setState to any real state counts as
	 * a change and runs its setup.
	 */
	public static int state = -1;
	/**
	 * Sum of every delta passed to advanceTime. It picks animation frames, and divided by 500 it
	 * picks which wrapped label line is shown.
	 */
	private static int tick = 0;
	/**
	 * Grows in update and is zeroed on every handleKey call, so it measures time since the last
	 * key.
	 */
	public static int elapsedTime = 0;
	
	/**
	 * Per-state wrapped texts, each entry an array of lines, filled by loadTextLines and indexed
	 * by selection. States that loadTextLines does not handle keep whatever was built before.
	 */
	private static String[][] hintLines;
	private static String[][] itemLines;
	private static String[][] detailLines;
	/**
	 * Two thirds of the screen width, set in loadSprites; for example 240 gives 160. It sets both
	 * the wrap width and the width of the label strips.
	 */
	private static int textWidth;
	
	/**
	 * Tile coordinates of the placement cursor in state 3. setModel sets both to -1.
	 */
	public static int cursorX;
	public static int pendingCount = 0;
	public static int cursorY;
	public static int targetX;
	public static int targetY;
	public static int spareTimer = 0;
	/**
	 * -1 means the placement check has run for the current cursor tile. A positive value counts
	 * down in update after each cursor move, and while it is not -1 canPlace is stale and the
	 * pending highlight is drawn.
	 */
	private static int moveCooldown = -1;
	/**
	 * Result of the last isValidPlacement run for the cursor tile.
	 */
	private static boolean canPlace = false;
	/**
	 * Slide timers run from 0 up to at least 500. Below 500 the menu icons and arrows animate;
	 * finishSlides parks both at 501 so they draw at rest.
	 */
	public static int secondSlideTimer = 0;
	public static int firstSlideTimer = 0;
	private static GameLevel gameModel;
	/**
	 * 15% of the screen height, for example 320 gives 48.
	 */
	private static int headerHeight = Device.getHeight() * 15 / 100;
	/**
	 * Positions follow the order of the ids array in loadSprites, and every fixed index used below
	 * depends on that order.
	 */
	public static Sprite[] sprites;
	/**
	 * Zeroed on each state change and piece move, set to 2000 when entering state 2, and grown by
	 * update only while below 2500.
	 */
	private static int idleTimer;
	public static int selection;
	/**
	 * Saved from selection whenever setState takes its default branch. In state 3 it holds the
	 * buy-list index of the piece being placed.
	 */
	private static int previousSelection;
	/**
	 * One debounce timer per direction key 1 to 4: handleKey sets it to 200 on an accepted press
	 * and update counts it down.
	 */
	private static int cooldown3 = 0;
	private static int cooldown4 = 0;
	private static int cooldown1 = 0;
	private static int cooldown2 = 0;
	/**
	 * Text of the scrolling bar, its scroll clock, whether it shows, and the unlock bit it belongs
	 * to.
	 */
	private static String message;
	private static int messageOffset = 0;
	private static boolean messageVisible = false;
	private static int messageId;
	private static final int EXIT_KEY = 5;
	private static final int ACTION_KEY = 0;
	
	/**
	 * Binds the level whose pieces and routes the other methods read. It clears the cursor and
	 * selection and resets state to -1, so the following setState runs full setup.
	 */
	public static void setModel(GameLevel model) {
		gameModel = model;
		cursorX = cursorY = -1;
		selection = 0;
		state = -1;
	}
	
	/**
	 * Must run before paint or loadTextLines, because both index sprites by fixed positions and
	 * state 7 wraps text to the width of a box on sprites[54].
	 */
	public static void loadSprites() {
		int[] ids = {
			131568, 131567, 131569, 131571, 131570, 131572,
			131576, 131575, 131577, 131623, 131624, 131590,
			131601, 131591, 131591, 131591, 131578, 131579,
			131580, 131582, 131594, 131596, 131595, 131597,
			131598, 131600, 131599, 131581, 131583, 131584,
			131585, 131573, 131574, 131614, 131615, 131616,
			131617, 131618, 131619, 131620, 131589, 131604,
			131605, 131606, 131608, 131603, 131607, 131609,
			131610, 131611, 131613, 131603, 131612, 131602,
			131592, 131593, 131586, 131587, 65568, 131588,
			131621
		};
		sprites = Renderer.createSprites(ids);
		int screenW = Device.getWidth();
		textWidth = screenW * 2 / 3;
	}
	
	/**
	 * getTextWidth and getPanelWidth both return textWidth.
	 */
	public static int getTextWidth() { return textWidth; }
	
	public static int getPanelWidth() {
		return textWidth;
	}
	
	/**
	 * Rewraps the texts for the current state. setState calls it after selection and
	 * previousSelection are settled, because states 3, 4 and 5 read them.
	 */
	private static void loadTextLines() {
		TextStyle display = GameLevel.display;
		
		if (state == 1) {
			hintLines = new String[1][];
			hintLines[0] = ListMenu.wrapText(GameScreens.getWorldName(-1, true), GameLevel.screen, textWidth);
			// Five menu entries. Entry 4 comes from string 61 and entries 0 to 3 from strings 62
			// to 65, so each index matches the menu selection that leads to it.
			itemLines = new String[5][];
			itemLines[4] = ListMenu.wrapText(Device.getString(61), GameLevel.screen, getPanelWidth());
			itemLines[0] = ListMenu.wrapText(Device.getString(62), GameLevel.screen, getPanelWidth());
			itemLines[1] = ListMenu.wrapText(Device.getString(63), GameLevel.screen, getPanelWidth());
			itemLines[2] = ListMenu.wrapText(Device.getString(64), GameLevel.screen, getPanelWidth());
			itemLines[3] = ListMenu.wrapText(Device.getString(65), GameLevel.screen, getPanelWidth());
		} else if (state == 7) {
			hintLines = new String[1][];
			hintLines[0] = ListMenu.wrapText(Device.getString(66), GameLevel.screen, textWidth);
			itemLines = new String[4][];
			itemLines[0] = ListMenu.wrapText(Device.getString(68), GameLevel.screen, getPanelWidth());
			itemLines[1] = ListMenu.wrapText(Device.getString(70), GameLevel.screen, getPanelWidth());
			itemLines[2] = ListMenu.wrapText(Device.getString(72), GameLevel.screen, getPanelWidth());
			itemLines[3] = ListMenu.wrapText(Device.getString(74), GameLevel.screen, getPanelWidth());
			detailLines = new String[4][];
			// Detail texts are wrapped in the display style to the width of box 1 of that sprite
			// rather than to textWidth.
			Box panel = sprites[54].getBox(1);
			detailLines[0] = ListMenu.wrapText(Device.getString(69), display, panel.width);
			detailLines[1] = ListMenu.wrapText(Device.getString(71), display, panel.width);
			detailLines[2] = ListMenu.wrapText(Device.getString(73), display, panel.width);
			detailLines[3] = ListMenu.wrapText(Device.getString(75), display, panel.width);
		} else if (state == 2) {
			hintLines = new String[1][];
			hintLines[0] = ListMenu.wrapText(Device.getString(62), GameLevel.screen, textWidth);
			itemLines = new String[10][];
			// Only column 1 is filled. paintPanel draws labels[1] as the cost text, and column 0
			// stays null.
			detailLines = new String[10][2];
			for (int i = 0; i < 10; i++) {
				itemLines[i] = ListMenu.wrapText(FrameTable.getLabel(i, 0), display, textWidth);
				// Inserts the cost of buy-list entry i at level 0 into format string 67.
				detailLines[i][1] = Device.format(Device.getString(67), new String[]{ Entity.getCost(i, 0) + "" });
			}
		} else if (state == 3) {
			hintLines = new String[1][];
			// The label of the type chosen in the buy list; setState has already copied selection
			// into previousSelection before calling here.
			hintLines[0] = ListMenu.wrapText(FrameTable.getLabel(previousSelection, 0), GameLevel.screen, textWidth);
		} else if (state == 6) {
			hintLines = new String[1][];
			hintLines[0] = ListMenu.wrapText(Device.getString(65), GameLevel.screen, textWidth);
		} else if (state == 4) {
			hintLines = new String[1][];
			hintLines[0] = ListMenu.wrapText(Device.getString(64), GameLevel.screen, textWidth);
			// Sized to pieceCount and indexed like gameModel.pieces, so selection can index it
			// directly. Null pieces leave null entries.
			itemLines = new String[gameModel.pieceCount][];
			detailLines = new String[gameModel.pieceCount][];
			for (int i = 0; i < gameModel.pieceCount; i++) {
				Entity piece = gameModel.pieces[i];
				if (piece != null) {
					itemLines[i] = ListMenu.wrapText(FrameTable.getLabel(piece.getType(), piece.getLevel()),
						GameLevel.screen, textWidth);
				}
			}
		} else if (state == 5) {
			hintLines = new String[1][];
			hintLines[0] = ListMenu.wrapText(Device.getString(63), GameLevel.screen, textWidth);
			itemLines = new String[gameModel.pieceCount][];
			detailLines = new String[gameModel.pieceCount][];
			for (int i = 0; i < gameModel.pieceCount; i++) {
				Entity piece = gameModel.pieces[i];
				if (piece != null) {
					itemLines[i] = ListMenu.wrapText(FrameTable.getLabel(piece.getType(), piece.getLevel()),
						GameLevel.screen, textWidth);
				}
			}
		}
	}
	
	/**
	 * Acts only when next differs from state. The restore rules put the cursor on the menu entry
	 * that leads to the state being left, for example 6 back to 1 gives 3 and 4 back to 1 gives 2.
	 * Going from 3 to 2 restores the buy-list index saved on the way in. Any other change saves
	 * selection into previousSelection and starts at 0.
	 */
	public static void setState(int next) {
		int previous = state;
		if (next != state) {
			state = next;
			if (next == 2 && previous == 3) {
				selection = previousSelection;
			} else if (state == 1 && previous == 6) {
				selection = 3;
			} else if (state == 1 && previous == 2) {
				selection = 0;
			} else if (state == 1 && previous == 4) {
				selection = 2;
			} else if (state == 1 && previous == 5) {
				selection = 1;
			} else if (state == 1 && previous == 7) {
				selection = 0;
			} else if (state == 7 && previous == 1) {
				// Entering the track list from the menu preselects the current track.
				selection = FlowHandler.getTrack();
			} else {
				previousSelection = selection;
				selection = 0;
			}
			// The sell and upgrade modes override the selection with the first piece that
			// qualifies for that mode.
			if (state == 4 || state == 5) {
				selection = findFirstPiece(0, state == 4, state == 5);
			}
			loadTextLines();
			if (state == 3) {
				// Entering placement delays the first validity check by 2000 so the cursor shows
				// as pending.
				moveCooldown = 2000;
			}
			idleTimer = 0;
			if (state == 2) {
				idleTimer = 2000;
			}
			// Until unlock bit 512 is recorded, each return to the menu shows its hint message.
			if (state == 1 && !GameScreens.hasUnlock(512)) {
				showMessage(512);
			}
		}
		// Runs even when the state did not change, so calling setState with the current state
		// still stops any slide.
		finishSlides(true, true);
	}
	
	/**
	 * Draws the overlay for the current state. States 0, 6, 8 and 9 to 13 draw only bars, while 1,
	 * 2 and 7 add the sliding panel. States 3, 4 and 5 draw markers over the map at screen
	 * positions, which are world positions minus the camera scroll.
	 */
	public static void paint(Graphics g) {
		
		if (state == 1) {
			// The top bar icon is chosen by world, at offset 33 in sprites.
			paintTopBar(g, null, sprites[33 + GameState.world], GameLevel.screen, -1, -1, -1, true, -1);
			paintBottomBar(g, itemLines[selection], GameLevel.screen, false, -1);
			paintPanel(g, GameLevel.screen, null, selection);
		} else if (state == 0) {
			paintTopBar(g, null, sprites[33 + GameState.world], GameLevel.screen, -1, -1, -1, true, -1);
		} else if (state == 7) {
			paintTopBar(g, null, sprites[46], GameLevel.screen, -1, -1, -1, true, -1);
			paintBottomBar(g, itemLines[selection], GameLevel.screen, false, -1);
			paintPanel(g, GameLevel.display, detailLines[selection], selection);
		} else if (state == 2) {
			paintTopBar(g, null, sprites[47], GameLevel.screen, -1, -1, -1, true, -1);
			paintBottomBar(g, itemLines[selection], GameLevel.screen, false, -1);
			paintPanel(g, GameLevel.storage, detailLines[selection], selection);
		} else if (state == 5) {
			Entity target = gameModel.pieces[selection];
			int sx = TileMap.toTileScaled(target.getX() + target.getOffsetX(false)) - Camera.getScrollX();
			int sy = TileMap.toTileScaled(target.getY() + target.getOffsetY(false)) - Camera.getScrollY();
			int marker = 20;
			// Switches to the alternate marker when the default one would reach into the top bar,
			// which is measured by the height of sprites[31].
			if (sy - sprites[marker].getHeight() < sprites[31].getHeight()) {
				marker = 22;
			}
			sprites[marker].setFrame(tick % sprites[marker].getFrameCount());
			sprites[marker].draw(g, sx, sy);
			// Shows the price of the next level, which handleKey charges on upgrade.
			GameScreens.drawNumber(g, sprites[marker], sprites[57], 0, 5,
				Entity.getCost(target.getType(), target.getLevel() + 1), sx, sy, false);
			g.setColor(65280);
			int startRange, endRange;
			// Type 9 previews its special range; every other type previews its normal range.
			if (target.getType() == 9) {
				startRange = TileMap.toTileScaled(Entity.getSpecialRange(target.getType(), target.getLevel()));
				endRange = TileMap.toTileScaled(Entity.getSpecialRange(target.getType(), target.getLevel() + 1));
			} else {
				startRange = TileMap.toTileScaled(Entity.getRange(target.getType(), target.getLevel()));
				endRange = TileMap.toTileScaled(Entity.getRange(target.getType(), target.getLevel() + 1));
			}
			// the upgrade preview ring grows from the current range to the next one
			int radius = startRange + (endRange - startRange) * (tick % 500) / 500;
			Sprite bar = FrameTable.getListItem(28);
			Entity.drawRange(g, sx, TileMap.toTileScaled(target.getY() + target.getOffsetY(false)) - Camera.getScrollY(),
				radius, Renderer.arcLength(startRange, bar.getWidth() * 3), tick, true);
			paintTopBar(g, null, sprites[48], GameLevel.screen, -1, -1, -1, true, -1);
			paintBottomBar(g, itemLines[selection], GameLevel.screen, false, -1);
		} else if (state == 4) {
			Entity target = gameModel.pieces[selection];
			int sx = TileMap.toTileScaled(target.getX() + target.getOffsetX(false)) - Camera.getScrollX();
			int sy = TileMap.toTileScaled(target.getY() + target.getOffsetY(false)) - Camera.getScrollY();
			// The sell mode draws the current range without growth, then the sell value on the
			// marker.
			int baseRange = TileMap.toTileScaled(Entity.getRange(target.getType(), target.getLevel()));
			Sprite bar = FrameTable.getListItem(28);
			Entity.drawRange(g, sx, sy, baseRange, Renderer.arcLength(baseRange, bar.getWidth() * 3), tick, true);
			int marker = 21;
			if (sy - sprites[marker].getHeight() < sprites[31].getHeight()) {
				marker = 23;
			}
			sprites[marker].setFrame(tick % sprites[marker].getFrameCount());
			sprites[marker].draw(g, sx, sy);
			GameScreens.drawNumber(g, sprites[marker], sprites[57], 0, 5,
				Entity.getSellValue(target.getType(), target.getLevel()), sx, sy, false);
			paintTopBar(g, null, sprites[49], GameLevel.screen, -1, -1, -1, true, -1);
			paintBottomBar(g, itemLines[selection], GameLevel.screen, false, -1);
		} else if (state == 6) {
			paintTopBar(g, null, sprites[50], GameLevel.screen, -1, -1, -1, true, -1);
			paintBottomBar(g, null, null, false, -1);
		} else if (state == 8) {
			paintBottomBar(g, null, null, false, -1);
		} else if (state == 9 || state == 10 || state == 11 || state == 13 || state == 12) {
			paintBottomBar(g, null, null, false, -1);
			paintTopBar(g, null, null, null, 0, GameState.getPoints(false), 1, true, -1);
		} else if (state == 3) {
			// Tiles are 20 pixels, so adding 10 centres the drawing on the tile: cursorX 3 with
			// scroll 0 gives 70.
			int px = cursorX * 20 - Camera.getScrollX() + 10;
			int py = cursorY * 20 - Camera.getScrollY() + 10;
			Entity.drawPreview(g, previousSelection, 0, px, py, tick);
			// Three looks: pending while moveCooldown runs, then one for a valid spot and one for
			// an invalid spot. Colour and highlight sprite follow the same choice.
			if (moveCooldown != -1) {
				g.setColor(16776960);
			} else if (canPlace) {
				g.setColor(65280);
			} else {
				g.setColor(16711680);
			}
			int highlight = 0;
			if (moveCooldown != -1) {
				highlight = 26;
			} else if (canPlace) {
				highlight = 24;
			} else {
				highlight = 25;
			}
			// Walks the 5 by 5 footprint centred on the cursor. It skips cells off the map and
			// cells empty in the piece's footprint, and draws the highlight on each other cell.
			for (int dx = -2; dx <= 2; dx++) {
				for (int dy = -2; dy <= 2; dy++) {
					int tx = cursorX + dx;
					int ty = cursorY + dy;
					if (tx < 0 || tx >= TileMap.height() || ty < 0 || ty >= TileMap.width()
							|| Entity.isFootprintEmpty(previousSelection, dx + 2, dy + 2)) {
						continue;
					}
					sprites[highlight].draw(g, tx * 20 - Camera.getScrollX() + 10,
						ty * 20 - Camera.getScrollY() + 10);
				}
			}
			paintTopBar(g, hintLines[0], null, GameLevel.screen, -1, -1, -1, true, -1);
			paintBottomBar(g, null, null, false, -1);
		}
	}
	
	/**
	 * Tiles the top bar, then fills it. With neither labels nor icon it draws the counters whose
	 * arguments are 0 or more; otherwise it draws a label strip and/or an animated icon. A
	 * negative score means use tick as the animation clock.
	 */
	public static void paintTopBar(Graphics g, String[] labels, Sprite icon,
			TextStyle style, int time, int points, int goal,
			boolean showStats, int score) {
		int screenW = Device.getWidth();
		int screenH = Device.getHeight();
		int tileIdx;
		int tileOffX = 0;
		int timerY = 0;
		if (score < 0) {
			score = tick;
		}
		// With showStats, sprite 32 is tiled across the width and sprite 31 centred; otherwise
		// sprite 0 is tiled with end pieces 1 and 2. tileIdx ends as 31 or 0, and the label strip
		// is later centred on that sprite's height.
		if (showStats) {
			tileIdx = 32;
			while (tileOffX < screenW) {
				sprites[tileIdx].draw(g, tileOffX, 0);
				tileOffX += sprites[tileIdx].getWidth();
			}
			tileIdx = 31;
			sprites[tileIdx].draw(g, screenW / 2, 0);
		} else {
			tileIdx = 0;
			while (tileOffX < screenW) {
				sprites[tileIdx].draw(g, tileOffX, 0);
				tileOffX += sprites[tileIdx].getWidth();
			}
			sprites[1].draw(g, 0, 0);
			sprites[2].draw(g, screenW, 0);
			timerY = 0;
		}
		// Counter mode: each of time, points and goal is drawn only when it is 0 or more, so -1
		// hides it.
		if (labels == null && icon == null) {
			Sprite timerSprite;
			if (time >= 0) {
				timerSprite = sprites[16];
				timerSprite.draw(g, screenW / 2, 0);
				Box minBox = timerSprite.getBox(0);
				int timerBx = screenW / 2 + minBox.x;
				int timerBy = timerY + minBox.y;
				Sprite digitSprite = sprites[17];
				// Four digits from a millisecond time into the four boxes of the timer sprite. For
				// example, 754000 gives 754000 / 600000 = 1, then 154000 / 60000 = 2, then 34000 /
				// 10000 = 3, then 4000 / 1000 = 4, which reads 12:34.
				int mins = time / 600000;
				digitSprite.setFrame(mins);
				digitSprite.draw(g, timerBx, timerBy);

				Box tensBox = timerSprite.getBox(1);
				timerBx = screenW / 2 + tensBox.x;
				timerBy = timerY + tensBox.y;
				digitSprite = sprites[17];
				mins = time % 600000 / 60000;
				digitSprite.setFrame(mins);
				digitSprite.draw(g, timerBx, timerBy);

				Box secTensBox = timerSprite.getBox(2);
				timerBx = screenW / 2 + secTensBox.x;
				timerBy = timerY + secTensBox.y;
				digitSprite = sprites[17];
				mins = time % 60000 / 10000;
				digitSprite.setFrame(mins);
				digitSprite.draw(g, timerBx, timerBy);

				Box secOneBox = timerSprite.getBox(3);
				timerBx = screenW / 2 + secOneBox.x;
				timerBy = timerY + secOneBox.y;
				digitSprite = sprites[17];
				mins = time % 10000 / 1000;
				digitSprite.setFrame(mins);
				digitSprite.draw(g, timerBx, timerBy);
			}
			if (points >= 0) {
				Graphics gfx = g;
				int midX = Device.getWidth();
				sprites[18].draw(gfx, midX / 2, 0);
				GameScreens.drawNumber(gfx, sprites[18], sprites[19], 0, 6, points, midX / 2, 0, true);
			}
			if (goal >= 0) {
				Graphics gfx = g;
				int midX = Device.getWidth();
				// The goal frame sprite is picked by party, counting from index 28.
				int frame = 28 + GameState.party - 1;
				// Modes below 7 show target count, hits and a fill bar; other modes show
				// GameState.getTimer() instead.
				if (GameScreens.getMode() < 7) {
					sprites[frame].draw(gfx, midX / 2, 0);
					GameScreens.drawNumber(gfx, sprites[frame], sprites[57], 0, 3, GameState.targetCount, midX / 2, 0, false);
					int filled = GameState.getPartyHits(false);
					GameScreens.drawNumber(gfx, sprites[frame], sprites[57], 3, 3, filled, midX / 2, 0, false);
					// the fill bar is clipped to the share of targets already hit
					Box fillBox = sprites[frame].getBox(6);
					int totalW = fillBox.width;
					// For example, a box 60 wide with 3 of 4 targets hit gives a fill width of 45.
					int fillW = totalW * filled / GameState.targetCount;
					int pageY = 0;
					gfx.setClip(midX / 2 + fillBox.x, 0, fillW, Device.getHeight());
					sprites[56].draw(gfx, midX / 2 + fillBox.x, pageY + fillBox.y);
					// Restores the full-screen clip so later drawing is not cut.
					gfx.setClip(0, 0, Device.getWidth(), Device.getHeight());
				} else {
					sprites[59].draw(gfx, midX / 2, 0);
					GameScreens.drawNumber(gfx, sprites[59], sprites[57], 0, 2,
						GameState.getTimer(), midX / 2, 0, false);
				}
			}
		} else {
			if (labels != null) {
				// The strip is textWidth wide and centred. The tiles are clipped to it so the last
				// tile does not spill past the end caps.
				int barX = (screenW - textWidth) / 2;
				int tileX = barX;
				int stripY = (sprites[tileIdx].getHeight() - sprites[6].getHeight()) / 2;
				g.setClip(barX, 0, textWidth, screenH);
				while (tileX < barX + textWidth) {
					sprites[6].draw(g, tileX, stripY);
					tileX += sprites[6].getWidth();
				}
				g.setClip(0, 0, screenW, screenH);
				sprites[7].draw(g, barX, stripY);
				sprites[8].draw(g, barX + textWidth, stripY);
				// Multi-line labels cycle every 500 of score: score 1250 with 2 lines gives 1250 /
				// 500 % 2 = 0. Anchor 17 is Graphics.HCENTER | TOP.
				style.drawText(g, labels[score / 500 % labels.length], screenW / 2, stripY, 17);
			}
			if (icon != null) {
				icon.setFrame(score % icon.getFrameCount());
				icon.draw(g, screenW / 2, 0);
			}
			// With an icon and no labels, the attack and score counters are drawn over the bar as
			// well.
			if (labels == null) {
				sprites[40].draw(g, screenW / 2, 0);
				GameScreens.drawNumber(g, sprites[40], sprites[19], 0, 4,
					GameScreens.getAttack(GameState.world), screenW / 2, 0, true);
				sprites[27].draw(g, screenW / 2, 0);
				GameScreens.drawNumber(g, sprites[27], sprites[19], 0, 7,
					GameScreens.getScore(-1), screenW / 2, 0, true);
			}
		}
	}
	
	/**
	 * Tiles the bottom bar and its end caps at the screen bottom, then a label strip like the top
	 * bar's. A negative elapsed means use tick for line cycling.
	 */
	public static void paintBottomBar(Graphics g, String[] labels,
			TextStyle style, boolean showNumbers, int elapsed) {
		if (elapsed < 0) {
			elapsed = tick;
		}
		int screenW = Device.getWidth();
		int screenH = Device.getHeight();
		int tileX = 0;
		while (tileX < screenW) {
			sprites[3].draw(g, tileX, screenH);
			tileX += sprites[3].getWidth();
		}
		sprites[4].draw(g, 0, screenH);
		sprites[5].draw(g, screenW, screenH);
		// While a menu is closing, only the bare bar is drawn and labels are hidden.
		if (MenuScreen.closing) {
			return;
		}
		if (labels != null) {
			int barWidth = textWidth;
			int barX = (screenW - barWidth) / 2;
			int tileX2 = barX;
			// The strip sits 3 pixels below the top edge of the bottom bar sprite.
			int baseY = screenH - sprites[3].getHeight() + 3;
			g.setClip(barX, 0, barWidth, screenH);
			while (tileX2 < barX + barWidth) {
				sprites[6].draw(g, tileX2, baseY);
				tileX2 += sprites[6].getWidth();
			}
			g.setClip(0, 0, screenW, screenH);
			sprites[7].draw(g, barX, baseY);
			sprites[8].draw(g, barX + barWidth, baseY);
			style.drawText(g, labels[elapsed / 500 % labels.length], screenW / 2, baseY, 17);
		}
	}
	
	/**
	 * Draws the selection panel for state 1, a rotating ring of five icons, or for state 2, the
	 * buy-list card. The slide timers decide whether icons are drawn moving or at rest.
	 */
	private static void paintPanel(Graphics g, TextStyle style, String[] labels, int index) {
		if (MenuScreen.closing) {
			return;
		}
		int screenW = Device.getWidth();
		int screenH = Device.getHeight();
		int py = screenH;
		if (state == 1) {
			Sprite panel = sprites[11];
			Box box;
			box = panel.getBox(0);
			// Clips to box 0 so icons sliding past the outer slots are cut off. Boxes 1, 2 and 3
			// give the first, centre and last slots, and icons are sprites 41 to 45 indexed by
			// menu entry.
			g.setClip(screenW / 2 + box.x, py + box.y, box.width, box.height);
			box = panel.getBox(1);
			int midX = screenW / 2 + box.x + box.width / 2;
			int startY = py + box.y;
			box = panel.getBox(2);
			int centerX = screenW / 2 + box.x + box.width / 2;
			int centerY = py + box.y;
			box = panel.getBox(3);
			int bottomX = screenW / 2 + box.x + box.width / 2;
			int bottomY = py + box.y;
			// the five menu icons slide between the three slots while a slide timer runs
			if (firstSlideTimer < 500) {
				int currIdx = index;
				sprites[currIdx + 41].setFrame(tick % sprites[currIdx + 41].getFrameCount());
				sprites[currIdx + 41].draw(g,
					midX + (centerX - midX) * firstSlideTimer / 500,
					startY + (centerY - startY) * firstSlideTimer / 500);
				int prevIdx = (index - 1 + 5) % 5;
				sprites[prevIdx + 41].setFrame(tick % sprites[prevIdx + 41].getFrameCount());
				sprites[prevIdx + 41].draw(g,
					midX + (centerX - midX) * firstSlideTimer / 500 - (centerX - midX),
					startY + (centerY - startY) * firstSlideTimer / 500 - (centerY - startY));
				int nextIdx = (index + 1) % 5;
				sprites[nextIdx + 41].setFrame(tick % sprites[nextIdx + 41].getFrameCount());
				sprites[nextIdx + 41].draw(g,
					centerX + (bottomX - centerX) * firstSlideTimer / 500,
					centerY + (bottomY - centerY) * firstSlideTimer / 500);
				int nnIdx = (index + 2) % 5;
				sprites[nnIdx + 41].setFrame(tick % sprites[nnIdx + 41].getFrameCount());
				sprites[nnIdx + 41].draw(g,
					centerX + (bottomX - centerX) * firstSlideTimer / 500 + (bottomX - centerX),
					centerY + (bottomY - centerY) * firstSlideTimer / 500 + (bottomY - centerY));
			} else if (secondSlideTimer < 500) {
				int currIdx = index;
				sprites[currIdx + 41].setFrame(tick % sprites[currIdx + 41].getFrameCount());
				sprites[currIdx + 41].draw(g,
					bottomX + (centerX - bottomX) * secondSlideTimer / 500,
					bottomY + (centerY - bottomY) * secondSlideTimer / 500);
				int prevIdx = (index - 1 + 5) % 5;
				sprites[prevIdx + 41].setFrame(tick % sprites[prevIdx + 41].getFrameCount());
				sprites[prevIdx + 41].draw(g,
					centerX + (midX - centerX) * secondSlideTimer / 500,
					centerY + (startY - centerY) * secondSlideTimer / 500);
				int nnIdx = (index - 2 + 5) % 5;
				sprites[nnIdx + 41].setFrame(tick % sprites[nnIdx + 41].getFrameCount());
				sprites[nnIdx + 41].draw(g,
					centerX + (midX - centerX) * secondSlideTimer / 500 + (midX - centerX),
					centerY + (startY - centerY) * secondSlideTimer / 500 + (startY - centerY));
				int nextIdx = (index + 1) % 5;
				sprites[nextIdx + 41].setFrame(tick % sprites[nextIdx + 41].getFrameCount());
				sprites[nextIdx + 41].draw(g,
					bottomX + (centerX - bottomX) * secondSlideTimer / 500 + (bottomX - centerX),
					bottomY + (centerY - bottomY) * secondSlideTimer / 500 + (bottomY - centerY));
			} else {
				int currIdx = index;
				sprites[currIdx + 41].setFrame(tick % sprites[currIdx + 41].getFrameCount());
				sprites[currIdx + 41].draw(g, centerX, centerY);
				int prevIdx = (index - 1 + 5) % 5;
				sprites[prevIdx + 41].setFrame(tick % sprites[prevIdx + 41].getFrameCount());
				sprites[prevIdx + 41].draw(g, midX, startY);
				int nextIdx = (index + 1) % 5;
				sprites[nextIdx + 41].setFrame(tick % sprites[nextIdx + 41].getFrameCount());
				sprites[nextIdx + 41].draw(g, bottomX, bottomY);
			}
			g.setClip(0, 0, screenW, screenH);
			paintBars(g, sprites[11], 4, 5);
		} else if (state == 2) {
			Sprite panel = sprites[13];
			Box detailBox;
			panel.draw(g, screenW / 2, py);
			detailBox = panel.getBox(0);
			Sprite indicator = sprites[12];
			// The indicator frame equals the buy-list index and is drawn clipped to box 0.
			indicator.setFrame(index);
			g.setClip(screenW / 2 + detailBox.x, py + detailBox.y,
				detailBox.width, detailBox.height);
			sprites[12].draw(g,
				screenW / 2 + detailBox.x + detailBox.width / 2,
				py + detailBox.y + detailBox.height / 2);
			g.setClip(0, 0, screenW, screenH);
			detailBox = panel.getBox(2);
			Sprite dogImg = sprites[53];
			// The piece icon for the selected type at level 0, centred in box 2.
			dogImg.setFrame(Entity.getIconFrame(selection, 0));
			sprites[53].draw(g,
				screenW / 2 + detailBox.x + detailBox.width / 2,
				py + detailBox.y + detailBox.height / 2);
			detailBox = panel.getBox(3);
			style.drawText(g, labels[1],
				screenW / 2 + detailBox.x + detailBox.width / 2,
				py + detailBox.y, 17);
			// Steps back to the previous selectable index. This ends because isSelectable accepts
			// 0 and 7 in every mode. The arrows are drawn only when some other entry is
			// selectable.
			int nextIdx = (selection + 10 - 1) % 10;
			while (!isSelectable(nextIdx)) {
				nextIdx = (nextIdx + 10 - 1) % 10;
			}
			if (nextIdx != selection) {
				paintBars(g, sprites[13], 4, 5);
			}
		}
	}
	
	/**
	 * Draws the left and right arrows centred in the given panel boxes. Each animates through its
	 * frames while its slide timer runs: with 8 frames, timer 250 gives frame 4. At rest each
	 * shows frame 0.
	 */
	private static void paintBars(Graphics g, Sprite panel, int leftIdx, int rightIdx) {
		int screenW = Device.getWidth();
		int screenH = Device.getHeight();
		Box leftBox = panel.getBox(leftIdx);
		if (firstSlideTimer >= 500) {
			sprites[9].setFrame(0);
		} else {
			sprites[9].setFrame(firstSlideTimer * sprites[9].getFrameCount() / 500);
		}
		sprites[9].draw(g,
			screenW / 2 + leftBox.x + leftBox.width / 2,
			screenH + leftBox.y + leftBox.height / 2);
		Box rightBox = panel.getBox(rightIdx);
		if (secondSlideTimer >= 500) {
			sprites[10].setFrame(0);
		} else {
			sprites[10].setFrame(secondSlideTimer * sprites[10].getFrameCount() / 500);
		}
		sprites[10].draw(g,
			screenW / 2 + rightBox.x + rightBox.width / 2,
			screenH + rightBox.y + rightBox.height / 2);
	}
	
	/**
	 * Per-frame step. It returns state so the caller sees changes made by key handling.
	 */
	public static int update(int elapsed) {
		if (state == 3) {
			// Keeps the camera on the placement cursor.
			Camera.centerOn(cursorX, cursorY, true);
			if (moveCooldown > -1) {
				moveCooldown -= elapsed;
				// The check runs once, on the first frame the countdown passes -1. For example,
				// 2000 with frames of 50 reaches 0 after 40 frames and -50 on the 41st frame,
				// which triggers isValidPlacement.
				if (moveCooldown <= -1) {
					canPlace = isValidPlacement(cursorX, cursorY);
					moveCooldown = -1;
				}
			}
		}
		if (state == 4 || state == 5) {
			Entity target = gameModel.pieces[selection];
			int targetXTile = target.getX();
			int targetYTile = target.getY();
			// Shifting right by 12 turns the piece coordinate into the same unit as the cursor
			// tiles that centerOn receives in state 3.
			Camera.centerOn(targetXTile >> 12, targetYTile >> 12, true);
		}
		advanceTime(elapsed);
		elapsedTime += elapsed;
		if (cooldown1 > 0) {
			cooldown1 -= elapsed;
		}
		if (cooldown2 > 0) {
			cooldown2 -= elapsed;
		}
		if (cooldown3 > 0) {
			cooldown3 -= elapsed;
		}
		if (cooldown4 > 0) {
			cooldown4 -= elapsed;
		}
		// The cap keeps the timer from growing without bound.
		if (idleTimer < 2500) {
			idleTimer += elapsed;
		}
		advanceSlides(elapsed);
		return state;
	}
	
	public static void advanceTime(int delta) {
		tick += delta;
	}
	
	/**
	 * A timer stops growing once it reaches 500, but it can overshoot, for example 480 + 50 = 530.
	 */
	public static void advanceSlides(int delta) {
		if (firstSlideTimer < 500) {
			firstSlideTimer += delta;
		}
		if (secondSlideTimer < 500) {
			secondSlideTimer += delta;
		}
	}
	
	/**
	 * Restarts the chosen timers. handleKey restarts the first on key 1 and the second on key 2,
	 * which picks the slide direction and which arrow animates.
	 */
	public static void resetSlides(boolean reset1, boolean reset2) {
		if (reset1) {
			firstSlideTimer = 0;
		}
		if (reset2) {
			secondSlideTimer = 0;
		}
	}
	
	/**
	 * Sets both timers past 500 whatever the arguments.
	 */
	public static void finishSlides(boolean finish1, boolean finish2) {
		firstSlideTimer = 501;
		secondSlideTimer = 501;
	}
	
	/**
	 * Dispatches one key code for the current state. Codes 1 to 4 are directions, 0 is action and
	 * 5 is exit. Any key zeroes elapsedTime.
	 */
	public static void handleKey(int key) {
		elapsedTime = 0;
		int idx;
		
		// While a menu is closing, direction keys are dropped. Action and exit still reach the
		// state handlers, which check closing themselves.
		if (MenuScreen.closing) {
			if (key == 1 || key == 2 || key == 3 || key == 4) {
				return;
			}
		}
		
		// Debounce: a direction key accepted now is ignored for the next 200 of update time.
		if (key == 1) {
			if (cooldown1 > 0) {
				return;
			}
			cooldown1 = 200;
		}
		if (key == 2) {
			if (cooldown2 > 0) {
				return;
			}
			cooldown2 = 200;
		}
		if (key == 3) {
			if (cooldown3 > 0) {
				return;
			}
			cooldown3 = 200;
		}
		if (key == 4) {
			if (cooldown4 > 0) {
				return;
			}
			cooldown4 = 200;
		}
		
		if (state == 1) {
			if (key == 1) {
				// Wraps over the five entries: 0 with key 1 gives (0 + 4) % 5 = 4.
				selection = ((selection + 5 - 1) % 5);
				if (selection == 6) {
					selection--;
				}
				resetSlides(true, false);
			}
			if (key == 2) {
				selection = (selection + 1) % 5;
				if (selection == 6) {
					selection++;
				}
				resetSlides(false, true);
			}
			if (key == ACTION_KEY && !MenuScreen.closing) {
				// Entry 4 leaves to state 0 only once unlock bit 512 is recorded. Otherwise a
				// dialog is shown.
				if (selection == 4) {
					if (GameScreens.hasUnlock(512)) {
						setState(0);
						clearMessage(524288, true);
					} else {
						MenuScreen.show(210, null,
							new String[]{ Device.getString(195) }, null, -1, 2);
						MenuScreen.dismiss(true);
					}
				} else if (selection == 3) {
					setState(6);
				} else if (selection == 6) {
					if (Device.getSoundLevel() > 0) {
						setState(7);
					} else {
						MenuScreen.show(209, null,
							new String[]{ Device.getString(89) }, null, -1, 2);
						MenuScreen.dismiss(true);
					}
				} else if (selection == 0) {
					// The buy list opens only while fewer than 64 pieces exist. The same limit is
					// checked again before placing.
					if (gameModel.pieceCount < 64) {
						setState(2);
					} else {
						MenuScreen.show(212, null,
							new String[]{ Device.getString(80) }, null, -1, 2);
						MenuScreen.dismiss(true);
					}
				} else if (selection == 2) {
					// The sell and upgrade modes open only if some piece qualifies; otherwise a
					// dialog explains why.
					if (findFirstPiece(0, true, false) >= 0) {
						setState(4);
					} else {
						MenuScreen.show(204, null,
							new String[]{ Device.getString(76) }, null, -1, 2);
						MenuScreen.dismiss(true);
					}
				} else if (selection == 1) {
					if (findFirstPiece(0, false, true) >= 0) {
						setState(5);
					} else {
						MenuScreen.show(205, null,
							new String[]{ Device.getString(77) }, null, -1, 2);
						MenuScreen.dismiss(true);
					}
				}
			}
			// Exit does nothing in the menu.
			if (key == EXIT_KEY) {
				return;
			}
		} else if (state == 7) {
			// Wraps over the four track entries; action plays the selected one.
			int total = itemLines.length;
			if (key == 1) {
				selection = ((selection + total - 1) % total);
				resetSlides(true, false);
			}
			if (key == 2) {
				selection = (selection + 1) % total;
				resetSlides(false, true);
			}
			if (key == ACTION_KEY) {
				FlowHandler.playTrack(selection, 0, 0);
			}
			if (key == EXIT_KEY) {
				setState(1);
				return;
			}
		} else if (state == 8) {
			// Result screens wait for the dialog to finish, then clear the closing flag and record
			// their unlock bit. For state 8 the bit is 2 << mode, so mode 3 gives 16.
			if (key == ACTION_KEY && MenuScreen.isDone()) {
				if (GameScreens.getMode() == 7) {
					setState(0);
					GameState.setTimer(FlowHandler.endlessLength);
				} else {
					setState(1);
				}
				MenuScreen.closing = false;
				GameScreens.addUnlock(2 << GameScreens.getMode(), true, true);
				return;
			}
		} else if (state == 9) {
			if (key == ACTION_KEY && MenuScreen.isDone()) {
				setState(0);
				MenuScreen.closing = false;
				GameScreens.addUnlock(4096, true, true);
				return;
			}
		} else if (state == 11) {
			if (key == ACTION_KEY && MenuScreen.isDone()) {
				setState(0);
				MenuScreen.closing = false;
				GameScreens.addUnlock(65536, true, true);
				return;
			}
		} else if (state == 12) {
			if (key == ACTION_KEY && MenuScreen.isDone()) {
				setState(0);
				MenuScreen.closing = false;
				GameScreens.addUnlock(262144, true, true);
				return;
			}
		} else if (state == 13) {
			if (key == ACTION_KEY && MenuScreen.isDone()) {
				setState(0);
				MenuScreen.closing = false;
				GameScreens.addUnlock(2097152, true, true);
				return;
			}
		} else if (state == 10) {
			if (key == ACTION_KEY && MenuScreen.isDone()) {
				setState(0);
				MenuScreen.closing = false;
				GameScreens.addUnlock(131072, true, true);
				return;
			}
		} else if (state == 2) {
			if (key == 1) {
				// Steps to the next selectable type in the given direction, wrapping at 10. This
				// ends because indices 0 and 7 are always selectable.
				selection = (selection + 10 - 1) % 10;
				while (!isSelectable(selection)) {
					selection = (selection + 10 - 1) % 10;
				}
				resetSlides(true, false);
			}
			if (key == 2) {
				selection = (selection + 1) % 10;
				while (!isSelectable(selection)) {
					selection = (selection + 1) % 10;
				}
				resetSlides(false, true);
			}
			if (key == ACTION_KEY && !MenuScreen.closing) {
				// Placement starts only if the score covers the level-0 cost and fewer than 64
				// pieces exist. Otherwise the dialog reports the cost shortfall first, and the
				// piece limit only when the cost is covered.
				if (Entity.getCost(selection, 0) <= GameScreens.getScore(-1)
						&& gameModel.pieceCount < 64) {
					setState(3);
					if (!GameScreens.hasUnlock(512)) {
						showMessage(1024);
					}
				} else if (Entity.getCost(selection, 0) > GameScreens.getScore(-1)
						|| gameModel.pieceCount >= 64) {
					if (Entity.getCost(selection, 0) > GameScreens.getScore(-1)) {
						MenuScreen.show(206, null,
							new String[]{ Device.format(Device.getString(78),
								new String[]{ Entity.getCost(selection, 0) + "",
									GameScreens.getScore(-1) + "" })}, null, -1, 4);
					} else {
						MenuScreen.show(212, null,
							new String[]{ Device.getString(80) }, null, -1, 2);
					}
					MenuScreen.dismiss(true);
				}
			}
			if (key == EXIT_KEY) {
				setState(1);
				if (!GameScreens.hasUnlock(512)) {
					showMessage(512);
					return;
				}
			}
		} else if (state == 3) {
			// the cursor wraps around and skips tiles where the piece cannot go
			if (key == 1) {
				for (idx = (cursorX - 1 + TileMap.height()) % TileMap.height();
						!TileMap.isOpen(idx, cursorY)
						|| !Entity.canPlaceAt(previousSelection, idx, cursorY);
						idx = (idx - 1 + TileMap.height()) % TileMap.height()) {
				}
				cursorX = idx;
				moveCooldown = 2000;
			}
			if (key == 2) {
				for (idx = (cursorX + 1) % TileMap.height();
						!TileMap.isOpen(idx, cursorY)
						|| !Entity.canPlaceAt(previousSelection, idx, cursorY);
						idx = (idx + 1) % TileMap.height()) {
				}
				cursorX = idx;
				moveCooldown = 2000;
			}
			if (key == 3) {
				for (idx = (cursorY - 1 + TileMap.width()) % TileMap.width();
						!TileMap.isOpen(cursorX, idx)
						|| !Entity.canPlaceAt(previousSelection, cursorX, idx);
						idx = (idx - 1 + TileMap.width()) % TileMap.width()) {
				}
				cursorY = idx;
				moveCooldown = 2000;
			}
			if (key == 4) {
				for (idx = (cursorY + 1) % TileMap.width();
						!TileMap.isOpen(cursorX, idx)
						|| !Entity.canPlaceAt(previousSelection, cursorX, idx);
						idx = (idx + 1) % TileMap.width()) {
				}
				cursorY = idx;
				moveCooldown = 2000;
			}
			if (key == ACTION_KEY && !MenuScreen.closing) {
				// Action during the delay forces the check now instead of waiting for update.
				if (moveCooldown != -1) {
					canPlace = isValidPlacement(cursorX, cursorY);
					moveCooldown = -1;
				}
				if (canPlace && moveCooldown == -1) {
					// Places the piece and re-sorts the pieces by height, then charges the cost
					// and raises world attack by the piece's attack value. It goes back to the buy
					// list and records hint bits 512 and 1024.
					gameModel.addPiece(previousSelection, cursorX, cursorY, true, false);
					gameModel.sortByHeight(gameModel.pieces, true);
					GameScreens.deductScore(Entity.getCost(previousSelection, 0), -1);
					GameScreens.setBaseAttack(GameState.world,
						GameScreens.getAttack(GameState.world) + Entity.getAttackValue(previousSelection),
						null, false);
					setState(2);
					clearMessage(512, false);
					clearMessage(1024, false);
					showMessage(524288);
				} else {
					MenuScreen.show(211, null,
						new String[]{ Device.getString(90) }, null, -1, 4);
					MenuScreen.dismiss(true);
				}
			}
			if (key == EXIT_KEY) {
				setState(2);
				return;
			}
		} else if (state == 4) {
			// Keys 1 and 2 move to the previous and next column and keys 3 and 4 to the piece
			// above and below, as findPieceToward maps them.
			if (key == 1) {
				selection = findPieceToward(2);
				idleTimer = 0;
				resetSlides(true, false);
			} else if (key == 2) {
				selection = findPieceToward(3);
				idleTimer = 0;
				resetSlides(false, true);
			} else if (key == 3) {
				selection = findPieceToward(0);
				idleTimer = 0;
				resetSlides(true, false);
			} else if (key == 4) {
				selection = findPieceToward(1);
				idleTimer = 0;
				resetSlides(false, true);
			} else if (key == ACTION_KEY && !MenuScreen.closing) {
				// Selling: type, level value and position are read before removePiece, so the
				// refund, the attack reduction and the nearest-piece search use the sold piece.
				int type = gameModel.pieces[selection].getType();
				GameScreens.addScore(
					Entity.getSellValue(type, gameModel.pieces[selection].getLevel()), -1);
				int xPos = gameModel.pieces[selection].getX();
				int yPos = gameModel.pieces[selection].getY();
				gameModel.removePiece(selection);
				GameScreens.setBaseAttack(GameState.world,
					GameScreens.getAttack(GameState.world) - Entity.getAttackValue(type), null, false);
				int next = gameModel.findNearestPiece(xPos, yPos, true, false);
				if (next >= 0) {
					// setState(4) does not rebuild text here because the state is unchanged. So
					// loadTextLines runs explicitly for the shorter piece list, and the selection
					// is then moved to the nearest remaining piece.
					setState(4);
					loadTextLines();
					selection = next;
				} else {
					setState(1);
				}
			}
			if (key == EXIT_KEY) {
				setState(1);
				return;
			}
		} else if (state == 5) {
			if (key == 1) {
				selection = findPieceToward(2);
				idleTimer = 0;
				resetSlides(true, false);
			} else if (key == 2) {
				selection = findPieceToward(3);
				idleTimer = 0;
				resetSlides(false, true);
			} else if (key == 3) {
				selection = findPieceToward(0);
				idleTimer = 0;
				resetSlides(true, false);
			} else if (key == 4) {
				selection = findPieceToward(1);
				idleTimer = 0;
				resetSlides(false, true);
			} else if (key == ACTION_KEY) {
				Entity piece = gameModel.pieces[selection];
				// Action while the dialog is closing confirms the upgrade only when isBasicType
				// holds. It charges the next-level cost, upgrades the piece and rewraps its label.
				if (MenuScreen.closing) {
					if (MenuScreen.isBasicType()) {
						GameScreens.deductScore(
							Entity.getCost(piece.getType(), piece.getLevel() + 1), -1);
						piece.upgrade(-1);
						loadTextLines();
						MenuScreen.closing = false;
						gameModel.needsRedraw = true;
						// A piece at level 2 or more cannot be upgraded again, so the selection
						// moves to the nearest piece that still can, or back to the menu if none
						// remains.
						if (piece.getLevel() >= 2) {
							int px = piece.getX();
							int py = piece.getY();
							int next = gameModel.findNearestPiece(px, py, false, true);
							if (next >= 0) {
								setState(5);
								selection = next;
							} else {
								setState(1);
							}
						}
					}
				} else if (piece.getLevel() < 2
						&& Entity.getCost(piece.getType(), piece.getLevel() + 1) <= GameScreens.getScore(-1)) {
					// Format arguments: current label, next label, next cost, and the current
					// level plus 2.
					String[] args = new String[]{
						FrameTable.getLabel(piece.getType(), piece.getLevel()),
						FrameTable.getLabel(piece.getType(), piece.getLevel() + 1),
						Entity.getCost(piece.getType(), piece.getLevel() + 1) + "",
						(piece.getLevel() + 2) + ""
					};
					MenuScreen.show(4, null,
						new String[]{ Device.format(Device.getString(88), args) },
						null, -1, 1);
					MenuScreen.dismiss(true);
				} else if (piece.getLevel() < 2
						&& Entity.getCost(piece.getType(), piece.getLevel() + 1) > GameScreens.getScore(-1)) {
					MenuScreen.show(207, null,
						new String[]{ Device.format(Device.getString(79),
							new String[]{ Entity.getCost(piece.getType(), piece.getLevel() + 1) + "",
								GameScreens.getScore(-1) + "" })}, null, -1, 4);
					MenuScreen.dismiss(true);
				}
			}
			if (key == EXIT_KEY) {
				setState(1);
				return;
			}
		} else if (state == 6) {
			if (key == EXIT_KEY) {
				setState(1);
			}
		}
	}
	
	/**
	 * Which buy-list entries can be chosen in the current mode. Entry 5 never; entries 1, 2, 3 and
	 * 8 from mode 2; entries 4, 6 and 9 from mode 1; entries 0 and 7 always. So mode 0 allows only
	 * 0 and 7.
	 */
	private static boolean isSelectable(int idx) {
		if (idx == 5) {
			return false;
		}
		if (idx == 2 || idx == 1) {
			if (GameScreens.getMode() < 2) {
				return false;
			}
		}
		if (idx == 9 && GameScreens.getMode() < 1) {
			return false;
		}
		if (idx == 6 && GameScreens.getMode() < 1) {
			return false;
		}
		if (idx == 8 && GameScreens.getMode() < 2) {
			return false;
		}
		if (idx == 3 && GameScreens.getMode() < 2) {
			return false;
		}
		if (idx == 4 && GameScreens.getMode() < 1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks whether the held type fits at tile (cx, cy). First, every used footprint cell must be
	 * on the map and be walkable, unreserved and buildable. Then the piece is blocked in, and each
	 * active route must keep a path between its consecutive open points. The early returns happen
	 * before any tile is changed.
	 */
	private static boolean isValidPlacement(int cx, int cy) {
		boolean[][] originalBlocked = new boolean[5][5];
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -2; dy <= 2; dy++) {
				int tx = cx + dx;
				int ty = cy + dy;
				if (tx >= 0 && tx < TileMap.height() && ty >= 0 && ty < TileMap.width()) {
					if (!Entity.isFootprintEmpty(previousSelection, dx + 2, dy + 2)
							&& (TileMap.isUnwalkable(tx, ty)
								|| TileMap.isReserved(tx, ty)
								|| TileMap.isNoBuild(tx, ty))) {
						return false;
					}
				} else if (!Entity.isFootprintEmpty(previousSelection, dx + 2, dy + 2)) {
					return false;
				}
			}
		}
		// block the footprint for now so the path check sees the piece in place
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -2; dy <= 2; dy++) {
				int tx = cx + dx;
				int ty = cy + dy;
				if (tx >= 0 && tx < TileMap.height() && ty >= 0 && ty < TileMap.width()) {
					// Saves each cell's blocked flag so the last loop can put the map back exactly
					// as it was.
					originalBlocked[dy + 2][dx + 2] = TileMap.isBlocked(tx, ty);
					if (Entity.blocksCell(previousSelection, dy + 2, dx + 2)) {
						TileMap.setBlocked(tx, ty, true);
					}
				}
			}
		}
		boolean valid = true;
		GameLevel level = gameModel;
		// A failed path breaks out of all three loops but still falls through to the restore loop,
		// so the map is restored on every path out of this phase.
		outer:
		for (int row = 0; row < 10; row++) {
			// Routes whose first point lacks flag 0x100000 are skipped, and a route ends at the
			// first later point without it.
			if ((level.routes[row][0] & 0x100000) == 0) {
				continue;
			}
			for (int col = 0; col < 9; col++) {
				if ((level.routes[row][col + 1] & 0x100000) == 0) {
					break;
				}
				if (!level.isPointOpen(row, col)) {
					continue;
				}
				boolean found = false;
				// Finds the first later open point and checks one path to it. For example, with
				// col 2 open, col 3 closed and col 4 open, only the path 2 to 4 is tested.
				for (int next = 1; !found && col + next < 10; next++) {
					if (!level.isPointOpen(row, col + next)) {
						continue;
					}
					PathNode path = PathFinder.findPath(level.getRouteX(row, col),
						level.getRouteY(row, col),
						level.getRouteX(row, col + next),
						level.getRouteY(row, col + next));
					if (path == null) {
						valid = false;
						break outer;
					}
					found = true;
				}
			}
		}
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -2; dy <= 2; dy++) {
				int tx = cx + dx;
				int ty = cy + dy;
				if (tx >= 0 && tx < TileMap.height() && ty >= 0 && ty < TileMap.width()) {
					TileMap.setBlocked(tx, ty, originalBlocked[dy + 2][dx + 2]);
				}
			}
		}
		return valid;
	}
	
	/**
	 * Returns -1 for a negative start; otherwise findPieceBefore on the level, with the sell and
	 * upgrade filters as given.
	 */
	private static int findFirstPiece(int startIdx, boolean forward, boolean reverse) {
		int result = -1;
		if (startIdx >= 0) {
			result = gameModel.findPieceBefore(startIdx, true, forward, reverse, false);
		}
		return result;
	}
	
	/**
	 * Directions 0 to 3 ask the level for the piece above, below, in the previous column or in the
	 * next column. The state passes whether the sell mode (4) or upgrade mode (5) filter applies.
	 */
	private static int findPieceToward(int direction) {
		int idx = selection;
		int result;
		if (direction == 3) {
			result = gameModel.findNextColumn(idx, state == 4, state == 5, false);
		} else if (direction == 2) {
			result = gameModel.findPreviousColumn(idx, state == 4, state == 5, false);
		} else if (direction == 0) {
			result = gameModel.findPieceAbove(idx, state == 4, state == 5, false);
		} else if (direction == 1) {
			result = gameModel.findPieceBelow(idx, state == 4, state == 5, false);
		} else if (direction == 3 || direction == 1) {
			result = gameModel.findPieceBefore(idx + 1, true, state == 4, state == 5, false);
		} else {
			result = gameModel.findPieceBefore(idx - 1, false, state == 4, state == 5, false);
		}
		return result;
	}
	
	/**
	 * Sprite 56 is the fill bar that paintTopBar clips to the share of targets hit.
	 */
	public static void resetProgressBar() {
		sprites[56].setFrame(0);
		sprites[56].playAnimation(1, true);
	}
	
	public static void updateProgressBar(int target) {
		sprites[56].setTargetFrame(target);
	}
	
	/**
	 * Does nothing but hide the bar if the bit is already recorded. Otherwise it picks the text
	 * for the bit, restarts the scroll and appends a two-space gap. A bit without a case here
	 * keeps the previous text.
	 */
	public static void showMessage(int unlockBit) {
		if (GameScreens.hasUnlock(unlockBit)) {
			messageVisible = false;
			return;
		}
		messageId = unlockBit;
		messageOffset = 0;
		if (unlockBit == 512) {
			message = Device.getString(193);
		}
		if (unlockBit == 1024) {
			message = Device.getString(194);
		}
		if (unlockBit == 8192) {
			message = Device.getString(198);
		}
		if (unlockBit == 16384) {
			message = Device.getString(200);
		}
		if (unlockBit == 32768) {
			message = Device.getString(201);
		}
		if (unlockBit == 524288) {
			message = Device.getString(204);
		}
		if (unlockBit == 4194304) {
			message = GameScreens.getHelpText();
		}
		message += "  ";
		messageVisible = true;
	}
	
	/**
	 * Hides the bar only if it shows this bit's message, but always records the bit so showMessage
	 * skips it from then on.
	 */
	public static void clearMessage(int unlockBit, boolean delay) {
		if (messageId == unlockBit) {
			messageVisible = false;
			message = null;
		}
		GameScreens.addUnlock(unlockBit, true, delay);
	}
	
	public static void setMessageVisible(boolean flag) {
		messageVisible = flag;
	}
	
	public static boolean isMessageVisible() {
		return messageVisible;
	}
	
	public static void advanceMessage(int delta) {
		messageOffset += delta;
	}
	
	/**
	 * Draws the bar 4 pixels below the height of sprites[0].
	 */
	public static void paintMessage(Graphics g) {
		if (message == null) {
			return;
		}
		int barH = sprites[0].getHeight();
		int barY = barH + 4;
		paintMessageBar(g, message, barY, messageOffset);
	}
	
	/**
	 * Text narrower than the screen is centred. Wider text stays left-aligned at x = 1 until delta
	 * reaches 2000, then scrolls left one pixel per 25 of delta. Anchor 20 is Graphics.LEFT | TOP.
	 */
	public static void paintMessageBar(Graphics g, String text, int y, int delta) {
		TextStyle style = GameLevel.display;
		int screenW = Device.getWidth();
		String line = text + "  ";
		int tileX = 0;
		while (tileX < screenW) {
			sprites[58].draw(g, tileX, y);
			tileX += sprites[58].getWidth();
		}
		int textY = y + (sprites[58].getHeight() - style.textHeight()) / 2;
		int textW = style.textWidth(line);
		if (textW < screenW) {
			style.drawText(g, line, screenW / 2, textY, 17);
		} else if (delta < 2000) {
			style.drawText(g, line, 1, textY, 20);
		} else {
			// long text scrolls as two copies placed one text width apart
			int scrollX = textW - ((delta - 2000) / 25 % textW);
			style.drawText(g, line, 1 - textW + scrollX, textY, 20);
			style.drawText(g, line, textW + 1 - textW + scrollX, textY, 20);
		}
	}
}

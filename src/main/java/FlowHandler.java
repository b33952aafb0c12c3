/*
 * Runs the game's screen flow as one state machine keyed by integer screen ids. enterScreen
 * records the screen that opens. updateScreen advances it by the elapsed milliseconds and returns
 * -1 to stay or another result to move on. renderScreen paints it, and handleInput turns key
 * events into bit masks on the shared GameLevel, which the in-level screen 33 consumes. Loading is
 * split into numbered steps (runLoadStep, runSetupStep) that must run in order because later steps
 * read what earlier ones built. Menu panels are filled through the add*Item methods, filtered by
 * isActionAllowed, and sized by layoutPanel. A static track timer drives the volume of three sound
 * channels.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FlowHandler
{
	/**
	 * Asks the platform to open a fixed promotional URL. The finally block sets quitRequested
	 * whether the request succeeds or throws, because the return in the catch does not skip it.
	 */
	public static void openPromoLink() {
		try {
			GameMidlet.instance.platformRequest("http://promo.example/gamecms/go/jpgd");
		} catch(Exception exception) {
			exception.printStackTrace();
			return;
		} finally {
			GameMidlet.instance.quitRequested = true;
		}
	}

	/**
	 * Level model shared by updateScreen, renderScreen, handleInput and runSetupStep; its mode and
	 * nextMode pair decides which in-level branch runs each frame.
	 */
	private GameLevel levelEngine;
	private ListMenu currentPanel;
	/**
	 * Set by isActionAllowed(17, 1) when the current points reach the selected world's best score,
	 * and cleared again on the next update of screen 17.
	 */
	private boolean itemDone = false;
	private Image backgroundImage;
	/**
	 * Arms the reset sequence in runSetupStep for screens 0 and 40; handleCommand sets it for a
	 * group of commands, and setup command 3 clears it.
	 */
	private boolean needsRedraw = false;
	/**
	 * Copied from the current panel's cursor by commands 5 to 9 and passed to GameState.setTimer
	 * when a mode 7 level starts in setup step 12.
	 */
	public static int endlessLength;
	/**
	 * While false, addSlotItem replaces the labels of panel 21 items after the first with
	 * pendingMessage; only the reset in runSetupStep writes it.
	 */
	private static boolean hintShown = false;
	/**
	 * Set by requestRestart; the next updateScreen call clears it and returns 0 without advancing
	 * anything.
	 */
	private boolean resetPending;
	/**
	 * Set by markBackPressed and consumed by exactly one updateScreen call, which may turn it into
	 * result 11.
	 */
	private boolean backPressed;
	private String pendingMessage;
	public static int lastScreenId;
	/**
	 * True only after entering screen 33; while it is false, every updateScreen call sets
	 * GameMidlet.timerPaused.
	 */
	private boolean interactive;
	private TrialMenu helpScreen;
	private boolean fullVersion = false;
	private Sprite menuList;
	private HighScores highScores;
	/**
	 * Milliseconds since the last enterScreen; renderBackground uses it to scroll the tiled strip
	 * on screen 0.
	 */
	private int animTime;
	private Sprite overlayList;
	private Image overlayImage;
	private ListMenu introPanel;
	/**
	 * Countdown for screen 26; handleInput zeroes it on fire so the next update ends the screen.
	 */
	private int remainingTime = 2000;
	/**
	 * Starts at 2000 ms in initIntroPanel; updateScreen disposes introPanel once it reaches zero.
	 */
	private int introTimer;
	public static int backCommand = 990;
	private boolean optionA;
	private boolean optionB;
	private boolean tutorialSeen;
	/**
	 * Held as seconds shifted left by 9, but updateScreen subtracts milliseconds from it, so each
	 * unit of 512 counts down in 512 ms.
	 */
	private static int trackTime;
	/**
	 * Milliseconds until the channel volumes are recomputed from trackTime; reloaded to 2000 after
	 * each recompute.
	 */
	private static int volumeDelay;
	private static int track = 0;
	/**
	 * Ten key actions that handleInput compares, oldest first, against the last ten keys kept in
	 * inputHistory; none of them is 0, so unfilled history slots never match.
	 */
	private static final int CHEAT_KEYS[] = {
		54, 52, 52, 52, 56, 50, 52, 51, 50, 56
	};
	private boolean cheatUnlocked;
	/**
	 * Ring buffer of the last ten key actions, created on the first key press; sequenceIndex
	 * modulo its length is the next slot to write.
	 */
	private int inputHistory[];
	private int sequenceIndex;
	/**
	 * Top and bottom sprites built in runLoadStep(4, 1); renderBackground and the screen 0, 28 and
	 * 29 updates use them, so that step must run first.
	 */
	private Sprite hudPanel;
	private Sprite footerPanel;

	/**
	 * Builds the level model and fetches the shared high-score and trial-menu objects. A trial
	 * menu of type 4 marks the full version, and in that case all saved level layouts are cleared.
	 */
	public FlowHandler(MainCanvas dcdisplay, TextStyle displayAssets, TextStyle screenAssets, TextStyle trialAssets)
	{
		levelEngine = new GameLevel(displayAssets, screenAssets, trialAssets);
		highScores = Device.getHighScores();
		helpScreen = Device.getTrialMenu();
		fullVersion = helpScreen.getMenuType() == 4;
		if(fullVersion)
			GameLevel.clearSavedLevelsAll();
		try
		{
			// The proportional, plain, small system font is wrapped in a TextStyle that is not
			// kept; an IOException from that constructor is ignored so construction still
			// finishes.
			new TextStyle(Font.getFont(32, 0, 8), 0, -1);
		}
		catch(IOException _ex) { }

		GameScreens.init(displayAssets, trialAssets, screenAssets);
		Device.setup(backCommand, 13, null, 2);
	}

	public static boolean isSaveBlocked()
	{
		// Asks the trial menu each time instead of reading a cached field, so it reflects the
		// current trial state.
		return Device.getTrialMenu().state == 1;
	}

	public static boolean isFullVersion()
	{
		return Device.getTrialMenu().getMenuType() == 4;
	}

	/**
	 * Builds a one-item panel three quarters of the screen wide and three quarters high, less the
	 * soft-key band, centred. On 240x320 with a 20 px soft-key band it is 180x220 at (30, 50). It
	 * is painted only over screen 0 by renderWithPanel and removed by updateScreen after 2000 ms.
	 */
	private void initIntroPanel()
	{
		final int PANEL_W     = Device.getWidth() - (Device.getWidth() >> 2);
		final int PANEL_H     = Device.getHeight() - (Device.getHeight() >> 2) - Device.getSoftKeyHeight();
		final int PANEL_X     = (Device.getWidth() - PANEL_W) >> 1;
		final int PANEL_Y     = (Device.getHeight() - PANEL_H) >> 1;
		introTimer = 2000;
		introPanel = new ListMenu();
		introPanel.init(1, 1, 3);
		introPanel.setItem(0, 1, Device.getString(37), null, -1);
		introPanel.softKeyCodes[0] = 1;
		introPanel.setStyle(4);
		introPanel.resize(PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
	}

	public final void markBackPressed()
	{
		backPressed = true;
	}

	/**
	 * Returns -1 to stay on the current screen; other values come from the per-screen cases below
	 * (-2, -3, 0, 11, 13, 14, 15 or a GameScreens result). The intro panel countdown at the end
	 * runs only for screens whose case falls out of the switch instead of returning.
	 */
	public final int updateScreen(int keyCode, int timeDelta)
	{
		animTime += timeDelta;
		// timerPaused is only ever set here, never cleared; it is set unless the level screen is
		// in mode 0 with no popup open after enterScreen(33).
		if(keyCode != 33 || levelEngine.mode != 0 || MenuScreen.closing || !interactive)
			GameMidlet.timerPaused = true;
		if(resetPending)
		{
			resetPending = false;
			return 0;
		}
		if(backPressed)
		{
			backPressed = false;
			// A back press leaves the level (result 11) only when no popup is open and either mode
			// 0 has no unsaved dirty state or a mode 7 game runs; in any other case the press is
			// dropped.
			if(keyCode == 33 && !MenuScreen.closing && (levelEngine.mode == 0 && !levelEngine.dirty || GameScreens.getMode() == 7))
				return 11;
		}
		switch(keyCode)
		{
		default:
			break;

		case 0: // '\0'
		case 28: // '\034'
		case 29: // '\035'
			// Animates the header and footer sprites drawn by renderBackground and creates the
			// corner position once if it is missing.
			hudPanel.update(timeDelta);
			footerPanel.update(timeDelta);
			if(GameScreens.getCornerPos() == null)
				GameScreens.initCorner();
			break;

		case 17: // '\021'
			if(itemDone)
				itemDone = false;
			break;

		case 25: // '\031'
			// Ends the screen once the sprite animation has finished; a fire key in handleInput
			// steps it back one frame.
			if(menuList.isFinished())
				return -2;
			menuList.update(timeDelta);
			break;

		case 26: // '\032'
			overlayList.update(timeDelta);
			remainingTime -= timeDelta;
			if(remainingTime < 0)
				return -2;
			break;

		case 27: // '\033'
			if(highScores.update(timeDelta) != 0)
				return -3;
			break;

		case 30: // '\036'
		case 31: // '\037'
		case 32: // ' '
		case 35: // '#'
		case 36: // '$'
			int s;
			// A nonzero result from the trial screen ends it, and result 4 switches to the full
			// version; screen 32 reports -3, the other trial screens -2.
			if((s = helpScreen.handleInput(timeDelta)) != 0)
			{
				fullVersion = s == 4;
				if(keyCode == 32)
					return -3;
				return -2;
			}
			break;

		case 33: // '!'
			int nextState;
			// The label0 block lets the simulation break out with a chosen result; running off its
			// end sets nextState to -1.
			label0:
			{
				// A mode change requested by nextMode is applied at the start of a frame: side
				// effects for the target mode run first, then mode is committed.
				if(levelEngine.nextMode != -1)
				{
					switch(levelEngine.nextMode)
					{
					case 0: // '\0'
						if(!WaveScheduler.isRunning())
						{
							// The first entry into mode 0 starts the wave scheduler and selects
							// the first piece of type 5, or slot 0 if there is none.
							WaveScheduler.start();
							int index = 0;
							for(int i = 0; i < levelEngine.pieceCount; i++)
								if(levelEngine.pieces[i] != null && levelEngine.pieces[i].getType() == 5)
								{
									index = i;
									break;
								}

							levelEngine.selectPiece(index);
						}
						break;

					case 1: // '\001'
						// The cursor target is area 0's origin plus half of its extent, as read
						// from getAreaField; the cursor jumps there only while it has not been
						// placed yet (negative coordinates).
						GameScreen.targetX = levelEngine.getAreaField(0, 0) + levelEngine.getAreaField(0, 16) / 2;
						GameScreen.targetY = levelEngine.getAreaField(0, 8) + levelEngine.getAreaField(0, 24) / 2;
						if(GameScreen.cursorX < 0 || GameScreen.cursorY < 0)
						{
							GameScreen.cursorX = GameScreen.targetX;
							GameScreen.cursorY = GameScreen.targetY;
						}
						if(GameScreen.state != 1)
							GameScreen.setState(1);
						break;

					case 6: // '\006'
						Camera.centerOn(-1, -1, false);
						break;

					case 8: // '\b'
					case 9: // '\t'
					case 10: // '\n'
					case 11: // '\013'
					case 12: // '\f'
					case 13: // '\r'
						if(GameScreen.state != levelEngine.nextMode)
							GameScreen.setState(levelEngine.nextMode);
						break;

					default:
						break;
					}
					// Input is cleared after the switch so keys pressed before the change are not
					// replayed in the new mode, and the soft keys are rebuilt to match it.
					levelEngine.mode = levelEngine.nextMode;
					if(levelEngine.mode == 0)
					{
						levelEngine.selectPiece(levelEngine.selectedPiece);
					}
					levelEngine.nextMode = -1;
					levelEngine.clearInput();

					levelEngine.setSoftKeys(false);
				}
				else
				{
					if(levelEngine.needsRedraw)
					{
						levelEngine.setSoftKeys(false);
						levelEngine.needsRedraw = false;
					}
					if(levelEngine.pendingCommand != -1)
					{
						int index = levelEngine.pendingCommand;
						levelEngine.clearInput();
						// Command 9 comes from the y == 3 branch of handleInput and ends the level
						// with result 11 before any simulation runs.
						if(index == 9)
						{
							nextState = 11;
							break label0;
						}
					}
					// The simulation steps only once at least 10 ms have built up, and one step
					// covers at most 250 ms. With 900 ms built up after a stall, the world
					// advances 250 ms and the other 650 ms are dropped because sinceUpdate is
					// reset to 0.
					levelEngine.sinceUpdate += timeDelta;
					if ( levelEngine.sinceUpdate >= 10 ) {

						int frameDt;
						if ((frameDt = levelEngine.sinceUpdate) > 250)
							frameDt = 250;
						levelEngine.sinceUpdate = 0;

						if (levelEngine.heldKeys != 0 || levelEngine.pressedKeys != 0)
						{
							// This branch covers every mode outside 1 to 13, and only mode 0 acts
							// inside it; modes 1 to 13 take the else branch, which forwards keys
							// to GameScreen.
							if(	levelEngine.mode != 1 &&
									levelEngine.mode != 2 &&
									levelEngine.mode != 3 &&
									levelEngine.mode != 4 &&
									levelEngine.mode != 5 &&
									levelEngine.mode != 7 &&
									levelEngine.mode != 8 &&
									levelEngine.mode != 9 &&
									levelEngine.mode != 10 &&
									levelEngine.mode != 11 &&
									levelEngine.mode != 12 &&
									levelEngine.mode != 13 &&
									levelEngine.mode != 6 )
							{
								if (levelEngine.mode == 0)
								{
									// Bit 0x40 comes from the key handled at the end of
									// handleInput and opens an info popup. In a mode 7 game it
									// shows a fixed text; otherwise parties 1 to 3 each show a
									// goal text built from targetCount.
									if ((levelEngine.pressedKeys & 0x40) != 0) {
										if (GameScreens.getMode() == 7 && !MenuScreen.closing) {
											MenuScreen.show(113, null, new String[] { Device.getString(46) }, null, -1, 2);
											MenuScreen.dismiss(true);
											GameScreen.clearMessage(2048, true);
										}
										else if (GameState.party != 0) {
											if (GameState.party == 1 && !MenuScreen.closing) {
												String goal = Device.format(Device.getString(163), new String[] {
													(new StringBuffer()).append(GameState.targetCount).append("").toString()
												});
												MenuScreen.show(107, null, new String[] { Device.format(Device.getString(82), new String[] { goal }) }, null, -1, 1);
												MenuScreen.dismiss(true);
												GameScreen.clearMessage(4194304, false);
											}
											else if (GameState.party == 2 && !MenuScreen.closing) {
												String goal = Device.format(Device.getString(164), new String[] {
													(new StringBuffer()).append(GameState.targetCount).append("").toString()
												});
												MenuScreen.show(107, null, new String[] { Device.format(Device.getString(82), new String[] { goal }) }, null, -1, 1);
												MenuScreen.dismiss(true);
												GameScreen.clearMessage(4194304, false);
											}
											else if (GameState.party == 3 && !MenuScreen.closing) {
												String goal = Device.format(Device.getString(165), new String[] {
													(new StringBuffer()).append(GameState.targetCount).append("").toString()
												});
												MenuScreen.show(107, null, new String[] { Device.format(Device.getString(82), new String[] { goal }) }, null, -1, 1);
												MenuScreen.dismiss(true);
												GameScreen.clearMessage(4194304, false);
											}
										}
									}
									// close the open popup
									else if ((levelEngine.pressedKeys & 0x20) != 0 && MenuScreen.closing) {
										MenuScreen.closing = false;
										levelEngine.needsRedraw = true;
									}
									// lift or drop the selected piece
									else if (!MenuScreen.closing && (levelEngine.pressedKeys & 0x10) != 0) {
										Entity piece;
										if ((piece = levelEngine.pieces[levelEngine.selectedPiece]) != null && levelEngine.timeLeft > 0 && !levelEngine.pieceLifted) {
											if (piece.isMovable()) {
												if (piece.getType() == 5) {
													levelEngine.pieceLifted = true;
													piece.setState(0);
													if (GameScreens.getMode() != 7)
														GameScreen.clearMessage(8192, false);
													if (!GameScreens.hasUnlock(2097152) && levelEngine.mode != 13) {
														levelEngine.nextMode = 13;
														MenuScreen.show(14, null, new String[] { Device.getString(199) }, null, -1, 1);
														MenuScreen.dismiss(true);
													}
												} else {
													piece.setState(1);
													GameScreen.setMessageVisible(false);
												}
											} else if (!GameScreens.hasUnlock(65536) && levelEngine.mode != 11) {
												levelEngine.nextMode = 11;
												MenuScreen.show(11, null, new String[] { Device.getString(201) }, null, -1, 4);
												MenuScreen.dismiss(true);
											}
										}
										levelEngine.pressedKeys &= ~0x10;
									}
									else if (!MenuScreen.closing && (levelEngine.pressedKeys & 1) != 0) {
										// While a piece is lifted, a direction bit drops it with
										// state 1 and starts the track picked for that direction
										// with 100 units of timer. Otherwise the same bit moves
										// the selection to the neighbour found by
										// findPreviousColumn (bit 1), findNextColumn (bit 2),
										// findPieceAbove (bit 4) or findPieceBelow (bit 8).
										if (levelEngine.pieceLifted) {
											playTrack(GameLevel.findTrack(0), 100, 0);
											levelEngine.pieces[levelEngine.selectedPiece].setState(1);
											if (GameScreens.getMode() != 7)
												GameScreen.clearMessage(8192, false);
											levelEngine.pieceLifted = false;
										} else {
											levelEngine.selectPiece( levelEngine.selectedPiece = levelEngine.findPreviousColumn( levelEngine.selectedPiece, false, false, true ) );
										}
									}
									else if (!MenuScreen.closing && (levelEngine.pressedKeys & 2) != 0) {
										if (levelEngine.pieceLifted) {
											playTrack(GameLevel.findTrack(3), 100, 0);
											levelEngine.pieces[levelEngine.selectedPiece].setState(1);
											if (GameScreens.getMode() != 7)
												GameScreen.clearMessage(8192, false);
											levelEngine.pieceLifted = false;
										} else {
											levelEngine.selectPiece( levelEngine.selectedPiece = levelEngine.findNextColumn( levelEngine.selectedPiece, false, false, true ) );
										}
									}
									else if (!MenuScreen.closing && (levelEngine.pressedKeys & 4) != 0) {
										if (levelEngine.pieceLifted) {
											playTrack(GameLevel.findTrack(2), 100, 0);
											levelEngine.pieces[levelEngine.selectedPiece].setState(1);
											if (GameScreens.getMode() != 7)
												GameScreen.clearMessage(8192, false);
											levelEngine.pieceLifted = false;
										} else {
											levelEngine.selectPiece( levelEngine.selectedPiece = levelEngine.findPieceAbove( levelEngine.selectedPiece, false, false, true ) );
										}
									}
									else if (!MenuScreen.closing && (levelEngine.pressedKeys & 8) != 0) {
										if (levelEngine.pieceLifted) {
											playTrack(GameLevel.findTrack(1), 100, 0);
											levelEngine.pieces[levelEngine.selectedPiece].setState(1);
											if (GameScreens.getMode() != 7)
												GameScreen.clearMessage(8192, false);
											levelEngine.pieceLifted = false;
										} else {
											levelEngine.selectPiece( levelEngine.findPieceBelow( levelEngine.selectedPiece, false, false, true ) );
										}
									}
								}
							}
							else
							{
								// In overlay modes bit 0x40 opens a help popup chosen by the
								// current mode; modes without an entry here show nothing.
								if((levelEngine.pressedKeys & 0x40) != 0 && !MenuScreen.closing)
									if(levelEngine.mode == 1)
									{
										MenuScreen.show(108, null, new String[] {
											Device.getString(83)
										}, null, -1, 1);
										MenuScreen.dismiss(true);
									} else
									if(levelEngine.mode == 2)
									{
										MenuScreen.show(109, null, new String[] {
											Entity.getDescription(GameScreen.selection, 0)
										}, null, -1, 1);
										MenuScreen.dismiss(true);
									} else
									if(levelEngine.mode == 3)
									{
										MenuScreen.show(114, null, new String[] {
											Device.getString(194)
										}, null, -1, 1);
										MenuScreen.dismiss(true);
									} else
									if(levelEngine.mode == 4)
									{
										MenuScreen.show(110, null, new String[] {
											Device.getString(84)
										}, null, -1, 1);
										MenuScreen.dismiss(true);
									} else
									if(levelEngine.mode == 5)
									{
										MenuScreen.show(111, null, new String[] {
											Device.getString(85)
										}, null, -1, 2);
										MenuScreen.dismiss(true);
									} else
									if(levelEngine.mode == 7)
									{
										MenuScreen.show(112, null, new String[] {
											Device.getString(86)
										}, null, -1, 2);
										MenuScreen.dismiss(true);
									}
								if((levelEngine.pressedKeys & 0x10) != 0)
									GameScreen.handleKey(0);
								// Bit 0x20 first closes an open popup; only when none is open is
								// it forwarded to GameScreen as key 5.
								if((levelEngine.pressedKeys & 0x20) != 0)
									if(MenuScreen.closing)
									{
										MenuScreen.closing = false;
										levelEngine.needsRedraw = true;
									} else
									{
										GameScreen.handleKey(5);
									}
								// Mode 6 pans the camera for each direction that is held or newly
								// pressed, so holding a key keeps panning on every step until
								// handleInput clears its held bit on release.
								if(levelEngine.mode == 6)
								{
									if((levelEngine.heldKeys & 4) != 0 || (levelEngine.pressedKeys & 4) != 0)
									{
										Camera.addDirection(4);
										levelEngine.pressedKeys &= -5;
									}
									if((levelEngine.heldKeys & 8) != 0 || (levelEngine.pressedKeys & 8) != 0)
									{
										Camera.addDirection(8);
										levelEngine.pressedKeys &= -9;
									}
									if((levelEngine.heldKeys & 1) != 0 || (levelEngine.pressedKeys & 1) != 0)
									{
										Camera.addDirection(1);
										levelEngine.pressedKeys &= -2;
									}
									if((levelEngine.heldKeys & 2) != 0 || (levelEngine.pressedKeys & 2) != 0)
									{
										Camera.addDirection(2);
										levelEngine.pressedKeys &= -3;
									}
								} else
								{
									if((levelEngine.pressedKeys & 1) != 0 || (levelEngine.heldKeys & 1) != 0)
										GameScreen.handleKey(1);
									if((levelEngine.pressedKeys & 2) != 0 || (levelEngine.heldKeys & 2) != 0)
										GameScreen.handleKey(2);
									if((levelEngine.pressedKeys & 4) != 0 || (levelEngine.heldKeys & 4) != 0)
										GameScreen.handleKey(3);
									if((levelEngine.pressedKeys & 8) != 0 || (levelEngine.heldKeys & 8) != 0)
										GameScreen.handleKey(4);
								}
							}
							// Pressed bits are one-shot and cleared after every processed step, so
							// of several pressed in one step only the first handled by the else-if
							// chain above acts; held bits stay until release.
							levelEngine.pressedKeys = 0;
						}
						if ( levelEngine.dirty ) {
							levelEngine.dirty = false;
							levelEngine.setSoftKeys(false);
						}
						if ( levelEngine.pendingRedraw ) {
							levelEngine.pendingRedraw = false;
						}
						if ( GameScreen.isMessageVisible() ) {
							GameScreen.advanceMessage(frameDt);
						}
						// While a popup is open, only the popup advances and the mode 0 world
						// stays frozen.
						if ( MenuScreen.closing ) {
							MenuScreen.advance(frameDt);
						}
						else if ( levelEngine.mode == 0 ) {
							Camera.scroll(frameDt, levelEngine.mode);
							// Mode 0 drains the whole path queue in one step, while the overlay
							// modes below process only one entry per step.
							while ( PathQueue.processNext() ) { }
							int dt = frameDt;
							// The track timer counts down by step time; volumes are recomputed
							// every 2000 ms or once the timer reaches zero, and the clamp keeps it
							// at 0 for getTrackSeconds and updateVolumes.
							if(trackTime > 0)
							{
								trackTime -= dt;
								volumeDelay -= dt;
								if(volumeDelay <= 0 || trackTime <= 0)
								{
									trackTime = Math.max(0, trackTime);
									volumeDelay = 2000;
									updateVolumes();
								}
							}
							GameScreen.advanceTime(frameDt);
							levelEngine.timeLeft -= frameDt;
							// With under a second left, tutorial mode 9 opens once unless unlock
							// bit 4096 is set, and the clock is set to 999 ms.
							if(levelEngine.timeLeft < 1000 && !GameScreens.hasUnlock(4096) && levelEngine.mode != 9)
							{
								levelEngine.nextMode = 9;
								MenuScreen.show(10, null, new String[] {
										Device.getString(196)
								}, null, -1, 2);
								MenuScreen.dismiss(true);
								levelEngine.timeLeft = 999;
							}
							// In a mode 7 game, GameState's timer decides the end: the level clock
							// is forced to 0 when that timer is used up, and otherwise refilled to
							// 60000 ms whenever it runs out.
							if ( GameScreens.getMode() == 7 ) {
								if ( GameState.getTimer() <= 0 ) {
									if ( levelEngine.timeLeft > 0 ) {
										levelEngine.timeLeft = 0;
									}
								}
								else if ( levelEngine.timeLeft <= 0 ) {
									levelEngine.timeLeft = 60000;
								}
							}

							// After time is up the remaining visitors are collected, and more than
							// 1700 ms later, once the waves report finished, the result is 15 in
							// mode 7, 14 for sub mode 0 and 13 otherwise. Until then the step runs
							// four times faster: a 40 ms step advances the world by 160 ms.
							if(levelEngine.timeLeft <= 0)
							{
								if(WaveScheduler.isRunning())
									WaveScheduler.collect(levelEngine.visitors);
								if(-levelEngine.timeLeft > 1700 && WaveScheduler.isFinished(levelEngine.visitors))
								{
									nextState = GameScreens.getMode() == 7 ? 15 : GameScreens.getSubMode() == 0 ? 14 : 13;
									break label0;
								}
								frameDt <<= 2;
							}

							// Waves spawn first, then both arrays are sorted by height, and pieces
							// and visitors are updated in turns, index by index, up to the length
							// of the longer array; null slots are skipped.
							WaveScheduler.update(frameDt, levelEngine.visitors, levelEngine);
							levelEngine.sortByHeight(levelEngine.visitors, false);
							levelEngine.sortByHeight(levelEngine.pieces, true);
							if(levelEngine.pieces.length > levelEngine.visitors.length)
							{
								for(int j = 0; j < levelEngine.pieces.length; j++)
								{
									if(levelEngine.pieces[j] != null)
										levelEngine.pieces[j].update(frameDt, levelEngine.visitors);
									if(j < levelEngine.visitors.length && levelEngine.visitors[j] != null)
										levelEngine.visitors[j].update(frameDt, levelEngine.visitors);
								}

							} else
							{
								for(int k = 0; k < levelEngine.visitors.length; k++)
								{
									if(k < levelEngine.pieces.length && levelEngine.pieces[k] != null)
										levelEngine.pieces[k].update(frameDt, levelEngine.visitors);
									if(levelEngine.visitors[k] != null)
										levelEngine.visitors[k].update(frameDt, levelEngine.visitors);
								}
							}
							for(int l = 0; l < levelEngine.decorations.length; l++)
								levelEngine.decorations[l].advance(frameDt);
							EffectPool.update(frameDt);

						}
						else if(levelEngine.mode == 1 || levelEngine.mode == 2 || levelEngine.mode == 3 || levelEngine.mode == 4 || levelEngine.mode == 5 || levelEngine.mode == 7 || levelEngine.mode == 8 || levelEngine.mode == 9 || levelEngine.mode == 10 || levelEngine.mode == 11 || levelEngine.mode == 12 || levelEngine.mode == 13 || levelEngine.mode == 6)
						{
							Camera.scroll(frameDt, levelEngine.mode);
							PathQueue.processNext();
							int k;
							// Overlay modes: GameScreen.update returns the mode it wants, and a
							// different value is scheduled as nextMode for the next frame. Leaving
							// placement mode 1 for mode 0 saves the sorted layout, cost and
							// progress, refreshes the extra score and nudges the camera.
							if((k = GameScreen.update(frameDt)) != levelEngine.mode)
							{
								levelEngine.nextMode = k;
								if(k == 0 && levelEngine.mode == 1)
								{
									levelEngine.sortByHeight(levelEngine.pieces, true);
									levelEngine.saveLevel(levelEngine.levelIndex);
									GameScreens.setCost(GameScreens.getMode(), 0, levelEngine.pieces, true);
									GameScreens.saveProgress();
									if(GameScreens.getMode() != 7)
										GameScreens.setExtra(GameScreens.getScore(GameScreens.getMode()));
									Camera.addDirection(4);
									Camera.scroll(1, k);
								}
							}
						}
					}
				}
				nextState = -1;
			}
			// Results 13 and 14 move GameState to the next level; result 15 records a high score
			// only when cheatUnlocked is false.
			if(nextState != 14 && nextState != 13)
			{
				if(nextState == 15 && !cheatUnlocked)
				{
					// insert the score into the sorted high score table of the selected world
					int level = (GameScreens.getSelectedWorld() + 1) % 8;
					int[] score = { GameState.getPoints(false) };
					HighScores.sizes[2] = level;
					int rank = 6;
					int position;
					// A score goes in only if it beats row 4, the lowest of five. Rows at or above
					// it move down one slot by reference, and row 5 takes the one pushed out. With
					// rows 100, 80, 60, 40, 20 and a score of 70, rows 4, 3 and 2 shift, 70 lands
					// in row 2, and rank ends at 3, its 1-based place. A score equal to row 4 is
					// not stored and yields -1.
					if(score[0] > HighScores.levelScores[level][4][0])
					{
						for(int k = 4; k >= 0; k--)
						{
							if(score[0] > HighScores.levelScores[level][k][0])
							{
								HighScores.levelScores[level][k + 1] = HighScores.levelScores[level][k];
								rank--;
								if(k == 0)
								{
									HighScores.levelScores[level][k] = score;
									break;
								}
							}
							if(score[0] <= HighScores.levelScores[level][k][0])
							{
								HighScores.levelScores[level][k + 1] = score;
								break;
							}
						}
						HighScores.saveScores();
						position = rank;
					} else
					{
						position = -1;
					}
					// sizes[2] keeps the world table and sizes[4] the 1-based rank or -1, for the
					// high-score screen to read.
					HighScores.sizes[4] = position;
				}
			} else
			{
				GameState.advanceLevel();
			}
			return nextState;

		case 34: // '"'
		case 37: // '%'
			if(highScores.update(timeDelta) != 0)
				return -2;
			break;

		case 41: // ')'
		case 42: // '*'
		case 43: // '+'
		case 44: // ','
		case 45: // '-'
			// The stage screens 41 to 45 are handled by GameScreens, whose result is returned
			// unchanged.
			return GameScreens.update(timeDelta, keyCode);
		}
		if(introTimer > 0)
		{
			introTimer -= timeDelta;
			if(introTimer <= 0 && introPanel != null)
			{
				introPanel.dispose();
				introPanel = null;
			}
		}
		return -1;
	}

	public final void renderScreen(int screenId, Graphics g)
	{
		switch(screenId)
		{
		case 25: // '\031'
		case 26: // '\032'
			// Both splash screens draw a sprite and an image centred on white; anchor 3 is the
			// horizontal and vertical centre in MIDP Graphics.
			g.setColor(0xffffff);
			g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			overlayList.draw(g, Device.getWidth() >> 1, Device.getHeight() >> 1);
			g.drawImage(overlayImage, Device.getWidth() >> 1, Device.getHeight() >> 1, 3);
			return;

		case 27: // '\033'
		case 34: // '"'
		case 37: // '%'
			renderBackground(g, screenId);
			// The form is painted only once buildForms has created it.
			if(highScores.currentForm != null)
				highScores.currentForm.paintAt(g, 0, 0);
			break;

		case 30: // '\036'
		case 31: // '\037'
		case 32: // ' '
		case 35: // '#'
		case 36: // '$'
			renderBackground(g, screenId);
			if(helpScreen.available && helpScreen.currentForm != null)
				helpScreen.currentForm.paintAt(g, 0, 0);
			return;

		case 33: // '!'
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
			if(levelEngine.mode == 0)
			{
				Camera.render(g, levelEngine.pieces, levelEngine.visitors, levelEngine.decorations);
				int lerpAmount;
				// In the 1700 ms after time runs out, a tiled overlay fades in over the first 100
				// ms from 0 to 0x80000000, stays, and fades back over the last 100 ms.
				if(levelEngine.timeLeft <= 0 && (lerpAmount = -levelEngine.timeLeft) <= 1700)
				{
					int col = 0x80000000;
					if(lerpAmount < 100)
						col = FixedMath.lerp(0, 0x80000000, lerpAmount, 0, 100);
					else
					if(lerpAmount > 1600 && lerpAmount <= 1700)
						col = FixedMath.lerp(0x80000000, 0, lerpAmount, 1600, 1700);
					Renderer.fillTiledBackground(g, col, 0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
				}
				// Mode 7 passes -1 instead of the remaining time, and negative time is shown as 0.
				GameScreen.paintTopBar(g, null, null, null, GameScreens.getMode() != 7 ? Math.max(0, levelEngine.timeLeft) : -1, GameState.getPoints(false), 1, true, -1);
				if(levelEngine.timeLeft <= 0)
				{
					// The closing text block is centred by moving it up by its line count times
					// line height plus 2 px; the time since expiry is passed to animate the bar.
					int off = Device.getHeight() / 2 - levelEngine.closingLines.length * (GameLevel.screen.textHeight() + 2);
					GameScreen.paintMessageBar(g, levelEngine.closingLines[0], off, -levelEngine.timeLeft);
				}
			} else
			if(levelEngine.mode == 1 || levelEngine.mode == 2 || levelEngine.mode == 3 || levelEngine.mode == 4 || levelEngine.mode == 5 || levelEngine.mode == 7 || levelEngine.mode == 8 || levelEngine.mode == 9 || levelEngine.mode == 10 || levelEngine.mode == 11 || levelEngine.mode == 12 || levelEngine.mode == 13 || levelEngine.mode == 6)
			{
				Camera.render(g, levelEngine.pieces, null, levelEngine.decorations);
				GameScreen.paint(g);
			}
			// Only one overlay shows, in this order: an open popup, a GameScreen message (in mode
			// 0 only with more than a second left), or a help bar for the first game mode with
			// fewer than three stars or a mode 7 game without unlock bit 2048.
			if(MenuScreen.closing)
				MenuScreen.paint(g);
			else
			if(GameScreen.isMessageVisible() && (levelEngine.mode != 0 || levelEngine.timeLeft > 1000))
			{
				GameScreen.paintMessage(g);
			} else
			{
				if(levelEngine.timeLeft > 1000 && GameScreens.getMode() == 0 && GameScreens.getTotalStars(0) < 3)
				{
					int off = GameScreen.sprites[31].getHeight();
					if(levelEngine.mode == 0 && !GameScreens.hasUnlock(0x400000) && GameScreens.hasUnlock(16384))
						GameScreen.paintMessageBar(g, GameScreens.getHelpText(), off + 4, levelEngine.dayLength - levelEngine.timeLeft);
					else
					if((levelEngine.mode == 3 || levelEngine.mode == 2 || levelEngine.mode == 4 || levelEngine.mode == 1 || levelEngine.mode == 7 || levelEngine.mode == 5) && GameScreen.elapsedTime > 3000)
						GameScreen.paintMessageBar(g, GameScreens.getHelpText(), off + 4, GameScreen.elapsedTime - 3000);
				} else
				if(GameScreens.getMode() == 7 && !GameScreens.hasUnlock(2048))
				{
					int off = GameScreen.sprites[31].getHeight();
					GameScreen.paintMessageBar(g, GameScreens.getHelpText(), off + 4, levelEngine.dayLength - levelEngine.timeLeft);
				}
			}
			return;

		case 41: // ')'
		case 42: // '*'
		case 43: // '+'
		case 44: // ','
		case 45: // '-'
			GameScreens.drawScreen(g, screenId);
			return;

		case 46: // '.'
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			// The image is loaded once by enterScreen(46); until then only black is drawn.
			if(backgroundImage != null)
				g.drawImage(backgroundImage, Device.getWidth() / 2, Device.getHeight() / 2, 3);
			return;

		default:
			break;
		}
	}

	/**
	 * Records the opened screen and its panel and restarts animTime. Screen 24 returns early and
	 * starts its promo thread without updating these fields.
	 */
	public final void enterScreen(int parameter, int screenId, ListMenu panel)
	{
		switch(screenId)
		{
		case 0: // '\0'
			interactive = false;
			break;

		case 4: // '\004'
		case 10: // '\n'
			interactive = false;
			break;

		case 24: // '\030'
			new PromoScreenThread(this).start();
			return;

		case 33: // '!'
			interactive = true;
			levelEngine.paused = false;
			break;

		case 37: // '%'
			highScores.handleAction(1);
			highScores.buildForms();
			break;

		case 46: // '.'
			Device.reset();
			Device.setOption(6, 3);
			Device.setOption(1, 1);
			if(null == backgroundImage)
				backgroundImage = Device.loadImage(65542);
			break;

		default:
			break;
		}
		currentPanel = panel;
		lastScreenId = screenId;
		animTime = 0;
	}

	public final void handleInput(int inputType, int x, int y)
	{
		// y tells the kind of event: 0 and 1 are key press and release here, and 3 carries a
		// command code in x. fire means a press of key action 53 or a command of key type 0.
		int k = Device.getKeyAction(x);
		boolean fire = y == 0 && k == 53 || y == 3 && Device.getKeyType(x) == 0;
		switch(inputType)
		{
		case 0: // '\0'
			// The unlock sequence is tracked only on presses, and only when app property 16 is
			// set.
			if(y == 0 && Device.getAppProperty(16) != null)
			{
				if(inputHistory == null)
					inputHistory = new int[CHEAT_KEYS.length];
				inputHistory[sequenceIndex % CHEAT_KEYS.length] = k;
				boolean flag = false;
				// the most recent keys must match the cheat sequence
				for(int i = 0; i < CHEAT_KEYS.length && !flag; i++)
				{
					// Slots sequenceIndex+1 through sequenceIndex+10 modulo 10 are read oldest
					// first. After the tenth key (index 9) the comparison reads slots 0 to 9, so
					// all ten keys must match in order.
					if(inputHistory[(sequenceIndex + i + 1) % CHEAT_KEYS.length] != CHEAT_KEYS[i])
						flag = true;
				}

				if(!flag)
				{
					// A match sets cheatUnlocked and rmsDisabled, which turns on the debug keys
					// further down and blocks high-score recording, and opens the intro panel.
					cheatUnlocked = true;
					GameLevel.rmsDisabled = true;
					initIntroPanel();
				}
				sequenceIndex++;
			}
			break;

		case 8: // '\b'
		case 30: // '\036'
		case 31: // '\037'
		case 32: // ' '
		case 35: // '#'
		case 36: // '$'
			// While the trial screen is active and not finished, its form gets every key;
			// otherwise the event is ignored.
			if(helpScreen.available && !helpScreen.finished)
			{
				if(helpScreen.currentForm != null)
					helpScreen.currentForm.handleKeyEvent(x, y);
				return;
			}
			break;

		case 24: // '\030'
		case 46: // '.'
			// Command 1 opens the promo link on its own thread; command 6 asks the midlet to quit.
			if(x == 1)
			{
				new PromoLinkThread(this).start();
				return;
			}
			if(x == 6)
			{
				GameMidlet.instance.quitRequested = true;
				return;
			}
			break;

		case 25: // '\031'
			// Fire on screen 25 steps the animation back one frame, then falls into the screen 26
			// case, which only acts for screen 26.
			if(fire)
				menuList.setFrame(menuList.getFrame() - 1);
			// fall through

		case 26: // '\032'
			if(inputType == 26 && fire)
			{
				// Jumps the overlay to its end and zeroes the countdown so the next updateScreen
				// returns -2.
				overlayList.setFrame(overlayList.getFrameCount());
				remainingTime = 0;
				return;
			}
			break;

		case 27: // '\033'
		case 34: // '"'
		case 37: // '%'
			if(highScores.currentForm != null)
				highScores.currentForm.handleKeyEvent(x, y);
			return;

		case 28: // '\034'
		case 29: // '\035'
		case 33: // '!'
		case 38: // '&'
		case 39: // '\''
		case 40: // '('
			if(y != 0 && y != 1)
			{
				if(y == 3)
				{
					// Command 9 is queued for updateScreen, which ends the level. Commands 0, 1,
					// 20, 201 and 202 become fire bit 16 and commands 5 and 11 close bit 32; other
					// commands set no bit.
					if(x == 9)
					{
						levelEngine.pendingCommand = x;
						break;
					}
					int mask = 0;
					if(x == 0 || x == 1 || x == 20 || x == 201 || x == 202)
						mask = 16;
					if(x == 5 || x == 11)
						mask = 32;
					levelEngine.heldKeys |= mask;
					levelEngine.pressedKeys |= mask;
				}
			} else
			{
				int mask = 0;
				// Directional key actions map to bits 4, 1, 2 and 8 and are also passed to an open
				// popup; action 53 maps to fire bit 16.
				switch(Device.getKeyAction(x))
				{
				case 50: // '2'
					if(MenuScreen.closing)
						MenuScreen.handleInput(x, y);
					mask = 4;
					break;

				case 52: // '4'
					if(MenuScreen.closing)
						MenuScreen.handleInput(x, y);
					mask = 1;
					break;

				case 53: // '5'
					mask = 16;
					break;

				case 54: // '6'
					if(MenuScreen.closing)
						MenuScreen.handleInput(x, y);
					mask = 2;
					break;

				case 56: // '8'
					if(MenuScreen.closing)
						MenuScreen.handleInput(x, y);
					mask = 8;
					break;

				default:
					break;
				}
				// A release clears only the held bit, so the pressed bit still reaches the next
				// simulation step.
				if(y != 0)
				{
					levelEngine.heldKeys &= ~mask;
					break;
				}
				levelEngine.heldKeys |= mask;
				levelEngine.pressedKeys |= mask;
				// Debug keys work only while rmsDisabled is set, and they check raw key codes. One
				// adds 30 s to the clock (4000 ms becomes 34000), one ticks GameState's timer in
				// mode 7 or quarters the clock otherwise, one adds points, and one records 20
				// visits and hits for the current party.
				if(GameLevel.rmsDisabled)
				{
					if(x == 55 && GameScreens.getMode() != 7)
						levelEngine.timeLeft += 30000;
					if(x == 57)
						if(GameScreens.getMode() == 7)
						{
							GameState.tickTimer();
						} else
						{
							levelEngine.timeLeft /= 4;
						}
					if(x == 49)
						if(GameScreens.getMode() == 7)
							GameState.addPoints(1000, false);
						else
							GameScreens.addScore(10000, -1);
					if(x == 51 && levelEngine.mode == 0 && GameScreens.getMode() != 7)
					{
						for(int i = 0; i < 20; i++)
						{
							GameState.recordVisit(GameState.party - 1);
							GameState.recordHit(GameState.party - 1);
						}

					}
				}
				// This key sets info bit 0x40, which updateScreen turns into a help popup.
				if(x == 48)
				{
					levelEngine.pressedKeys |= 0x40;
					break;
				}
			}
			return;

		case 41: // ')'
		case 42: // '*'
		case 43: // '+'
		case 44: // ','
		case 45: // '-'
			GameScreens.onKeyEvent(y, x);
			return;

		default:
			break;
		}
	}

	/**
	 * Fixed answers for most features. Ids 51 and 52 ask the trial screen, ids 48 and 50 return
	 * the flags stored by runLoadStep(3, 0) and (3, 2), and id 55 is true until unlock bit 1 is
	 * set.
	 */
	public final boolean isFeatureEnabled(int feature)
	{
		switch(feature)
		{
		default:
			return false;

		case 47: // '/'
		case 49: // '1'
		case 53: // '5'
			return false;

		case 51: // '3'
			return helpScreen.handleCommand(3);

		case 52: // '4'
			return helpScreen.handleCommand(5);

		case 48: // '0'
			return optionA;

		case 50: // '2'
			return optionB;

		case 58: // ':'
		case 54: // '6'
			return false;

		case 55: // '7'
			return GameScreens.hasUnlock(1) ? false : true;

		case 56: // '8'
			return true;

		case 57: // '9'
			return true;
		}
	}

	public final void renderWithPanel(int id, Graphics g, ListMenu panel)
	{
		// Panels of style 4 or 5 are drawn over the plain gradient; other panels get the full
		// background of their screen. The intro panel is drawn last, only over screen 0.
		if(isPanelDone(panel))
			drawBackdrop(g);
		else
			renderBackground(g, id);
		panel.paint(g);
		if(id == 0 && introPanel != null)
			introPanel.paint(g);
	}

	private void renderBackground(Graphics g, int id)
	{
		// Screens 0 and 6 add the header and footer; screen 0 also scrolls a tiled strip left at
		// 30 px per second, so after 2000 ms its offset is -60.
		if(id == 0 || id == 6)
		{
			drawBackdrop(g);
			if(id == 0)
				GameScreens.drawTiledScroll(g, (-30 * animTime) / 1000, Device.getHeight() >> 1, animTime);
			hudPanel.draw(g, Device.getWidth() / 2, 0);
			footerPanel.draw(g, Device.getWidth() / 2, Device.getHeight());
		} else
		{
			drawBackdrop(g);
		}
	}

	/**
	 * Paints two vertical gradients: the top third, then the remaining two thirds plus 2 px so no
	 * gap is left by the integer division; on a 320 px screen the second starts at 106 and is 215
	 * high.
	 */
	public static void drawBackdrop(Graphics g)
	{
		int step = 4;
		ListMenu.fillVerticalGradient(g, 0, 0, Device.getWidth(), Device.getHeight() / 3, 9997871, 13090937, step);
		ListMenu.fillVerticalGradient(g, 0, Device.getHeight() / 3, Device.getWidth(), 2 * Device.getHeight() / 3 + 2, 13090937, 16776402, step);
	}

	/**
	 * Runs a menu command. Several commands only set state that later steps read: needsRedraw for
	 * runSetupStep, endlessLength for setup step 12, and the world selection.
	 */
	public final void handleCommand(int i)
	{
		switch(i)
		{
		case -256:
		case 49:
		case 53:
			GameMidlet.instance.quitRequested = true;
			return;

		case 4: // '\004'
		case 2: // '\002'
			// Same unlock as the key sequence; the intro panel opens only the first time.
			if(!cheatUnlocked)
				initIntroPanel();
			cheatUnlocked = true;
			GameLevel.rmsDisabled = true;
			break;

		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
		case 9: // '\t'
			// Needs currentPanel, which enterScreen sets; the chosen row index becomes the endless
			// length.
			endlessLength = currentPanel.cursorIndex;
			return;

		case 10: // '\n'
			GameScreens.setMode(7);
			GameScreens.setSubMode(0);
			levelEngine.setLevelIndex(GameScreens.getMode());
			return;

		case 16: // '\020'
			levelEngine.refresh();
			return;

		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
		case 20: // '\024'
		case 45: // '-'
		case 46: // '.'
		case 47: // '/'
		case 48: // '0'
		case 50: // '2'
		case 51: // '3'
		case 52: // '4'
			// Arms the reset in runSetupStep; nothing is cleared until those setup steps run.
			needsRedraw = true;
			return;

		case 21: // '\025'
			MenuScreen.closing = false;
			if(GameScreens.getMode() != 7)
				GameScreens.startStage(GameScreens.getSubMode(), GameScreens.getMode());
			return;

		case 22: // '\026'
			// Ends the day almost at once: mode 7 clears GameState's timer, other modes cut the
			// clock to at most 500 ms, so the end sequence starts soon after.
			if(GameScreens.getMode() == 7)
				GameState.clearTimer(0);
			else
			if(levelEngine.timeLeft > 500)
				levelEngine.timeLeft = 500;
			levelEngine.refresh();
			return;

		case 26: // '\032'
			levelEngine.setLevelIndex(GameScreens.getMode());
			return;

		case 32: // ' '
		case 33: // '!'
			return;

		case 34: // '"'
			return;

		case 35: // '#'
			// Commands 35 to 42 pick worlds 7 and then 0 to 6.
			GameScreens.setSelectedWorld(7);
			return;

		case 36: // '$'
			GameScreens.setSelectedWorld(0);
			return;

		case 37: // '%'
			GameScreens.setSelectedWorld(1);
			return;

		case 38: // '&'
			GameScreens.setSelectedWorld(2);
			return;

		case 39: // '\''
			GameScreens.setSelectedWorld(3);
			return;

		case 40: // '('
			GameScreens.setSelectedWorld(4);
			return;

		case 41: // ')'
			GameScreens.setSelectedWorld(5);
			return;

		case 42: // '*'
			GameScreens.setSelectedWorld(6);
			return;

		case 43: // '+'
			MenuScreen.show(5, null, new String[] {Device.getString(35)}, null, -1, 3);
			MenuScreen.dismiss(true);
			return;

		default:
			break;
		}
	}

	/**
	 * Builds the text for one menu item, changing the string id or adding values for a few menus,
	 * and otherwise returns the string for sid.
	 */
	public final String getLabel(int menuId, int sid, int ord)
	{
		if(menuId == 3)
		{
			if(ord == 0 && fullVersion)
				sid = 24;
		} else
		if(menuId == 15)
		{
			if(ord == 0)
			{
				if(GameScreens.getMode() == 7)
					return Device.format(Device.getString(51), new String[] {
						(new StringBuffer()).append(GameState.getPoints(false)).append("").toString()
					});
				// Shows points and whole seconds left, floored and never negative: 12345 ms shows
				// 12.
				return Device.format(Device.getString(sid), new String[] {
					(new StringBuffer()).append(GameState.getPoints(false)).append("").toString(), (new StringBuffer()).append(Math.max(0, levelEngine.timeLeft / 1000)).append("").toString()
				});
			}
			// Shows how many party hits are still missing to reach targetCount.
			if(ord == 2)
				return Device.format(Device.getString(sid), new String[] {
					(new StringBuffer()).append(GameState.targetCount - GameState.getPartyHits(false)).append("").toString()
				});
		} else
		if(menuId == 0)
		{
			if(ord == 0)
				return helpScreen.getLink();
			if(ord != 14 && ord == 5)
				return Device.getString(32);
		} else
		if(menuId == 20) {
			if(ord == 0)
				return Device.getString(sid);
			// World entries 1 to 7 map to worlds 0 to 6 and show their names only once that world
			// has 9 stars; otherwise string 148 is shown.
			if(ord >= 1 && ord <= 7)
				if(GameScreens.getTotalStars(ord - 1) >= 9)
					return Device.getString(sid);
				else
					return Device.getString(148);
		}
		else if((sid != -2 || (menuId != 4 || ord != 3) && (menuId != 10 || ord != 4)) && sid != -2)
		{
			// This branch applies whenever sid is not -2.
			if(sid == 40)
				return Device.format(Device.getString(sid), new String[] {
					(new StringBuffer()).append(HighScores.levelScores[(GameScreens.getSelectedWorld() + 1) % 8][0][0]).append("").toString()
				});
			if(sid == 43)
				return Device.format(Device.getString(sid), new String[] {
					(new StringBuffer()).append(GameState.getPoints(false)).append("").toString()
				});
			if(sid == 216)
			{
				String info = Device.getString(sid);
				// The separator appended is the four characters backslash, n, backslash, n rather
				// than newline characters; unlock flags 1 and 2 each add more descriptions.
				String enemies = (new StringBuffer()).append("").append("").append(Entity.getDescription(0, 0)).toString();
				enemies = (new StringBuffer()).append(enemies).append("\\n\\n").append(Entity.getDescription(7, 0)).toString();
				if(GameScreens.isUnlocked(1))
				{
					enemies = (new StringBuffer()).append(enemies).append("\\n\\n").append(Entity.getDescription(4, 0)).toString();
					enemies = (new StringBuffer()).append(enemies).append("\\n\\n").append(Entity.getDescription(6, 0)).toString();
					enemies = (new StringBuffer()).append(enemies).append("\\n\\n").append(Entity.getDescription(9, 0)).toString();
				}
				if(GameScreens.isUnlocked(2))
				{
					enemies = (new StringBuffer()).append(enemies).append("\\n\\n").append(Entity.getDescription(3, 0)).toString();
					enemies = (new StringBuffer()).append(enemies).append("\\n\\n").append(Entity.getDescription(2, 0)).toString();
					enemies = (new StringBuffer()).append(enemies).append("\\n\\n").append(Entity.getDescription(1, 0)).toString();
					enemies = (new StringBuffer()).append(enemies).append("\\n\\n").append(Entity.getDescription(8, 0)).toString();
				}
				return Device.format(info, new String[] {
					enemies
				});
			}
			if(menuId == 16 && sid == 39)
			{
				// World 7's title is always shown; other worlds show theirs only with all 9 stars.
				if(GameScreens.getSelectedWorld() == 7)
					return Device.getString(GameScreens.worldTitleIds[GameScreens.getSelectedWorld()]);
				if(GameScreens.getTotalStars(GameScreens.getSelectedWorld()) == 9)
					return Device.getString(GameScreens.worldTitleIds[GameScreens.getSelectedWorld()]);
				return Device.getString(148);
			}
		}
		return Device.getString(sid);
	}

	public final boolean isNavigationKey(int keyCode)
	{
		if(keyCode == 8 || keyCode == 9)
			return false;
		return true;
	}

	public final boolean canSelect(int id, int parameter)
	{
		if(parameter == 1)
			return id == 0 || id == 2;
		return false;
	}

	/**
	 * Gives how many runLoadStep calls each phase takes; runLoadStep acts only on some arg values
	 * within these counts.
	 */
	public final int getLoadSteps(int phase)
	{
		switch(phase)
		{
		case 0: // '\0'
			return tutorialSeen ? 0 : 1;

		case 3: // '\003'
			return 6;

		case 4: // '\004'
			return 20;

		case 5: // '\005'
		case 6: // '\006'
			return 0;

		case 7: // '\007'
			return 1;

		default:
			return 0;
		}
	}

	public final void runLoadStep(int type, int arg)
	{
		switch(type)
		{
		case 0: // '\0'
			if(!tutorialSeen)
				tutorialSeen = true;
			return;

		case 3: // '\003'
			if(arg == 0)
			{
				// The order matters: arg 1 builds the trial forms only if arg 0 reported them
				// available, and arg 3 does the same for the high scores after arg 2.
				optionA = helpScreen.handleCommand(2);
			} else
			if(arg == 1)
			{
				if(optionA)
					helpScreen.buildForms();
			} else
			if(arg == 2)
			{
				optionB = highScores.handleAction(2);
			} else
			if(arg == 3)
			{
				if(optionB)
					highScores.buildForms();
			}
			return;

		case 4: // '\004'
			if(arg == 0)
				menuList = new Sprite(SpriteLoader.load(65561, false), false);
			else
			if(arg == 1)
			{
				// These assets must exist before screens 0, 6, 25 and 26 are drawn or screens 28
				// and 29 are updated.
				overlayList = new Sprite(SpriteLoader.load(65557, false), false);
				overlayImage = Device.loadImage(65541);
				hudPanel = new Sprite(SpriteLoader.load(65559, false), true);
				footerPanel = new Sprite(SpriteLoader.load(65558, false), true);
			} else
			if(arg == 4)
				GameScreen.loadSprites();
			else
			if(arg == 5)
				GameScreens.loadProgress();
			else
			if(arg == 7)
				GameScreens.initStages();
			else
			if(arg == 8)
				GameScreens.setMode(GameScreens.findLeastStarred());
			return;

		case 7: // '\007'
			if(arg == 0 && pendingMessage == null)
				pendingMessage = Device.getString(148);
			break;

		default:
			break;
		}
	}

	public final void releaseAssets(int i)
	{
		switch(i)
		{
		case 0: // '\0'
			return;

		case 4: // '\004'
			// Frees the splash sprites once loading is done.
			menuList.release();
			menuList = null;
			if(overlayList != null) {
				overlayList.release();
				overlayList = null;
			}
			break;

		case 7: // '\007'
			pendingMessage = null;
			break;

		default:
			break;
		}
	}

	public final int getDelay(int i)
	{
		switch(i)
		{
		case 32: // ' '
		case 28: // '\034'
		case 27: // '\033'
		case 29: // '\035'
		case 40: // '('
			return 100;

		case 0: // '\0'
			return 5;

		case 33: // '!'
			// The level screen waits 0 while paused, which setup step 10 sets and enterScreen(33)
			// clears.
			return levelEngine.paused ? 0 : 20;
		}
		return 0;
	}

	public final int getFrameTime(int id)
	{
		switch(id)
		{
		case 4: // '\004'
			return 40;

		case 33: // '!'
			return 60;
		}
		return 75;
	}

	public final void confirmExit(boolean confirmed)
	{
		if(!confirmed)
			GameMidlet.instance.initTiming();
	}

	/**
	 * Runs one numbered step of preparing a screen. For screen 33, commands 0 to 13 rebuild a
	 * level in order, and later steps read what earlier ones built.
	 */
	public final void runSetupStep(int screenId, int command)
	{
		switch(screenId)
		{
		case 0: // '\0'
		case 40: // '('
			// The reset runs only if a reset command armed needsRedraw: step 0 zeroes every score
			// of every world and saves, step 1 resets progress, step 2 returns to mode 0 and track
			// 0, and step 3 disarms it.
			if(needsRedraw)
			{
				if(command == 0)
				{
					for(int i = 0; i < HighScores.sizes[0]; i++)
					{
						for(int j = 0; j < 5; j++)
						{
							for(int k = 0; k < HighScores.sizes[1]; k++)
								HighScores.levelScores[i][j][k] = 0;

						}

					}

					HighScores.saveScores();
				}
				if(command == 1)
					GameScreens.reset();
				if(command == 2)
				{
					GameScreens.setMode(0);
					track = 0;
				}
				if(command == 3)
				{
					GameLevel.frameCounter = 0;
					endlessLength = 0;
					hintShown = false;
					needsRedraw = false;
					break;
				}
			}
			break;

		default:
			break;

		case 27: // '\033'
		case 28: // '\034'
		case 29: // '\035'
			if(command == 1)
			{
				highScores.handleAction(0);
				highScores.buildForms();
			}
			break;

		case 32: // ' '
			if(command == 1)
			{
				helpScreen.handleCommand(4);
				helpScreen.buildForms();
			}
			break;

		case 33: // '!'
			GameLevel levelEngine = this.levelEngine;
			int i = command;
			if(i == 0)
			{
				// Fresh arrays hold up to 64 visitors and 64 pieces; any piece or visitor outside
				// these slots is dropped.
				levelEngine.nextMode = -1;
				levelEngine.visitors = new Visitor[64];
				levelEngine.pieces = new Entity[64];
				levelEngine.decorations = new Decoration[0];
				break;
			}
			if(i == 1)
			{
				// Ten routes and areas, each given colour and border 15, before GameState.init
				// sets up the current mode, sub mode and stars.
				levelEngine.routes = new int[10][10];
				levelEngine.areaData = new int[10][2];
				for (int j = 0; j < 10; j ++) {
					levelEngine.setAreaColor(j, 15);
					levelEngine.setAreaBorder(j, 15);
				}
				GameState.init(GameScreens.getMode(), GameScreens.getSubMode(), GameScreens.getStars(GameScreens.getMode(), GameScreens.getSubMode()));
				break;
			}
			if(i == 2)
			{
				try
				{
					DataInputStream dis = Device.openStream(65537);
					if(GameScreens.getMode() == 7)
					{
						levelEngine.loadLevel(dis, GameScreens.getSelectedWorld());
					} else
					{
						levelEngine.loadLevel(dis, levelEngine.levelIndex);
					}
					dis.close();
					int A = levelEngine.levelIndex;
					// Level 7 with world 7 selected gives pieces of other types than 5 a variant
					// from their slot: slots ending in 3 or 6 get 2, those ending in 2 or 5 get 1
					// (slot 13 gets 2, slot 15 gets 1), and no saved layout is loaded.
					if(A == 7)
					{
						if(GameScreens.getSelectedWorld() == 7)
						{
							for(int p = 0;p < levelEngine.pieceCount; p++)
							{
								Entity piece;
								if((piece = levelEngine.pieces[p]) != null && piece.getType() != 5) {
									if(p % 10 == 3 || p % 10 == 6)
										piece.setVariant(2);
									else
									if(p % 10 == 2 || p % 10 == 5)
										piece.setVariant(1);
								}
							}

							break;
						}
						A = GameScreens.getSelectedWorld();
					}

					// saved piece layout: a count, then five bytes per piece
					String RMS = (new StringBuffer()).append("rmslevel").append(A).toString();
					byte arr[];
					// A saved layout replaces every loaded piece. Pieces are removed from the last
					// slot to the first, then re-added from the record.
					if((arr = Device.readRecord(RMS)) != null && arr.length > 0)
					{
						for(int p = levelEngine.pieceCount - 1; p >= 0; p--)
							levelEngine.removePiece(p);

						byte l = arr[0];
						// Each record of five bytes gives three addPiece arguments, the variant
						// and a flag that is on when nonzero; a count of 2 reads 11 bytes.
						for(int p = 0; p < l; p++)
						{
							byte w = arr[1 + p * 5];
							byte h = arr[1 + p * 5 + 1];
							byte x = arr[1 + p * 5 + 2];
							byte y = arr[1 + p * 5 + 3];
							int k = levelEngine.addPiece(w, h, x, false, arr[1 + p * 5 + 4] != 0);
							levelEngine.pieces[k].setVariant(y);
						}

					}
				}
				catch(Exception exception)
				{
					// Any exception, such as a missing stream or a short record, ends this step
					// silently.
					break;
				}
				break;
			}
			if(i == 4)
			{
				levelEngine.closeRoutes();
				break;
			}
			if(i == 5)
			{
				Camera.loadSprites();
				break;
			}
			if(i == 6)
			{
				GameScreen.setModel(levelEngine);
				break;
			}
			if(i == 7)
			{
				FrameTable.loadAnimations();
				int nid[] = {131163, 131164, 131162, 131161, 131167, 131166, 131165, 131170, 131171, 131169, 131168, 131174, 131173, 131172, 131175, 131176, 131178, 131177, 131179,
						131181, 131180, 131182, 131183, 131185, 131184, 131186, 131188, 131187, 131189, 131190};
				FrameTable.singles = Renderer.createSprites(nid);
				FrameTable.loadVisitorSprites();
				int lid[] = {131561, 131562, 131563, -1, 131564, 131565, 131566, 131077, 131084, 131085, 131086, 131074, 131075, 131076, 131087, 131088, 131089, 131080, 131081, 131082,
						131078, 131079, 65796, 65795, 65797, 65798, 65799, 65800, 131090, -1, 131091, 131092, 131101, 131102, 131100, 131099, 131097, 131098, 131095, 131096, 131093, 131094, 131103};
				FrameTable.listItems = Renderer.createSprites(lid);
				break;
			}
			if(i == 8)
			{
				EffectPool.init(Camera.tileSizeFixed);
				EffectPool.loadSprites();
				break;
			}
			if(i == 9)
			{
				levelEngine.updateAreas(0);
				GameScreens.setBaseAttack(GameState.world, 0, levelEngine.pieces, false);
				break;
			}
			if(i == 10)
			{
				levelEngine.paused = true;
				levelEngine.dirty = true;
				// The day length comes from the spawn table for world, party and stars, plus 999
				// ms; a table value of 60000 gives 60999.
				levelEngine.dayLength = GameConfig.spawnTable[GameState.world][GameState.party][GameState.stars][4];
				levelEngine.dayLength += 999;
				levelEngine.timeLeft = levelEngine.dayLength;
				break;
			}
			if(i == 11)
			{
				WaveScheduler.init(GameScreens.getMode(), GameScreens.getSubMode(), GameScreens.getStars(GameScreens.getMode(), GameScreens.getSubMode()));
				GameScreen.setMessageVisible(false);
				break;
			}
			if(i == 12)
			{
				// Each mode has its own unlock bit, 2 shifted left by the mode (mode 3 uses 16).
				// Without that bit the level opens in tutorial mode 8 with that mode's text.
				// Otherwise mode 7 starts playing at once on the endless timer, and lower modes
				// start in placement mode 1.
				if(!GameScreens.hasUnlock(2 << GameScreens.getMode()))
				{
					levelEngine.nextMode = 8;
					String unlockTexts[] = new String[1];
					int textIds[] = {178, 179, 184, 189, 190, 191, 192, 42};
					unlockTexts[0] = Device.getString(textIds[GameScreens.getMode()]);
					MenuScreen.show(9, null, unlockTexts, null, -1, 1);
					MenuScreen.dismiss(false);
					break;
				}
				if(GameScreens.getMode() == 7)
				{
					levelEngine.nextMode = 0;
					GameState.setTimer(endlessLength);
					break;
				}
				if(GameScreens.getMode() < 7)
					levelEngine.nextMode = 1;
				break;
			}
			if(i != 13)
				break;
			// The closing text is wrapped to ten screen widths, and selection, lift state, track
			// timer and camera are reset before play.
			levelEngine.closingLines = ListMenu.wrapText(Device.getString(81), GameLevel.display, Device.getWidth() * 10);
			levelEngine.pieceLifted = false;
			levelEngine.selectedPiece = -1;
			setTrackTime(0);
			Camera.reset();
			if(GameScreens.getMode() != 7)
				GameScreens.setExtra(GameScreens.getScore(GameScreens.getMode()));
			break;
		}
	}

	public static void setTrackTime(int seconds)
	{
		// Stores seconds shifted left by 9 and updates the volumes at once: 100 becomes 51200.
		trackTime = seconds << 9;
		updateVolumes();
	}

	public static int getTrackSeconds()
	{
		// Clamps to 0 to 100 seconds before shifting back: 51200 gives 100, and a negative timer
		// gives 0.
		return Math.max(0, Math.min(100 << 9, trackTime)) >> 9;
	}

	// raises channels 4, 5 and 6 one after another as the timer grows
	private static void updateVolumes()
	{
		// Channels fade in one after another, in seconds: channel 4 over 0 to 5, channel 5 over 5
		// to 35, channel 6 over 35 to 65. At 20 s channel 4 is at 127, channel 5 at 127*15/30 = 63
		// and channel 6 at 0. A timer at or below zero mutes all three.
		if(trackTime <= 0)
		{
			setChannelVolume(4, 0);
			setChannelVolume(5, 0);
			setChannelVolume(6, 0);
			return;
		}
		int l;
		if((l = trackTime >> 9) < 5)
		{
			setChannelVolume(4, (l * 127) / 5);
			setChannelVolume(5, 0);
			setChannelVolume(6, 0);
		} else
		if(l < 35)
		{
			setChannelVolume(4, 127);
			setChannelVolume(5, (127 * (l - 5)) / 30);
			setChannelVolume(6, 0);
		} else
		if(l < 65)
		{
			setChannelVolume(4, 127);
			setChannelVolume(5, 127);
			setChannelVolume(6, (127 * (l - 35)) / 30);
		} else
		{
			setChannelVolume(4, 127);
			setChannelVolume(5, 127);
			setChannelVolume(6, 127);
		}
	}

	private static void setChannelVolume(int channel, int volume)
	{
		// Keeps every volume within 0 to 127.
		Device.setVolume(channel, Math.max(0, Math.min(volume, 127)));
	}

	public static int getTrack() {
		return track;
	}

	/**
	 * Records the track and restarts the timer; the third argument is ignored.
	 */
	public static void playTrack(int track, int seconds, int unused) {
		if(FlowHandler.track != track) {
			FlowHandler.track = track;
		}
		setTrackTime(seconds);
	}

	public final void requestRestart()
	{
		resetPending = true;
	}

	private static boolean isPanelDone(ListMenu panel)
	{
		if(panel.styleId == 4 || panel.styleId == 5)
			return true;
		return false;
	}

	/**
	 * Decides which items the add*Item methods put on a panel, by panel id and item index; any
	 * pair not listed is allowed. Panel 17, item 1 also sets itemDone as a side effect.
	 */
	private boolean isActionAllowed(int id, int parameter)
	{
		switch(id)
		{
		case 0: // '\0'
		case 22: // '\026'
			if(parameter == 10)
				return false;
			if(parameter == 1)
				return false;
			if(parameter == 9)
				return false;
			if(parameter == 4)
				return true;
			if(parameter == 5)
				return Device.getString(32) != null;
			if(parameter == 0)
				return helpScreen.getLink() != null;
			if(parameter == 14)
				return false;
			if(parameter == 7)
				return false;
			if(parameter == 12)
				return false;
			if(parameter == 2)
				return true;
			if(parameter == 3)
				return true;
			if(parameter == 6)
				return false;
			break;

		default:
			break;

		case 2: // '\002'
			if(parameter == 3)
				return true;
			if(parameter == 0)
				return true;
			break;

		case 3: // '\003'
			return parameter != 1;

		case 4: // '\004'
			// Panel 4 allows only item indexes other than 0 to 4.
			return parameter == 0 ? false : parameter == 1 ? false : parameter == 2 ? false : parameter == 4 ? false : parameter == 3 ? false : true;

		case 17: // '\021'
			if(parameter == 1)
			{
				if(GameState.getPoints(false) > 0 && GameState.getPoints(false) >= HighScores.levelScores[(GameScreens.getSelectedWorld() + 1) % 8][0][0])
				{
					itemDone = true;
					return true;
				}
				itemDone = false;
				return false;
			}
			break;

		case 15: // '\017'
			if(parameter == 1)
				return GameState.party != 0 && GameState.getPartyHits(false) >= GameState.targetCount;
			if(parameter == 2)
				return GameState.party != 0 && GameState.getPartyHits(false) < GameState.targetCount;
			break;

		case 10: // '\n'
			if(parameter == 2 || parameter == 3 || parameter == 5 || parameter == 4)
				return false;
			if(parameter == 1)
				return true;
			break;

		case 20: {
			return true;
		}
		}
		return true;
	}

	public final void setPanelCell(ListMenu panel, int x, int y, int align)
	{
		panel.init(x, y, align);
	}

	public final void addTextItem(ListMenu panel, String label, Sprite focusPaint, int command)
	{
		// A sprite replaces the label text, and once any sprite is given, hasTitle stays true.
		label = focusPaint != null ? null : label;
		panel.setTitle(label, null, command);
		panel.hasTitle = panel.hasTitle || focusPaint != null;
		panel.titleSprite = focusPaint;
	}

	public final void addImageItem(ListMenu panel, String label, Image img, int command)
	{
		panel.setTitle(img != null ? null : label, img, command);
	}

	public final void setPanelValue(ListMenu panel, int index, int value)
	{
		// value is the soft-key slot and index the code stored in it.
		panel.softKeyCodes[value] = index;
	}

	public final void addSlotItem(int panelId, ListMenu panel, int transition, int width, String label, Sprite paint, Image minIcon[], int skin)
	{
		if(isActionAllowed(panelId, transition))
		{
			// Before the hint is shown, panel 21 items after the first are styled 1 and labelled
			// with pendingMessage.
			if(panelId == 21 && transition > 0 && !hintShown)
			{
				panel.itemStyles[transition] = 1;
				label = pendingMessage;
			}
			if(paint != null)
				panel.setSpriteItem(transition, width, label, paint, skin);
			else
				panel.setItem(transition, width, label, minIcon, skin);
			// World items on panel 20 with fewer than 9 stars (item n is world n-1) get style 1
			// unless cheatUnlocked is set.
			if(panelId == 20 && !cheatUnlocked && transition > 0 && GameScreens.getTotalStars(transition - 1) < 9)
				panel.itemStyles[transition] = 1;
		}
	}

	public final void addOptionItem(int panelId, ListMenu panel, int transition, String label, Sprite _fntUnSel, Image minIcon[], String icons[], Sprite _fntSel, Image imgSel[], int skin)
	{
		if(!isActionAllowed(panelId, transition))
			return;
		if(_fntUnSel != null || _fntSel != null)
		{
			panel.setOptionItem(transition, label, null, icons, null, skin);
			// The option count grows to at least the frame count of the selected sprite, and never
			// shrinks.
			panel.optionCounts[transition] = Math.max(panel.optionCounts[transition], _fntSel == null ? 0 : _fntSel.getAnimationCount());
			panel.itemSprites[transition] = _fntUnSel;
			panel.optionSprites[transition] = _fntSel;
		} else
		{
			panel.setOptionItem(transition, label, minIcon, icons, imgSel, skin);
		}
	}

	public final void addMenuItem(int panelId, ListMenu panel, int transition, String label, Sprite _fntNormal, Image minIcon[], int mintext, int maxtext, int skin)
	{
		if(!isActionAllowed(panelId, transition))
			return;
		if(_fntNormal != null)
		{
			panel.setLevelItem(transition, label, null, mintext, maxtext, skin);
			panel.itemSprites[transition] = _fntNormal;
		} else
		{
			panel.setLevelItem(transition, label, minIcon, mintext, maxtext, skin);
		}
	}

	public final void setPanelMode(ListMenu panel, int alignment)
	{
		panel.setStyle(alignment);
	}

	/**
	 * Normal panels fill the screen. Panels of style 4 or 5 are shrunk to fit: width is the widest
	 * item plus the panel's frame, at least the title width and plus borders; height is fitted to
	 * whole rows; the panel is centred above the soft keys.
	 */
	public final void layoutPanel(ListMenu panel)
	{
		int w = Device.getWidth();
		int h1 = Device.getHeight();
		int i = 0;
		int j = 0;
		if(isPanelDone(panel))
		{
			int screenW = Device.getWidth();
			int h2 = Device.getHeight() - Device.getSoftKeyHeight();
			// The first pass measures items at screen width with no height limit, so each item's
			// width in itemLayout is its natural size.
			panel.computeLayout(screenW, 0x7fffffff, true);
			int inset = 0;
			if(panel.hasTitle)
				inset = Math.max(0, panel.titleTextWidth + panel.titleIconWidth);
			int itemWidth = 0;
			for(int k = 0; k < panel.itemCount; k++)
				itemWidth = Math.max(itemWidth, panel.itemLayout[(k << 2) + 2]);

			int panelWidth = Math.max(inset, panel.width - (panel.viewWidth - itemWidth));
			if(panel.bordered)
				panelWidth += panel.borderWidth << 1;
			panel.computeLayout(panelWidth, h2, true);
			int nx = Math.min(panel.contentHeight, panel.viewHeight);
			if(panel.layoutMode == 1)
			{
				int partial = 0;
				for(int k = panel.itemCount; --k >= 0;)
					partial = partial == 0 && panel.itemLines[k] == null ? 0 : 1;

				// round the height up to whole rows
				if(partial != 0)
				{
					// Layout mode 1 rounds the height up to whole rows of rowHeight+1 when any
					// item has wrapped lines: 100 with rowHeight 23 becomes 120. Mode 0 rounds
					// down to multiples of rowHeight, so 100 becomes 92.
					int length = panel.rowHeight + 1;
					int rounded;
					if((rounded = nx / length * length) < nx)
						rounded += length;
					nx = rounded;
				}
			} else
			if(panel.layoutMode == 0)
			{
				int pLength = panel.rowHeight;
				nx = nx / pLength * pLength;
			}
			int nh = panel.height - (panel.viewHeight - nx);
			if(panel.bordered)
				nh += panel.borderWidth << 1;
			w = panelWidth;
			h1 = nh;
			i = screenW - w >> 1;
			j = h2 - h1 >> 1;
		}
		panel.resize(i, j, w, h1);
	}

	public final boolean canInterrupt(int screenId)
	{
		switch(screenId)
		{
		// Screens 7, 8, 25 and 26 cannot be interrupted; all others can.
		case 7: // '\007'
		case 8: // '\b'
		case 25: // '\031'
		case 26: // '\032'
			return false;

		default:
			return true;
		}
	}

	public final void drawProgress(Graphics g, int percent)
	{
		// The fallback bar is drawn only when GameScreens.drawLoading returns true. It is half the
		// screen wide, at least 10 px high and centred, with a 2 px inset; on a 240 px wide
		// screen, 50% fills (120-4)*50/100 = 58 px.
		if(GameScreens.drawLoading(g, percent, false))
		{
			int width = Device.getWidth();
			int height = Device.getHeight();
			drawBackdrop(g);
			int barWidth = width >> 1;
			int barHeight = Math.max(height >> 6, 10);
			int barX = width - barWidth >> 1;
			int barY = height - barHeight >> 1;
			int fill = (barWidth - 4) * percent / 100;
			g.setColor(0);
			g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
			g.setColor(6653369);
			g.fillRect(barX + 2, barY + 2, fill, barHeight - 4);
		}
	}
}

/*
 * Runs a set of menu screens chosen by numeric id: a scrolling world map (41), a per-world stage
 * screen with a star rating (42), an animated results screen (44) and a screen that only waits for
 * confirm (45). It also draws a loading bar and slide-in HUD sprites, and it saves progress and
 * per-world stats to two record stores. onKeyEvent collects key bits into pendingInput. Each
 * update(dt, screenId) runs initScreen when the id changes, consumes those bits and returns an
 * action code, or -1 when there is none. drawScreen paints only the screen that update last set
 * up. init must run before everything else, because it creates the sprites and the unlockFlags
 * array that the drawing and loading code read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every caller shares one copy of the screen, input and progress fields.
 */
public final class GameScreens {
    /**
     * Panel width cached by getPanelWidth. Zero means it has not been measured yet, because the
     * sprites were not loaded.
     */
    private static int cachedWidth;
    /**
     * Index of the current world, 0 to 6, used by most screens. The value 7 gets special handling
     * in setSubMode, isInGame and hasUnlock.
     */
    private static int level = 0;
    /**
     * One int per world. Bit 0 means unlocked, bit 1 is set when the stage screen is confirmed,
     * and bits 2 to 7 hold two star bits for each of stages 1 to 3. Only the low byte is written
     * by saveProgress.
     */
    private static int[] unlockFlags;
    /**
     * Bit set of one-off unlocks, tested by hasUnlock and saved as the last four bytes of the
     * "rmsgame" record.
     */
    private static int unlockMask;
    private static TextStyle screenFont;
    private static TextStyle font;
    /**
     * Indexed by the slot order of the id array in init. Slot numbers in the drawing code depend
     * on that order.
     */
    private static Sprite[] sprites;
    /**
     * Six sprites used by drawSlideIn. Slot 5 is the overlay drawn once a slide has finished.
     */
    private static Sprite[] hudSprites;
    private static Sprite titleSprite;
    /**
     * -1 matches no screen id, so the next update runs initScreen and drawScreen draws nothing
     * until then.
     */
    private static int currentScreen = -1;
    /**
     * Per-world stat arrays, persisted by saveStats in the "rmsvalue" record as five blocks of
     * seven 4-byte values.
     */
    private static int[] stageCosts;
    private static int[] stageAttacks;
    private static int[] stageDefense;
    private static int[] stageSpeed;
    private static int[] stageRange;
    private static int selectedIndex = 0;
    /**
     * Rebuilt by initScreen with a different shape per screen: 14 rows for the map (long names 0
     * to 6, short names 7 to 13), 7 rows for the stage screen and 4 rows for the results screen.
     * Each row is an array of wrapped lines.
     */
    private static String[][] menuTexts;
    private static String[] titleText;
    /**
     * Milliseconds since initScreen on the current screen, frozen while a MenuScreen popup is
     * closing. The results screen times its count-up and its input gate by this value.
     */
    private static int tick;
    /**
     * Reset to zero by every key event and wrapped at 90000 by update. The drawing code divides it
     * by 500 to step through wrapped text lines.
     */
    private static int timer;
    private static int scrollPos;
    /**
     * Scroll position in fixed point with 8 fractional bits. update eases it toward targetX and
     * targetY.
     */
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int targetX;
    private static int targetY;
    /**
     * heldKeys keeps bits for keys currently down. pendingInput keeps bits for events since the
     * last update; each screen branch clears it after reading it, except screen 45.
     */
    private static int heldKeys;
    private static int pendingInput;
    private static String helpText;
    private static int[] scores;
    private static int extra = 0;
    /**
     * Stage number 1 to 3 on the stage screen. init sets it to -1, and setSubMode forces it to 0
     * while level is 7.
     */
    private static int subMode;
    /**
     * drawLoading redraws only when the clamped percent differs from this. It starts at 0, so a
     * first call with 0 draws nothing.
     */
    private static int lastPercent;
    private static String titleCaption;
    /**
     * Four values set by initCorner: a margin in x and y, then a point near the bottom-right
     * corner.
     */
    private static int[] cornerPos;
    private static int selectedWorld;
    public static final int[] worldTitleIds = {140, 141, 142, 143, 144, 145, 146, 147};

    public static final int[] softKeyCodes = {
        140, 141, 142, 143, 144, 145, 146, 147
    };

    public static void setScrollPos(int pos) {
        scrollPos = pos;
    }

    public static int getScrollPos() {
        return scrollPos;
    }

    public static void drawScreen(Graphics g, int screenId) {
        // Only the screen prepared by initScreen is drawn. Calls for any other id, including the
        // first frame before update, return before clearing the canvas.
        if (currentScreen != screenId) return;

        int w = Device.getWidth();
        int h = Device.getHeight();

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);

        // Passed to paintMessageBar at the end as a vertical position for the help bar. Each
        // screen branch picks its own value.
        int clipTop = 0;
        
        if (screenId == 45) {
            FlowHandler.drawBackdrop(g);
            // -200 is the value the results screen also uses during its count-up.
            clipTop = -200;
        }else if (screenId == 41) {
            FlowHandler.drawBackdrop(g);
            // Without scrolling, the panel is centred on the screen.
            int scrollOffX = w / 2;
            int scrollOffY = h / 2;

            // Only a panel wider than the screen scrolls. scrollOffsetX >> 8 drops the fraction
            // bits, and the vertical offset moves half as far. Example: w=240 and
            // scrollOffsetX=25600 (100 px) give scrollOffX = 120 - 100 = 20.
            if (getPanelWidth() > Device.getWidth()) {
                scrollOffX = (w / 2) - (scrollOffsetX >> 8);
                scrollOffY = (h / 2) - (scrollOffsetY >> 8) / 2;
            }

            drawTiledScroll(g, scrollOffX, scrollOffY, tick);

            int curX = 0;
            int curY = 0;

            // The seventh world is listed only after world 6 is unlocked. The same count is used
            // for cursor wrapping in update.
            int totalUnits = isUnlocked(6) ? 7 : 6;
            for (int i = 0; i < totalUnits; i++) {
                // Box i of the panel sprite gives that world's position inside the panel.
                Box bounds = sprites[0].getBox(i);

                int cx = scrollOffX + bounds.x + bounds.width / 2;
                int cy = scrollOffY + bounds.y + bounds.height / 2;

                // The panel repeats horizontally, so each icon moves to the copy that lands on
                // screen, with a 30 px margin. Example: panel 480, w 240, cx 500: 500 - 480 = 20 >
                // -30, so cx becomes 20, and 20 + 480 is not below 270, so it stays there.
                if (cx - getPanelWidth() > -30) {
                    cx -= getPanelWidth();
                }
                if (cx + getPanelWidth() < w + 30) {
                    cx += getPanelWidth();
                }

                // Sprite slot 2 is used for a locked world, 4 for an unlocked world not yet
                // confirmed on its stage screen, and 3 for one that has been confirmed.
                int unitSprite = 2;
                if (isUnlocked(i) && !isVisited(i)) {
                    unitSprite = 4;
                }
                if (isUnlocked(i) && isVisited(i)) {
                    unitSprite = 3;
                }

                // Only the selected icon animates, and its position is kept so the name label can
                // be drawn under it.
                if (i == selectedIndex) {
                    sprites[unitSprite].setFrame(tick % sprites[unitSprite].getFrameCount());
                    curX = cx;
                    curY = cy;
                } else {
                    sprites[unitSprite].setFrame(0);
                }
                // Worlds 2, 3 and 6 are moved by half the size of sprite 2 from their box centre.
                // The cursor position follows, so the label stays under the icon as drawn.
                if (i == 2) {
                    cx -= sprites[2].getWidth() / 2;
                    cy -= sprites[2].getHeight() / 2;
                    if (i == selectedIndex) {
                        curX = cx;
                        curY = cy;
                    }
                }
                if (i == 3) {
                    cx += sprites[2].getWidth() / 2;
                    cy += sprites[2].getHeight() / 2;
                    if (i == selectedIndex) {
                        curX = cx;
                        curY = cy;
                    }
                }
                if (i == 6) {
                    cx += sprites[2].getWidth() / 2;
                    cy -= sprites[2].getHeight() / 2;
                    if (i == selectedIndex) {
                        curX = cx;
                        curY = cy;
                    }
                }
                sprites[unitSprite].draw(g, cx, cy);
            }

            // The label bar is as wide as the first wrapped line of the selected world's short
            // name.
            int boxWidth = font.textWidth(menuTexts[selectedIndex + 7][0]);

            int boxX = curX - boxWidth / 2;
            int boxY = curY + font.textHeight() * 2 / 3;
            // Vertical centre of the bar. The two arrow sprites are drawn there.
            int margin = boxY + sprites[7].getHeight() / 2;

            // The arrow animation runs once over 500 ms of the slide timer and then rests on frame
            // 0. Example: timer 250 with 8 frames gives frame 250*8/500 = 4.
            int pulse1;
            if (GameScreen.firstSlideTimer >= 500) {
                pulse1 = 0;
            } else {
                pulse1 = GameScreen.firstSlideTimer * sprites[48].getFrameCount() / 500;
            }

            // Arrows sit outside the end caps: the left one before sprite 5, the right one after
            // sprite 6.
            sprites[48].setFrame(pulse1);
            sprites[48].draw(g, boxX - sprites[48].getWidth() / 2 - sprites[5].getWidth(), margin);

            int pulse2;
            if (GameScreen.secondSlideTimer >= 500) {
                pulse2 = 0;
            } else {
                pulse2 = GameScreen.secondSlideTimer * sprites[49].getFrameCount() / 500;
            }
            sprites[49].setFrame(pulse2);
            sprites[49].draw(g, boxX + boxWidth + sprites[48].getWidth() / 2 + sprites[6].getWidth(), margin);

            // The middle tile repeats in whole sprite widths, so the clip cuts the last tile at
            // the bar width. The full clip is restored before the end caps are drawn.
            g.setClip(boxX, 0, boxWidth, h);
            for (int tileX = boxX; tileX < boxX + boxWidth; tileX += sprites[7].getWidth()) {
                sprites[7].draw(g, tileX, boxY);
            }
            g.setClip(0, 0, w, h);

            sprites[5].draw(g, boxX, boxY);
            sprites[6].draw(g, boxX + boxWidth, boxY);

            // multi-line names cycle every 500 ms
            font.drawText(g, menuTexts[selectedIndex + 7][(GameScreens.timer / 500) % menuTexts[selectedIndex + 7].length],
                    curX,
                    boxY + (sprites[7].getHeight() - font.textHeight()) / 2,
                    Graphics.HCENTER | Graphics.TOP);
            // While MenuScreen.closing is set, the bars are left out and MenuScreen.paint draws
            // over the screen at the end of the method.
            if (!MenuScreen.closing) {
                GameScreen.paintTopBar(g, titleText, null, screenFont, -1, -1, -1, false, tick);
                GameScreen.paintBottomBar(g, menuTexts[selectedIndex], screenFont, false, GameScreens.timer);
            }
            // The help bar is placed below the top bar.
            clipTop = GameScreen.sprites[0].getHeight();
        } else if (screenId == 42) {
            // Slot of the sprite whose frame shows the star total. Each level's branch replaces it
            // with its own slot.
            int txt = 11;

            int barY = h;
            // Each world has its own backdrop of gradients and tiled sprites. Any level outside 0
            // to 6 gets a plain dark fill.
            if (level == 0) {
                Box bounds = sprites[8].getBox(0);

                // The gradient stops at the height of box 0 of the ground sprite, and the band
                // below is one solid colour. The left piece, the repeated middle piece and the
                // right piece are then drawn along the bottom edge.
                ListMenu.fillVerticalGradient(g, 0, 0, w, h - bounds.height, 0x576063, 0xE99536, 4);
                ListMenu.fillVerticalGradient(g, 0, h - bounds.height, w, bounds.height, 0xE99536, 0xE99536, 4);
                sprites[8].draw(g, 0, h);

                for (int i = sprites[8].getWidth(); i < w; i += sprites[9].getWidth()) {
                    sprites[9].draw(g, i, h);
                }
                sprites[10].draw(g, w, h);

                sprites[12].draw(g, w / 2, 0);
            } else if (level == 1) {
                ListMenu.fillVerticalGradient(g, 0, 0, w, h, 0xF2B92F, 0xF2B92F, 4);

                // The (320 - h) / 2 term shifts the picture by half the difference from a 320 px
                // height. Example: h=300 moves it down 10 px.
                sprites[13].draw(g, w / 2, h / 2 + (320 - h) / 2);

                sprites[15].draw(g, w / 2, 0);

                txt = 14;
            } else if (level == 2) {
                ListMenu.fillVerticalGradient(g, 0, 0, w, h, 0x00, 0x00, 4);

                sprites[17].draw(g, 0, 0);
                for (int i = 0; i < w; i += sprites[16].getWidth()) {
                    sprites[16].draw(g, i, 0);
                }

                // The negative term raises the picture when the screen is shorter than 320 px and
                // lowers it when the screen is taller.
                sprites[19].draw(g, w, -(320 - h) / 2);

                txt = 18;
            } else if (level == 3) {
                ListMenu.fillVerticalGradient(g, 0, 0, w, h, 0x70DEFF, 0x70DEFF, 4);

                // Fills the whole screen with copies of sprite 21 in a grid, then lays sprite 20
                // along the bottom edge.
                for (int i = 0; i < w; i += sprites[21].getWidth()) {
                    for (int j = 0; j < h; j += sprites[21].getHeight()) {
                        sprites[21].draw(g, i, j);
                    }
                }

                for (int i = 0; i < w; i += sprites[20].getWidth()) {
                    sprites[20].draw(g, i, h);
                }

                sprites[23].draw(g, w / 2, 0);

                txt = 22;
            } else if (level == 4) {
                // Two mirrored horizontal gradients, so the colour is lightest at the centre line
                // and darker towards both sides.
                ListMenu.fillHorizontalGradient(g, 0, 0, w / 2, h, 0x0A5A8A, 0x25C6FA, 4);
                ListMenu.fillHorizontalGradient(g, w / 2, 0, w / 2, h, 0x25C6FA, 0x0A5A8A, 4);

                sprites[24].draw(g, w / 2, h);
                sprites[26].draw(g, w / 2, -(320 - h) / 2);

                txt = 25;
            } else if (level == 5) {
                ListMenu.fillVerticalGradient(g, 0, 0, w, h / 2, 0xF59529, 0xFEFEFE, 4);
                ListMenu.fillVerticalGradient(g, 0, h / 2, w, h / 2, 0xFEFEFE, 0xC32D00, 4);

                sprites[27].draw(g, w / 2, h);
                sprites[29].draw(g, w / 2, 0);

                txt = 28;
            } else if (level == 6) {
                // The top two fifths and the bottom three fifths get flat colours, with a tiled
                // strip and a centred sprite on the dividing line.
                ListMenu.fillVerticalGradient(g, 0, 0, w, 2 * h / 5, 0x800000, 0x800000, 4);
                ListMenu.fillVerticalGradient(g, 0, h * 2 / 5, w, h * 3 / 5, 0xCCCCCC, 0xCCCCCC, 4);

                for (int i = 0; i < w; i += sprites[30].getWidth()) {
                    sprites[30].draw(g, i, h * 2 / 5);
                }

                sprites[32].draw(g, w / 2, h * 2 / 5);

                txt = 31;
            } else {
                g.setColor(0x101010);
                g.fillRect(0, 0, w, h);
            }

            // The tint is set through a static call, so it applies to every later sprite draw. It
            // is changed just for panel sprite 33 and set again straight after.
            Sprite.setTint(0x88888888);
            sprites[33].draw(g, w / 2, h);
            Sprite.setTint(0xFF808080);

            Box bounds = sprites[33].getBox(0);
            // The frame number is the star total of the world, 0 to 9.
            sprites[txt].setFrame(getTotalStars(level));
            sprites[txt].draw(g, w / 2 + bounds.x + bounds.width / 2, barY + bounds.y + bounds.height / 2);

            bounds = sprites[33].getBox(1);

            // Boxes 1, 2 and 3 of the panel sprite place the stage name, the goal text and the
            // stage icon. The panel itself is anchored at (w/2, h).
            font.drawText(g, menuTexts[0][0], w / 2 + bounds.x + bounds.width / 2, h + bounds.y + bounds.height - font.textHeight(), Graphics.HCENTER | Graphics.TOP);

            bounds = sprites[33].getBox(2);
            // A goal text that wraps onto several lines shows one line at a time, changing every
            // 500 ms of timer.
            font.drawText(g, menuTexts[1][(GameScreens.timer / 500) % menuTexts[1].length], w / 2 + bounds.x + bounds.width / 2, h + bounds.y + bounds.height - font.textHeight(), Graphics.HCENTER | Graphics.TOP);

            bounds = sprites[33].getBox(3);

            // The stage icon frame is the stage number picked in initScreen.
            sprites[34].setFrame(subMode);
            sprites[34].draw(g, w / 2 + bounds.x + bounds.width / 2, h + bounds.y + bounds.height / 2);

            clipTop = 2;
        } else if (screenId != 43 && screenId == 44) {
            FlowHandler.drawBackdrop(g);

            int barHeight = 0;
            // The help bar height is reserved only while world 0 has fewer than 3 stars. That is
            // the same test that shows the bar at the end of the method.
            if (level == 0 && getTotalStars(0) < 3) {
                barHeight = font.textHeight();
            }

            // On screens at least 320 px tall, the extra score panel (sprite 46) and its two
            // numbers are drawn as well.
            boolean movingLeft = h >= 320;
            int imgX = (w / 2);
            int imgY = barHeight;

            // three result sprites per sub mode, starting at 36
            int picSlot = (subMode - 1) * 3;
            // subMode 1 uses slots 36 to 38, 2 uses 39 to 41 and 3 uses 42 to 44: a base picture,
            // a success picture and a failure picture. subMode must be 1 to 3 here.
            sprites[36 + picSlot].setFrame(tick % sprites[36 + picSlot].getFrameCount());
            sprites[36 + picSlot].draw(g, imgX, imgY);
            if (movingLeft) {
                sprites[46].draw(g, imgX, imgY);
            }

            Box dialogueBounds = sprites[36 + picSlot].getBox(27);
            font.drawText(g, menuTexts[0][0], imgX + dialogueBounds.x + dialogueBounds.width, imgY + dialogueBounds.y + (dialogueBounds.height - font.textHeight()) / 2, Graphics.RIGHT | Graphics.TOP);

            if (movingLeft) {
                // Counts the round's points down to zero between tick 1000 and 3000, and uses zero
                // outside 0 to 20000. Example: 400 points at tick 2000 gives 400 - 1000*400/2000 =
                // 200, so the second number shows getScore(level) - 200.
                int score = GameState.getPoints(false);
                if (tick <= 20000 && tick >= 0) {
                    if (tick > 1000) {
                        score = Math.max(0, score - (tick - 1000) * score / 2000);
                    }
                } else {
                    score = 0;
                }
                // The first number uses boxes 0 to 6 of sprite 46. The second uses boxes 7 to 13.
                drawNumber(g, sprites[46], sprites[45], 0, 7, GameState.getPoints(false), imgX, imgY, true);
                drawNumber(g, sprites[46], sprites[45], 7, 7, getScore(level) - score, imgX, imgY, true);
            }

            int shownHits = 0;
            // Hits count up linearly from 0 at tick 1000 to the full value at 3000. Example: 10
            // hits at tick 2000 shows 10*1000/2000 = 5.
            if (tick < 1000) {
                shownHits = 0;
            } else if (tick < 3000) {
                shownHits = GameState.getPartyHits(false) * (tick - 1000) / 2000;
            } else {
                shownHits = GameState.getPartyHits(false);
            }

            boolean success = GameState.getPartyHits(false) >= GameState.targetCount;
            // The outcome picture and its text replace the neutral text from menuTexts[3] only
            // after the count-up ends at tick 3000.
            if (tick > 3000) {
                if (success) {
                    sprites[36 + picSlot + 1].setFrame(tick % sprites[36 + picSlot + 1].getFrameCount());
                    sprites[36 + picSlot + 1].draw(g, imgX, imgY);

                    dialogueBounds = sprites[36 + picSlot].getBox(14);
                    font.drawText(g, menuTexts[1][0], imgX + dialogueBounds.x + dialogueBounds.width / 2, imgY + dialogueBounds.y + (dialogueBounds.height - font.textHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
                } else {
                    sprites[36 + picSlot + 2].setFrame(tick % sprites[36 + picSlot + 2].getFrameCount());
                    sprites[36 + picSlot + 2].draw(g, imgX, imgY);

                    dialogueBounds = sprites[36 + picSlot].getBox(14);
                    font.drawText(g, menuTexts[2][0], imgX + dialogueBounds.x + dialogueBounds.width / 2, imgY + dialogueBounds.y + (dialogueBounds.height - font.textHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                dialogueBounds = sprites[36 + picSlot].getBox(14);
                font.drawText(g, menuTexts[3][0], imgX + dialogueBounds.x + dialogueBounds.width / 2, imgY + dialogueBounds.y + (dialogueBounds.height - font.textHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            }

            // The target fills boxes 21 to 23 and the counted hits fill boxes 15 to 17 of the base
            // picture. Leading zeros are hidden.
            drawNumber(g, sprites[36 + picSlot], sprites[45], 21, 3, GameState.targetCount, imgX, imgY, false);
            drawNumber(g, sprites[36 + picSlot], sprites[45], 15, 3, shownHits, imgX, imgY, false);

            GameScreen.paintTopBar(g, titleText, null, screenFont, -1, -1, -1, false, tick);
            clipTop = GameScreen.sprites[0].getHeight();
            // During the count-up, the help bar gets the -200 position instead of sitting below
            // the top bar.
            if (tick < 3000) {
                clipTop = -200;
            }
        }

        // A popup raised through MenuScreen takes the place of the help bar and is painted over
        // every screen.
        if (MenuScreen.closing) {
            MenuScreen.paint(g);
        } else if (level == 0 && getTotalStars(0) < 3) {
            GameScreen.paintMessageBar(g, getHelpText(), clipTop, tick);
        }
    }

    /**
     * Draws the panel sprite at pos and adds copies one panel to the left and up to two to the
     * right while there is uncovered screen on that side. Java's % keeps the sign, so a negative
     * offset gives a negative pos. The panel width must be non-zero, so the sprites must already
     * be loaded. Example: width 480, anchor 0, offset 500: pos is 20, a copy goes at -460, and no
     * right copy is needed on a 240 px screen.
     */
    public static void drawTiledScroll(Graphics g, int offset, int y, int animFrame) {
        int width = getPanelWidth();
        int pos = offset % width;

        sprites[0].setFrame(animFrame % sprites[0].getFrameCount());
        sprites[0].draw(g, pos, y);

        if (pos - sprites[0].getAnchorX() > 0) {
            sprites[0].draw(g, pos - width, y);
        }
        if (pos - sprites[0].getAnchorX() + width < Device.getWidth()) {
            sprites[0].draw(g, pos + width, y);
        }
        if (pos - sprites[0].getAnchorX() + 2 * width < Device.getWidth()) {
            sprites[0].draw(g, pos + width * 2, y);
        }
    }

    /**
     * The string is cached once found. While it is missing, each call tries again and returns a
     * single space.
     */
    public static String getHelpText() {
        if (helpText == null) {
            helpText = Device.getString(205);
        }
        if (helpText == null) {
            return " ";
        }
        return helpText;
    }

    /**
     * Draws value into digitCount boxes of digitBoxes, starting at boxOffset. The highest box gets
     * the most significant digit and box boxOffset gets the units. Leading zeros are skipped
     * unless alwaysShowLast is true, and the units digit is always drawn. Digits beyond digitCount
     * are dropped. Example: 3 boxes, value 42, false: box +2 stays empty, box +1 shows 4, box +0
     * shows 2. With value 1234 the boxes show 234.
     */
    public static void drawNumber(Graphics g, Sprite digitBoxes, Sprite digitNums, int boxOffset, int digitCount, int value, int x, int y, boolean alwaysShowLast) {
        // Turns the count into the index of the highest box. factor becomes 10 to that power.
        digitCount--;

        int factor = 1;
        for (int i = 0; i < digitCount; i++) {
            factor *= 10;
        }

        for (; digitCount >= 0; digitCount--) {
            Box bounds = digitBoxes.getBox(digitCount + boxOffset);

            int posX = x + bounds.x;
            int posY = y + bounds.y;

            int digit = (value / factor) % 10;
            // After the first non-zero digit, every lower digit is drawn, including zeros.
            if (digit > 0) {
                alwaysShowLast = true;
            }
            if (alwaysShowLast || digit != 0 || digitCount == 0) {
                digitNums.setFrame(digit);
                digitNums.draw(g, posX, posY);
            }

            factor /= 10;
        }
    }

    /**
     * Runs one step of the given screen and returns an action code for the caller, or -1 when
     * nothing was chosen. A change of screen id first resets the screen through initScreen.
     */
    public static int update(int dt, int screenId) {
        if (screenId != currentScreen) {
            initScreen(screenId);
        }

        int action = -1;

        if (screenId == 41) {
            int totalUnits = isUnlocked(6) ? 7 : 6;

            // Bit 2 moves the selection back, and bit 4 moves it forward. Adding totalUnits before
            // the modulo keeps the index non-negative. Example: from 0 with 6 worlds, (0 - 1 + 6)
            // % 6 = 5.
            if ((pendingInput & 2) != 0) {
                selectedIndex = (selectedIndex - 1 + totalUnits) % totalUnits;
                setScrollTarget(selectedIndex, 0, 0, true);
                GameScreen.resetSlides(true, false);
                setSoftKeys(screenId, 0);
            }
            if ((pendingInput & 4) != 0) {
                selectedIndex = (selectedIndex + 1) % totalUnits;
                setScrollTarget(selectedIndex, 0, 0, true);
                GameScreen.resetSlides(false, true);
                setSoftKeys(screenId, 0);
            }
            // Bit 0x80 comes from the 0 key. It opens an info popup. For an unlocked world the
            // popup is filled with the eight values passed to Device.format; for a locked world it
            // shows only the header string.
            if ((pendingInput & 0x80) != 0) {
                if (isUnlocked(selectedIndex)) {
                    MenuScreen.show(102, null,
                            new String[]{
                                Device.getString(149) + "\\n\\n" + Device.format(Device.getString(152),
                                        new String[]{
                                    getWorldName(selectedIndex, true),// unitname
                                    getTotalStars(selectedIndex) + "",//stars
                                    stageCosts[selectedIndex] + "",// cost
                                    getScore(selectedIndex) + "", // score
                                    stageDefense[selectedIndex]+"",
                                    stageSpeed[selectedIndex]+"",
                                    stageRange[selectedIndex]+"",
                                    getWorldDescription(selectedIndex)
                                })
                            }, null, -1, 1);
                } else {
                    MenuScreen.show(102, null,
                            new String[]{
                                Device.getString(149)
                            }, null, -1, 2);
                }
                MenuScreen.dismiss(true);
            }
            // Bits 1 and 0x20 both confirm. A locked world gets a popup naming the world before it
            // and this one. A world with all 9 stars gets a popup. Any other world becomes the
            // current level and returns action 28.
            if ((pendingInput & 1) != 0 || (pendingInput & 0x20) != 0) {
                if (!isUnlocked(selectedIndex)) {
                    if (!MenuScreen.closing) {
                        MenuScreen.show(203, null,
                                new String[]{
                                    Device.format(Device.getString(150),
                                            new String[]{
                                        "6", // total unit modes
                                        getShortName(selectedIndex - 1),
                                        getShortName(selectedIndex)
                                    })
                                }, null, -1, 4);
                        MenuScreen.dismiss(true);
                    }
                } else if (getTotalStars(selectedIndex) >= 9) {
                    if (!MenuScreen.closing) {
                        MenuScreen.show(202, null,
                                new String[]{
                                    Device.getString(151)
                                }, null, -1, 4);
                        MenuScreen.dismiss(true);
                    }
                } else if (!MenuScreen.closing) {
                    level = selectedIndex;
                    action = 28;
                }
            }
            // Bit 0x40 is back: it closes an open popup and restores this screen's soft keys.
            // Otherwise it returns action 29 and sets currentScreen to -1, so the map is rebuilt
            // next time.
            if ((pendingInput & 0x40) != 0) {
                if (MenuScreen.closing) {
                    MenuScreen.closing = false;
                    setSoftKeys(41, 0);
                } else {
                    action = 29;
                    currentScreen = -1;
                }
            }
            // Cleared before the scroll step, so each key event acts on one update only.
            pendingInput = 0;

            GameScreen.advanceSlides(dt);
            GameScreen.advanceTime(dt);

            // scroll positions are fixed point with 8 fractional bits
            int fullWidth = getPanelWidth() * 256;
            // The valid scroll range is one panel width, starting at the panel sprite's negative
            // anchor.
            int minX = -(sprites[0].getAnchorX() * 256);
            int maxX = minX + fullWidth;

            // The distance is measured around the wrap, so it never exceeds half a panel. Example:
            // 40000 apart on a 51200-wide panel counts as 11200.
            int dist = Math.abs(scrollOffsetX - targetX);
            if (dist > fullWidth / 2) {
                dist = fullWidth - dist;
            }

            // Speed grows from 20 to 35 fixed-point units per ms with distance. Example: dist at
            // half a panel gives 20 + 15 = 35, so a 50 ms step moves 1750 units, about 6.8 px.
            int horizontalSpeed = 20 + dist * 30 / fullWidth;
            int verticalSpeed = 30;

            int moveX = horizontalSpeed * dt;
            int moveY = verticalSpeed * dt;

            if (scrollOffsetX < targetX) {
                // When the target is less than half a panel ahead, the step goes straight to it
                // and clamps so it never overshoots. Otherwise the step goes the other way, and
                // wraps by one panel width after passing minX.
                if (targetX - scrollOffsetX < fullWidth / 2) {
                    scrollOffsetX = Math.min(targetX, scrollOffsetX + moveX);
                } else {
                    scrollOffsetX -= moveX;
                    if (scrollOffsetX < minX) {
                        scrollOffsetX += fullWidth;
                        scrollOffsetX = Math.max(targetX, scrollOffsetX);
                    }
                }
            }
            if (scrollOffsetX > targetX) {
                if (scrollOffsetX - targetX < fullWidth / 2) {
                    scrollOffsetX = Math.max(targetX, scrollOffsetX - moveX);
                } else {
                    scrollOffsetX += moveX;
                    if (scrollOffsetX > maxX) {
                        scrollOffsetX -= fullWidth;
                        scrollOffsetX = Math.min(targetX, scrollOffsetX);
                    }
                }
            }
            // Vertical movement has a fixed speed and no wrap.
            if (scrollOffsetY < targetY) {
                scrollOffsetY = Math.min(targetY, scrollOffsetY + moveY);
            }
            if (scrollOffsetY > targetY) {
                scrollOffsetY = Math.max(targetY, scrollOffsetY - moveY);
            }
        }

        if (screenId == 42) {
            // The info popup adds a second string for worlds below 6.
            if ((pendingInput & 0x80) != 0) {
                String str = Device.getString(166);
                if (level < 6) {
                    str += " " + Device.getString(167);
                }
                MenuScreen.show(101, null, new String[]{str}, null, -1, 2);
                MenuScreen.dismiss(true);
            }

            // Confirming sets the world's bit 1, which changes its map icon, and saves it before
            // returning action 26. currentScreen is reset, so the stage screen reads the stars
            // again next time.
            if ((pendingInput & 1) != 0 || (pendingInput & 0x20) != 0) {
                if (!MenuScreen.closing) {
                    action = 26;
                    unlockFlags[level] |= 2;
                    saveProgress();
                    currentScreen = -1;
                }
            }

            if ((pendingInput & 0x40) != 0) {
                if (MenuScreen.closing) {
                    MenuScreen.closing = false;
                    setSoftKeys(42, 0);
                } else {
                    action = 27;
                }
            }

            // Only when record storage is disabled, bit 8 moves the world to the next star
            // milestone. The stage values 1/1/1 give a total of 3, 2/2/1 give 5, and 3/3/2 give 8
            // and also unlock the next world. initScreen(42) then picks the new stage and texts.
            if (GameLevel.rmsDisabled && (pendingInput & 8) != 0) {
                if ((getTotalStars(level) < 3)) {
                    setStars(level, 1, 1, false);
                    setStars(level, 2, 1, false);
                    setStars(level, 3, 1, true);
                    initScreen(42);
                } else if (getTotalStars(level) < 5) {
                    setStars(level, 1, 2, false);
                    setStars(level, 2, 2, false);
                    setStars(level, 3, 1, true);
                    initScreen(42);
                } else if (getTotalStars(level) < 9) {
                    setUnlockFlag(level + 1, true, false);
                    setStars(level, 1, 3, false);
                    setStars(level, 2, 3, false);
                    setStars(level, 3, 2, true);
                    initScreen(42);
                }
            }
            pendingInput = 0;
        }
        
        if (screenId == 45) {
            // Confirm returns action 44 and saves unlock bit 1.
            if ((pendingInput & 1) != 0 || (pendingInput & 0x20) != 0) {
                action = 44;
                currentScreen = -1;
                MenuScreen.closing = false;
                addUnlock(1, true, true);
            }
        }

        if (screenId == 44) {
            // Until tick 3000 the count-up is running, and confirm only skips it through the
            // branches further down.
            if (tick >= 3000) {
                if ((pendingInput & 1) != 0 || (pendingInput & 0x20) != 0) {
                    if (!MenuScreen.closing) {
                        // Four outcomes. Success bringing the world to exactly 6 stars below world
                        // 6 opens popup 6 about the next world. Success with all 9 stars opens
                        // popup 7, with another message once every world has 9. Success, or unlock
                        // bit 1048576 already held, returns action 23. Failure opens popup 15.
                        if (GameState.getPartyHits(false) >= GameState.targetCount && getTotalStars(level) == 6 && level < 6) {
                            MenuScreen.show(6,
                                    null, new String[]{
                                        Device.format(Device.getString(level == 5 ? 175 : 174),
                                                new String[]{
                                            getShortName(level),
                                            getShortName(level + 1),
                                            getWorldName(level + 1, false),
                                            getWorldDescription(level + 1)
                                        })
                                    }, null, -1, 3);
                            MenuScreen.dismiss(true);
                        } else if ((GameState.getPartyHits(false) >= GameState.targetCount && getTotalStars(level) == 9)) {
                            String message = Device.format(Device.getString(176),
                                    new String[]{
                                        getShortName(level)
                                    });
                            if (allStagesThreeStar()) {
                                message = Device.format(Device.getString(177),
                                        new String[]{
                                            getShortName(level)
                                        });
                            }
                            MenuScreen.show(7,
                                    null, new String[]{
                                        message
                                    }, null, -1, 3);
                            MenuScreen.dismiss(true);
                        } else if (!(GameState.getPartyHits(false) < GameState.targetCount) || hasUnlock(1048576)) {
                            action = 23;
                            currentScreen = -1;
                            MenuScreen.closing = false;
                        } else {
                            MenuScreen.show(15, null, new String[]{
                                Device.getString(197)
                            }, null, -1, 4);
                            MenuScreen.dismiss(true);
                        }
                    } else {
                        // With a popup of type 6, 15 or 7 open, confirm completes that popup. Type
                        // 6 moves on to the next world, type 15 returns action 23 and saves bit
                        // 1048576, and the others return action 25.
                        if (MenuScreen.isBasicType() && ((MenuScreen.menuType == 6) || (MenuScreen.menuType == 15) || MenuScreen.menuType == 7)) {
                            if (MenuScreen.menuType == 6) {
                                level++;
                            }
                            if (MenuScreen.menuType == 15) {
                                action = 23;
                                addUnlock(1048576, true, true);
                            } else {
                                action = 25;
                            }
                            currentScreen = -1;
                            MenuScreen.closing = false;
                        }
                    }
                }

                // The info popup and the back handling are available only after the count-up has
                // ended.
                if ((pendingInput & 0x80) != 0) {
                    MenuScreen.show(104, null, new String[]{
                        Device.getString(173)
                    }, null, -1, 1);
                    MenuScreen.dismiss(true);
                }

                if ((pendingInput & 0x40) != 0) {
                    if (MenuScreen.closing) {
                        MenuScreen.closing = false;
                        setSoftKeys(44, tick);
                    } else {
                        action = 29;
                        currentScreen = -1;
                    }
                }
            } else if (tick >= 1000
                    && ((pendingInput & 1) != 0 || (pendingInput & 0x20) != 0)) {
                tick = 3000;
                setSoftKeys(screenId, (tick + dt));
            } else if (tick >= 0
                    && ((pendingInput & 1) != 0 || (pendingInput & 0x20) != 0)) {
                tick = 3000;
                setSoftKeys(screenId, (tick + dt));
            }
            // When the count-up ends on its own, the soft keys switch in the step that crosses
            // 3000. tick has not yet been advanced at this point.
            if (tick < 3000 && tick + dt >= 3000) {
                setSoftKeys(screenId, (tick + dt));
            }
            pendingInput = 0;
        }

        // While a popup is closing, the popup advances and tick stays frozen. Otherwise tick wraps
        // by 900000 past 999999, which keeps it well above the 3000 thresholds. Example: 999990 +
        // 20 = 1000010 becomes 100010.
        if (MenuScreen.closing) {
            MenuScreen.advance(dt);
        } else if ((tick += dt) > 999999) {
            tick -= 900000;
        }

        // Keeps timer between 0 and 89999 so the line-cycling divisions stay small.
        timer = (timer + dt) % 90000;
        return action;
    }

    /**
     * Turns raw key events into bits that update reads. Event type 0 sets bits in heldKeys and
     * pendingInput, type 1 clears heldKeys bits, and type 3 maps command keys to 0x20 (confirm) or
     * 0x40 (back). An open popup gets the event first.
     */
    public static void onKeyEvent(int eventType, int key) {
        // Any key event restarts text line cycling at the first line.
        timer = 0;
        if (MenuScreen.closing) {
            MenuScreen.handleInput(key, eventType);
        }
        if (eventType == 0) {
            int action = Device.getKeyAction(key);
            // Except for the key mapped to bit 1, presses are ignored while a popup is open, so
            // the popup does not also move the cursor.
            if (action == 52 && !MenuScreen.closing) {
                heldKeys |= 2;
                pendingInput |= 2;
            }
            if (action == 54 && !MenuScreen.closing) {
                heldKeys |= 4;
                pendingInput |= 4;
            }
            if (action == 50 && !MenuScreen.closing) {
                heldKeys |= 8;
                pendingInput |= 8;
            }
            if (action == 56 && !MenuScreen.closing) {
                heldKeys |= 0x10;
                pendingInput |= 0x10;
            }
            if (action == 53) {
                heldKeys |= 1;
                pendingInput |= 1;
            }
            if (key == Canvas.KEY_NUM0 && !MenuScreen.closing) {
                pendingInput |= 0x80;
            }
        }
        // Releases clear only heldKeys. Bits already in pendingInput still reach the next update.
        if (eventType == 1) {
            int action = Device.getKeyAction(key);
            if (action == 52) {
                heldKeys &= ~2;
            }
            if (action == 54) {
                heldKeys &= ~4;
            }
            if (action == 50) {
                heldKeys &= ~8;
            }
            if (action == 56) {
                heldKeys &= ~0x10;
            }
            if (action == 53) {
                heldKeys &= ~1;
            }
        }
        if (eventType == 3) {
            if (key == 0 || key == 1 || key == 23 || key == 20 || key == 19 || key == 14) {
                pendingInput |= 0x20;
            }
            if (key == 5 || key == 13 || key == 11 || key==FlowHandler.backCommand) {
                pendingInput |= 0x40;
            }
        }
    }

    /**
     * Loads the sprites, unlocks only world 0, reads per-world stats from "rmsvalue" or writes
     * defaults, then sets subMode to -1. The order of ids in the sprite array fixes the slot
     * numbers used everywhere else. The -1 entry occupies slot 47.
     */
    public static void init(TextStyle screenFont, TextStyle font, TextStyle font2) {
        GameScreens.screenFont = screenFont;
        GameScreens.font = font;
        titleSprite = new Sprite(SpriteLoader.load(65560, false));
        sprites = Renderer.createSprites(new int[]{
            65616, 65618, 65619, 65617, 65620, 65625, 65623, 65624, 65628, 65629, 65631, 65630,
            65632, 65633, 65634, 65635, 65637, 65638, 65636, 65639, 65641, 65643, 65642, 65640, 65646, 65644, 65645,
            65649, 65647, 65648, 65651, 65652, 65650, 65653, 65654, 65655, 65656, 65657, 65658, 65659, 65660, 65661,
            65662, 65663, 65664, 131582, 65665, -1, 65626, 65627
        });
        hudSprites = Renderer.createSprites(new int[]{
            65588,
            65589,
            65590,
            65591,
            65592,
            65593
        });

        resetUnlocks(false);

        stageCosts = new int[7];
        stageAttacks = new int[7];
        stageDefense = new int[7];
        stageSpeed = new int[7];
        stageRange = new int[7];
        // The record holds five blocks of seven big-endian 4-byte values: costs at 0, defense at
        // 28, speed at 56, range at 84 and attack at 112, 140 bytes in all. The reader expects
        // that full length. Example: bytes 00 00 1C 20 decode to 7200.
        byte[] data = Device.readRecord("rmsvalue");
        if (data != null && data.length > 0) {
            for (int i = 0; i < 7; i++) {
                int cost = 0;
                for (int j = 0; j < 4; j++) {
                    cost += (data[(i * 4) + j] & 0xFF) << (8 * (4 - 1 - j));
                }
                setCost(i, cost, null, false);
            }
            for (int i = 0; i < 7; i++) {
                int cost = 0;
                for (int j = 0; j < 4; j++) {
                    cost += (data[28 + ((i * 4) + j)] & 0xFF) << (8 * (4 - 1 - j));
                }
                setDefense(i, cost, false, false);
            }
            for (int i = 0; i < 7; i++) {
                int cost = 0;
                for (int j = 0; j < 4; j++) {
                    cost += (data[56 + ((i * 4) + j)] & 0xFF) << (8 * (4 - 1 - j));
                }
                setSpeedRange(i, cost, 0, false, false);
            }
            for (int i = 0; i < 7; i++) {
                int cost = 0;
                for (int j = 0; j < 4; j++) {
                    cost += (data[84 + ((i * 4) + j)] & 0xFF) << (8 * (4 - 1 - j));
                }
                // Passes the speed just loaded, so this pass changes only the range.
                setSpeedRange(i, stageSpeed[i], cost, false, false);
            }
            for (int i = 0; i < 7; i++) {
                int atk = 0;
                for (int j = 0; j < 4; j++) {
                    atk += (data[112 + ((i * 4) + j)] & 0xFF) << (8 * (4 - 1 - j));
                }
                setBaseAttack(i, atk, null, false);
            }
        } else {
            resetStats();
        }

        setSubMode(-1);
    }

    /**
     * Restores start money, clears unlockMask, leaves only world 0 unlocked and saves, then resets
     * stats and clears saved levels. unlockMask is cleared before resetUnlocks saves, so the saved
     * record also has a zero mask.
     */
    public static void reset() {
        loadDefaults(false);
        unlockMask = 0;
        resetUnlocks(true);
        resetStats();
        GameLevel.clearSavedLevelsAll();
    }

    /**
     * Returns true when the title sprite is not loaded yet, and false otherwise. Example: a box
     * height of 80 at 25 percent reveals the bottom 20 px of frame 1.
     */
    public static boolean drawLoading(Graphics g, int percent, boolean unused) {
        if (titleSprite == null) {
            return true;
        }
        if (titleCaption == null) {
            titleCaption = Device.getString(38);
        }
        int w = Device.getWidth(), h = Device.getHeight();

        // Percent is clamped to 0 to 100. The screen is repainted only when the value changes.
        percent = Math.max(0, Math.min(100, percent));
        if (percent != lastPercent) {
            lastPercent = percent;
            FlowHandler.drawBackdrop(g);

            titleSprite.setFrame(0);
            titleSprite.draw(g, w / 2, h / 2);

            Box bounds = titleSprite.getBox(0);
            GameLevel.screen.drawText(g, titleCaption, w / 2 + bounds.x + bounds.width / 2, h / 2 + bounds.y + (bounds.height - GameLevel.screen.textHeight()) / 2, Graphics.HCENTER | Graphics.TOP);

            bounds = titleSprite.getBox(1);
            int verticalOffset = percent * bounds.height / 100;
            // The clip exposes a band that grows upward from the bottom of box 1, so frame 1 fills
            // in from the bottom as percent rises.
            g.setClip(0, h / 2 + bounds.y + bounds.height - verticalOffset, w, verticalOffset);
            titleSprite.setFrame(1);
            titleSprite.draw(g, w / 2, h / 2);
            g.setClip(0, 0, w, h);
        }

        return false;
    }

    /**
     * Builds texts and selection for a newly entered screen, then clears input, restarts tick and
     * sets the soft keys. Setting currentScreen here is what lets drawScreen draw.
     */
    private static void initScreen(int screenId) {
        if (screenId == 41) {
            // Unlock bits are recomputed from star totals each time the map opens.
            initStages();

            menuTexts = new String[14][];
            for (int i = 0; i < 7; i++) {
                menuTexts[i] = ListMenu.wrapText(getWorldName(i, true), screenFont, GameScreen.getPanelWidth());
                menuTexts[i + 7] = ListMenu.wrapText(getShortName(i), screenFont, GameScreen.getTextWidth());
            }

            titleText = ListMenu.wrapText(Device.getString(131), screenFont, GameScreen.getTextWidth());

            // Keeps the current world selected when it is valid. Otherwise both level and
            // selection move to the least-starred unlocked world.
            if (level >= 0 && level < 7) {
                selectedIndex = level;
            } else {
                level = selectedIndex = findLeastStarred();
            }

            setScrollTarget(selectedIndex, 0, 0, true);
        }

        if (screenId == 42) {
            menuTexts = new String[7][1];

            titleText = ListMenu.wrapText(getWorldName(level, false), screenFont, GameScreen.getTextWidth());

            // The stage comes from the star total modulo 3: totals 0, 3 and 6 give stage 1, totals
            // 1, 4 and 7 give stage 2, and the rest give stage 3. At 9 stars none of these runs,
            // so subMode keeps its earlier value.
            if (getTotalStars(level) < 9) {
                if ((getTotalStars(level) % 3) == 0) {
                    setSubMode(1);
                    menuTexts[0][0] = Device.getString(160);
                } else if ((getTotalStars(level) % 3) == 1) {
                    setSubMode(2);
                    menuTexts[0][0] = Device.getString(161);
                } else if ((getTotalStars(level) % 3) == 2) {
                    setSubMode(3);
                    menuTexts[0][0] = Device.getString(162);
                }
            }
            selectedIndex = subMode;
// Each stage's goal string is filled with entry 2 of the spawn table row for this world, stage and
// current stage stars. It is wrapped to the width of box 2 of the panel sprite, where drawScreen
// prints it.
menuTexts[1] = ListMenu.wrapText(
subMode == 1 ? Device.format(Device.getString(163), new String[]{GameConfig.spawnTable[level][subMode][getStars(level, subMode)][2] + ""}) :
subMode == 2 ? Device.format(Device.getString(164), new String[]{GameConfig.spawnTable[level][subMode][getStars(level, subMode)][2] + ""}) :
Device.format(Device.getString(165), new String[]{GameConfig.spawnTable[level][subMode][getStars(level, subMode)][2] + ""})
		, font, sprites[33].getBox(2).width);
        }

        if (screenId == 44) {
            titleText = ListMenu.wrapText(Device.getString(172), screenFont, GameScreen.getTextWidth());

            menuTexts = new String[4][1];
            menuTexts[0][0] = Device.getString(171);
            menuTexts[1][0] = Device.getString(168);
            menuTexts[2][0] = Device.getString(169);
            menuTexts[3][0] = Device.getString(170);
        }

        // Input from before the change is dropped, so a key that opened this screen does not also
        // act on it.
        pendingInput = 0;
        heldKeys = 0;

        tick = 0;
        currentScreen = screenId;
        setSoftKeys(screenId, tick);
        GameScreen.finishSlides(true, true);
    }

    public static int getMode() {
        return level;
    }

    public static void setSelectedWorld(int world) {
        selectedWorld = world;
    }

    public static int getSelectedWorld() {
        return selectedWorld;
    }

    public static void startStage(int stage, int world) {
        setMode(world);
        setSubMode(stage);
    }

    /**
     * Worlds 0 and 7 count as not in the game. Every other level value counts as in the game.
     */
    public static boolean isInGame() {
        if (level == 7 || level == 0) {
            return false;
        }
        return true;
    }

    public static void setMode(int lvl) {
        level = lvl;
    }

    /**
     * Finds the unlocked world among 1 to 6 with the fewest stars, defaulting to world 0. Ties
     * keep the lower index. Example: totals 5, 3 and 3 for worlds 0 to 2, all unlocked, give world
     * 1. The loop variable hides the level field.
     */
    public static int findLeastStarred() {
        int best = 0;
        for (int level = 1; level <= 6; level++) {
            if (isUnlocked(level)) {
                if (getTotalStars(level) < getTotalStars(best)) {
                    best = level;
                }
            }
        }
        return best;
    }

    public static int getSubMode() {
        return subMode;
    }

    /**
     * Level 7 always gets stage 0.
     */
    public static void setSubMode(int mode) {
        if (level == 7) {
            mode = 0;
        }
        subMode = mode;
    }

    /**
     * While a popup is closing, the popup's buttons are applied instead. Otherwise the options are
     * cleared and this screen's are added. On the results screen, scoreState at or above 3000
     * selects the post-count-up pair.
     */
    private static void setSoftKeys(int screenId, int scoreState) {
        if (MenuScreen.closing) {
            MenuScreen.applyMenuButtons();
            return;
        }
        Device.reset();
        if (screenId == 41) {
            Device.setOption(0, 0);
            Device.setOption(13, 0);
        }

        if (screenId == 42) {
            Device.setOption(19, 0);
            Device.setOption(FlowHandler.backCommand, 0);
        }
        if (screenId == 45) {
            Device.setOption(1, 0);
        }
        if (screenId == 43) {
            Device.setOption(13, 0);
            Device.setOption(1, 0);
        }

        if (screenId == 44) {
            if (scoreState >= 3000) {
                Device.setOption(13, 0);
                Device.setOption(1, 0);
                return;
            }
            Device.setOption(14, 0);
        }
    }

    /**
     * A negative level means the current level. With unlockCheck set, a locked world returns
     * string 148. Any level above 5 falls through to string 146.
     */
    public static String getWorldName(int level, boolean unlockCheck) {
        if (level < 0) {
            level = GameScreens.level;
        }
        if (!isUnlocked(level) && unlockCheck) {
            return Device.getString(148);
        }
        if (level == 0) {
            return Device.getString(140);
        }
        if (level == 1) {
            return Device.getString(141);
        }
        if (level == 2) {
            return Device.getString(142);
        }
        if (level == 3) {
            return Device.getString(143);
        }
        if (level == 4) {
            return Device.getString(144);
        }
        if (level == 5) {
            return Device.getString(145);
        }
        return Device.getString(146);
    }

    /**
     * Same lookup pattern as getWorldName, using strings 132 to 138 and no unlock check.
     */
    private static String getShortName(int level) {
        if (level < 0) {
            level = GameScreens.level;
        }
        if (level == 0) {
            return Device.getString(132);
        }
        if (level == 1) {
            return Device.getString(133);
        }
        if (level == 2) {
            return Device.getString(134);
        }
        if (level == 3) {
            return Device.getString(135);
        }
        if (level == 4) {
            return Device.getString(136);
        }
        if (level == 5) {
            return Device.getString(137);
        }
        return Device.getString(138);
    }

    /**
     * Same lookup pattern, using strings 153 to 159.
     */
    public static String getWorldDescription(int level) {
        if (level < 0) {
            level = GameScreens.level;
        }
        if (level == 0) {
            return Device.getString(153);
        }
        if (level == 1) {
            return Device.getString(154);
        }
        if (level == 2) {
            return Device.getString(155);
        }
        if (level == 3) {
            return Device.getString(156);
        }
        if (level == 4) {
            return Device.getString(157);
        }
        if (level == 5) {
            return Device.getString(158);
        }
        return Device.getString(159);
    }

    /**
     * An index outside 0 to 6 falls back to the current level, and returns 0 when that is out of
     * range too. scores must already exist, which setScore or loadDefaults ensures.
     */
    public static int getScore(int level) {
        if (level >= 0 && level < 7) {
            return scores[level];
        }
        if (GameScreens.level >= 0 && GameScreens.level < 7) {
            return scores[GameScreens.level];
        }
        return 0;
    }

    public static void deductScore(int amount, int lvl) {
        scores[level] -= amount;
    }

    public static void addScore(int amount, int lvl) {
        scores[level] += amount;
    }

    /**
     * Creates the score array on first use, so loadDefaults and loadProgress can run before
     * anything else has set up scores.
     */
    public static void setScore(int score, int level) {
        if (scores == null) {
            scores = new int[7];
        }
        if (level >= 0 && level < 7) {
            scores[level] = score;
            return;
        }
        if (GameScreens.level >= 0 && GameScreens.level < 7) {
            scores[GameScreens.level] = score;
        }
    }

    public static int getExtra() {
        return extra;
    }

    public static void setExtra(int e) {
        GameScreens.extra = e;
    }

    /**
     * A new array clears every unlock, visited and star bit. Only world 0 is then unlocked.
     */
    private static void resetUnlocks(boolean saveToRMS) {
        unlockFlags = new int[7];
        setUnlockFlag(0, true, false);
        if (saveToRMS) {
            saveProgress();
        }
    }

    /**
     * World i+1 is unlocked when world i has at least 6 stars, or whenever storage is disabled. A
     * world that falls below 6 stars locks the next one again.
     */
    public static void initStages() {
        setUnlockFlag(0, true, false);
        for (int i = 0; i < 6; i++) {
            setUnlockFlag(i + 1, (getTotalStars(i) >= 6) | GameLevel.rmsDisabled, false);
        }
    }

    /**
     * Changes bit 0 only, so visited and star bits are kept. Worlds above 6 are ignored.
     */
    private static void setUnlockFlag(int level, boolean enabled, boolean save) {
        if (level <= 6) {
            if (enabled) {
                unlockFlags[level] |= 1;
            } else {
                unlockFlags[level] &= ~1;
            }
        }
    }

    /**
     * Any index of 7 or more is reported as locked.
     */
    public static boolean isUnlocked(int level) {
        if (level < 7) {
            if ((unlockFlags[level] & 1) != 0) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    private static boolean isVisited(int level) {
        if ((unlockFlags[level] & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Stars 0 to 3 are stored as a two-bit value for stages 1 to 3. Stage 0 is derived from the
     * total and cannot be set.
     */
    public static void setStars(int level, int stageId, int stars, boolean save) {
        if (stageId == 0) {
            return;
        }
        // two star bits per stage, stored above the unlock and played bits
        int shift = 1 * (1 << (stageId * 2));
        // Example: stage 2 gives shift 16. Both bits are cleared first, and stars=2 then sets bit
        // 32.
        unlockFlags[level] &= ~shift;
        unlockFlags[level] &= ~(shift << 1);
        if (stars == 1 || stars == 3) {
            unlockFlags[level] |= shift;
        }
        if (stars == 2 || stars == 3) {
            unlockFlags[level] |= (shift << 1);
        }
        if (save) {
            saveProgress();
        }
    }

    /**
     * Reads back the two bits written by setStars. Stage 0 gives an overall rating from the total:
     * 7 stars give min(2, 2) = 2, and 4 stars give 1.
     */
    public static int getStars(int level, int stageId) {
        if (level >= 7) {
            return 0;
        }
        if (stageId == 0) {
            return Math.min(2, getTotalStars(level) / 3); // overall rating from the total
        }
        int shift = 1 * (1 << (stageId * 2));
        int stars = 0;
        if ((unlockFlags[level] & shift) != 0) {
            stars++;
        }
        if ((unlockFlags[level] & (shift << 1)) != 0) {
            stars += 2;
        }
        return stars;
    }

    /**
     * Sum of the three stages, 0 to 9. Worlds 7 and above count as 0.
     */
    public static int getTotalStars(int level) {
        if (level >= 7) {
            return 0;
        }
        return GameScreens.getStars(level, 1) + GameScreens.getStars(level, 2) + GameScreens.getStars(level, 3);
    }

    /**
     * True only when all seven worlds have 9 stars.
     */
    private static boolean allStagesThreeStar() {
        boolean maxAchieved = true;
        for (int level = 0; level < 7; level++) {
            if (getTotalStars(level) < 9) {
                maxAchieved = false;
            }
        }
        return maxAchieved;
    }

    /**
     * Width of box 10 of the panel sprite, but never less than the screen width. It is measured
     * once, and stays 0 until the sprites are loaded.
     */
    private static int getPanelWidth() {
        if (cachedWidth == 0 && sprites != null && sprites[0] != null) {
            cachedWidth = sprites[0].getBox(10).width;
            if (cachedWidth < Device.getWidth()) {
                cachedWidth = Device.getWidth();
            }
        }
        return cachedWidth;
    }

    /**
     * Targets the centre of the given box of the panel sprite. The fallback point is used only for
     * a negative index. The result is shifted into the same 8-bit fixed point as the scroll
     * offsets.
     */
    private static void setScrollTarget(int boxIndex, int fallbackX, int fallbackY, boolean snap) {
        int x = fallbackX;
        int y = fallbackY;
        if (boxIndex >= 0) {
            Box bounds = sprites[0].getBox(boxIndex);
            x = bounds.x + bounds.width / 2;
            y = bounds.y + bounds.height / 2;
        }
        targetX = x << 8;
        targetY = y << 8;
    }

    /**
     * World 5 defaults to a cost of 0. The other stat arrays start at zero and are written to the
     * record at once.
     */
    private static void resetStats() {
        stageCosts = new int[7];
        setCost(0, 7200, null, false);
        setCost(1, 7200, null, false);
        setCost(2, 10400, null, false);
        setCost(3, 7200, null, false);
        setCost(4, 4800, null, false);
        setCost(5, 0, null, false);
        setCost(6, 5600, null, false);

        stageAttacks = new int[7];
        stageDefense = new int[7];
        stageSpeed = new int[7];
        stageRange = new int[7];

        saveStats();
    }

    /**
     * Writes the same five 28-byte blocks that init reads, unless storage is disabled.
     */
    private static void saveStats() {
        if (GameLevel.rmsDisabled) {
            return;
        }
        byte[] data = new byte[7 * 4 + 7 * 4 + 7 * 4 + 7 * 4 + 7 * 4];
        for (int i = 0; i < 7; i++) {
            data[(i * 4)] = (byte) (stageCosts[i] >> 24 & 0x80);
            data[(i * 4) + 1] = (byte) (stageCosts[i] >> 16);
            data[(i * 4) + 2] = (byte) (stageCosts[i] >> 8);
            data[(i * 4) + 3] = (byte) (stageCosts[i]);
        }
        for (int i = 0; i < 7; i++) {
            data[28 + (i * 4)] = (byte) (stageDefense[i] >> 24 & 0x80);
            data[28 + (i * 4) + 1] = (byte) (stageDefense[i] >> 16);
            data[28 + (i * 4) + 2] = (byte) (stageDefense[i] >> 8);
            data[28 + (i * 4) + 3] = (byte) (stageDefense[i]);
        }
        for (int i = 0; i < 7; i++) {
            data[56 + (i * 4)] = (byte) (stageSpeed[i] >> 24 & 0x80);
            data[56 + (i * 4) + 1] = (byte) (stageSpeed[i] >> 16);
            data[56 + (i * 4) + 2] = (byte) (stageSpeed[i] >> 8);
            data[56 + (i * 4) + 3] = (byte) (stageSpeed[i]);
        }
        for (int i = 0; i < 7; i++) {
            data[84 + (i * 4)] = (byte) (stageRange[i] >> 24 & 0x80);
            data[84 + (i * 4) + 1] = (byte) (stageRange[i] >> 16);
            data[84 + (i * 4) + 2] = (byte) (stageRange[i] >> 8);
            data[84 + (i * 4) + 3] = (byte) (stageRange[i]);
        }
        for (int i = 0; i < 7; i++) {
            data[112 + (i * 4)] = (byte) (getAttack(i) >> 24 & 0x80);
            data[112 + (i * 4) + 1] = (byte) (getAttack(i) >> 16);
            data[112 + (i * 4) + 2] = (byte) (getAttack(i) >> 8);
            data[112 + (i * 4) + 3] = (byte) (getAttack(i));
        }
        Device.writeRecord("rmsvalue", data, 0);
    }

    /**
     * When items are given, the stored value is the sum of the attack values of the equipped
     * entries, and the stage argument is ignored. Levels of 7 or more are ignored.
     */
    public static void setBaseAttack(int level, int stage, Entity[] items, boolean unused) {
        if (level >= 7) {
            return;
        }
        if (items != null) {
            int attack = 0;
            for (int i = 0; i < items.length; i++) {
                Entity it = items[i];
                if (it != null && it.isEquipped()) {
                    attack += Entity.getAttackValue(it.getType());
                }
            }
            stage = attack;
        }
        stageAttacks[level] = stage;
    }

    /**
     * With items, the cost is summed over equipped entries whose type is not 5, using each entry's
     * type and level. Only level 7 is rejected here.
     */
    public static void setCost(int level, int stage, Entity[] items, boolean save) {
        if (level == 7) {
            return;
        }
        if (items != null) {
            int cost = 0;
            for (int i = 0; i < items.length; i++) {
                Entity it = items[i];
                if (it != null && it.isEquipped() && it.getType() != 5) {
                    cost += Entity.getCost(it.getType(), it.getLevel());
                }
            }
            stage = cost;
        }
        stageCosts[level] = stage;
        if (save) {
            saveStats();
        }
    }

    /**
     * When override is true the value is added to the stored defense. Otherwise it replaces it.
     */
    public static void setDefense(int level, int stage, boolean override, boolean save) {
        if (override) {
            stageDefense[level] += stage;
        } else {
            stageDefense[level] = stage;
        }
        if (save) {
            saveStats();
        }
    }

    /**
     * When clearExisting is true both values are added to the stored ones. Otherwise both are
     * replaced.
     */
    public static void setSpeedRange(int level, int speed, int range, boolean clearExisting, boolean save) {
        if (clearExisting) {
            stageSpeed[level] += speed;
            stageRange[level] += range;
        } else {
            stageSpeed[level] = speed;
            stageRange[level] = range;
        }
    }

    public static int getAttack(int level) {
        if (level >= 7) {
            return 0;
        }
        return stageAttacks[level];
    }

    /**
     * Skipped when FlowHandler blocks saving or storage is disabled. Each world takes 5 bytes: a
     * 4-byte score and the low byte of its flags. A big-endian unlockMask follows at offset 35, 39
     * bytes in all.
     */
    public static void saveProgress() {
        if (FlowHandler.isSaveBlocked()) return;
        if (GameLevel.rmsDisabled) {
            return;
        }
        byte[] data = new byte[7 * 5 + 4];

        for (int i = 0; i < 7; i++) {
            data[i * 5] = (byte) (getScore(i) >> 24 & 0x80);
            data[i * 5 + 1] = (byte) (getScore(i) >> 16);
            data[i * 5 + 2] = (byte) (getScore(i) >> 8);
            data[i * 5 + 3] = (byte) (getScore(i));
            data[i * 5 + 4] = (byte) (unlockFlags[i]);
        }

        data[7 * 5 + 0] = (byte) (GameScreens.unlockMask >>> 24);
        data[7 * 5 + 1] = (byte) (GameScreens.unlockMask >> 16);
        data[7 * 5 + 2] = (byte) (GameScreens.unlockMask >> 8);
        data[7 * 5 + 3] = (byte) (GameScreens.unlockMask);

        Device.writeRecord("rmsgame", data, 0);
    }

    /**
     * A set bit always returns true. An unset bit returns true only while level is 7 and the bit
     * is not 256, 2048 or 1. Example: level 7 with bit 1048576 unset returns true.
     */
    public static boolean hasUnlock(int bit) {
        if ((GameScreens.unlockMask & bit) == 0 && (GameScreens.level != 7 || bit == 256 || bit == 2048 || bit == 1)) {
            return false;
        }
        return true;
    }

    public static void addUnlock(int bit, boolean show, boolean save) {
        GameScreens.unlockMask |= bit;
        if (save) {
            saveProgress();
        }
    }

    /**
     * Reads the 39-byte layout written by saveProgress. unlockFlags must already exist from init.
     * Without a record, only the start money is set and the flags stay as they are.
     */
    public static void loadProgress() {
        byte[] data = Device.readRecord("rmsgame");
        if (data != null && data.length > 0) {
            for (int i = 0; i < 7; i++) {
                int score = 0;
                for (int j = 0; j < 4; j++) {
                    score += (data[i * 5 + j] & 0xFF) << (8 * (4 - 1 - j));
                }
                setScore(score, i);

                unlockFlags[i] = data[i * 5 + 4] & 0xFF;
            }

            GameScreens.unlockMask = 0;
            for (int i = 0; i < 4; i++) {
                GameScreens.unlockMask += (data[i + 7 * 5] & 0xFF) << (8 * (4 - 1 - i));
            }
        } else {
            loadDefaults(false);
        }
    }

    private static void loadDefaults(boolean unused) {
        for (int i = 0; i < 7; i++) {
            setScore(GameConfig.startMoney[i], i);
        }
    }

    public static void initCorner() {
        cornerPos = new int[4];
        // A margin of a tenth of the screen in each direction. Entries 2 and 3 are the far corner
        // minus that margin, shifted by the centre of box 0 of the first HUD sprite. Example:
        // w=240 with box x -10 and width 20 gives 240 - 24 + 0 = 216.
        cornerPos[0] = Device.getWidth() / 10;
        cornerPos[1] = Device.getHeight() / 10;
        hudSprites[0].setFrame(0);
        Box bounds = hudSprites[0].getBox(0);
        cornerPos[2] = Device.getWidth() - cornerPos[0] + (bounds.x + bounds.width / 2);
        cornerPos[3] = Device.getHeight() - cornerPos[1] + (bounds.y + bounds.height / 2);
    }

    public static int[] getCornerPos() {
        return cornerPos;
    }

    /**
     * Slides HUD sprite i in from the right edge over 500 ms. The x offset shrinks from the
     * sprite's width to zero. Example: width 60 at time 250 gives w + 60 - 30 = w + 30. From 500
     * ms on, overlay sprite 5 is drawn at the same point.
     */
    public static void drawSlideIn(Graphics g, int i, int time) {
        final int slideDuration = 500;
        hudSprites[i].setFrame(time % hudSprites[i].getFrameCount());

        int positionX = Device.getWidth();

        if (time < 500) {
            positionX += hudSprites[i].getWidth() - hudSprites[i].getWidth() * time / slideDuration;
        }

        hudSprites[i].draw(g, positionX, Device.getHeight());

        if (time >= 500) {
            hudSprites[5].draw(g, positionX, Device.getHeight());
        }
    }

}

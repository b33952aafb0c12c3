/*
 * Draws the tile map and the objects on it at a pixel scroll offset, and moves that offset toward
 * a follow point. render fills the background, draws each open tile that is on screen, then
 * decorations, layer-0 entities, visitors merged by depth with inactive kind-9 entities, layers 1
 * and 2, and finally effects. scroll turns direction bits queued by addDirection, plus the follow
 * point set by centerOn, into a target position in tile units. It clamps or centers that target
 * against the map and converts it to the scrollX/scrollY pixel offsets that every draw subtracts.
 * loadSprites must run before render, because render indexes the sprites array it fills.
 */
import javax.microedition.lcdui.Graphics;

public final class Camera {

    private static final int[] colors;
    public static final int tileSizeFixed;
    private static final int accelFixed;
    /**
     * Pixel offset subtracted from every world position at draw time; only scroll and reset change
     * it.
     */
    private static int scrollX;
    private static int scrollY;
    private static int[] tileIds;
    private static Sprite[] sprites;
    /**
     * Scroll position in tile units, moved by scroll and clamped there before it becomes
     * scrollX/scrollY.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Follow point set by centerOn; a negative followX, or a followY below -maxScrollY(), switches
     * off steering on that axis.
     */
    private static int followX;
    private static int followY;
    private static boolean followActive;
    private static final int minSpeed;
    /**
     * Bit set of directions to move on the next scroll call: 1 moves targetX down, 2 up, 4 moves
     * targetY down, 8 up.
     */
    private static int pendingDirs;

    public static void render(Graphics graphics, Entity[] entities, Visitor[] visitors, Decoration[] decorations) {
        int screenWidth = Device.getWidth();
        int screenHeight = Device.getHeight();
        int mapHeight = TileMap.height();
        int mapWidth = TileMap.width();
        graphics.setColor(colors[0]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Tiles are 20 pixels square; the loop variable y picks the horizontal pixel position and
        // x the vertical one, matching how TileMap is indexed here.
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int tileLeft;
                // A tile is skipped only when all 20 pixels lie left of 0 or it starts past the
                // right edge; with scrollX 100 and y 4, tileLeft is -20 and -20 + 20 = 0, so the
                // tile is still drawn.
                if ((tileLeft = y * 20 - scrollX) + 20 < 0 || tileLeft > screenWidth) {
                    continue;
                }
                int tileTop = x * 20 - scrollY;
                if (tileTop + 20 >= 0 && tileTop <= screenHeight && TileMap.isOpen(y, x)) {
                    // Prints the tile type and coordinates when no sprite was loaded for that
                    // type.
                    if (sprites[TileMap.getTileType(y, x)] == null) {
                        System.out.println(new StringBuffer().append("Tile is null = ")
                                .append(TileMap.getTileType(y, x)).append("  y = ").append(y).append("  x = ").append(x).toString());
                    }
                    sprites[TileMap.getTileType(y, x)].draw(graphics, tileLeft, tileTop);
                }
            }
        }
        // Later draws paint over earlier ones, so decorations sit under every entity and effects
        // end up on top.
        renderDecorations(graphics, decorations);
        renderLayer(graphics, entities, 0);
        renderVisitors(graphics, visitors, entities, 0);
        renderLayer(graphics, entities, 1);
        renderLayer(graphics, entities, 2);
        EffectPool.render(graphics, scrollX, scrollY);
    }

    private static void renderDecorations(Graphics graphics, Decoration[] decorations) {
        for (int i = 0; i < decorations.length; i++) {
            Decoration decoration = decorations[i];
            // Same screen mapping as visitors: world position through TileMap.toTileScaled, then
            // minus the scroll offset.
            int screenX = TileMap.toTileScaled(decoration.getWorldX()) - scrollX;
            int screenY = TileMap.toTileScaled(decoration.getWorldY()) - scrollY;
            Sprite tile;
            if ((tile = FrameTable.getSingleFrame(decoration)) != null && Decoration.isOnScreen(tile, screenX, screenY)) {
                // Multi-frame decorations show frame 1 during WaveScheduler's second phase or
                // while remaining is above -1, and frame 0 otherwise; the frame is set on every
                // draw.
                if (tile.getFrameCount() > 1 && (WaveScheduler.isSecondPhase() || decoration.remaining > -1)) {
                    tile.setFrame(1);
                } else {
                    tile.setFrame(0);
                }
                tile.draw(graphics, screenX, screenY);
            }
        }
    }

    /**
     * Merges two streams in a single pass: visitors in array order, and inactive kind-9 entities
     * in array order. Before each visitor, every pending entity whose depth is below the visitor's
     * world Y is drawn. The result is only depth-correct when both arrays are already in ascending
     * order, since neither is sorted here.
     */
    private static void renderVisitors(Graphics graphics, Visitor[] units, Entity[] entities, int unused) {
        int nextIndex = findNextVisible(entities, 0);
        // Integer.MAX_VALUE means no entity is pending, so the catch-up loop below never runs.
        int nextDepth = Integer.MAX_VALUE;
        if (nextIndex > -1) {
            nextDepth = entities[nextIndex].getDepth();
        }
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                Visitor unit;
                if ((unit = units[i]) == null) {
                    continue;
                }
                // draw pending entities lying behind this unit first
                while (nextDepth < unit.getWorldY()) {
                    entities[nextIndex].draw(graphics, 0);
                    if ((nextIndex = findNextVisible(entities, nextIndex + 1)) > -1) {
                        nextDepth = entities[nextIndex].getDepth();
                        continue;
                    }
                    nextDepth = Integer.MAX_VALUE;
                }
                int mode;
                // Mode-0 visitors are not drawn, but the entities behind them have already been
                // flushed above.
                if ((mode = unit.getMode()) == 0) {
                    continue;
                }
                int unitId = unit.getId();
                int animCounter = unit.getProgress();
                int screenX = TileMap.toTileScaled(unit.getWorldX()) - scrollX;
                int screenY = TileMap.toTileScaled(unit.getWorldY()) - scrollY;
                Sprite shadow;
                // The shadow (list item 0) is drawn for every visitor except mode-4 visitors whose
                // id is not 7.
                if ((mode != 4 || unitId == 7) && Visitor.isOnScreen(shadow = FrameTable.getListItem(0), screenX, screenY)) {
                    shadow.draw(graphics, screenX, screenY);
                }
                if (mode != 4 && unitId != 7) {
                    int barX = screenX - 5;
                    int barY = screenY + 5;
                    int barColor = 8421504;
                    // While recoverTimer is under 500, the bar color blends from the base color
                    // toward the blink color over 0..250, and back over 250..500. The blink color
                    // depends on growing.
                    if (unit.recoverTimer < 500) {
                        int blinkColor = unit.growing ? 65280 : 16711680;
                        if (unit.recoverTimer < 250) {
                            barColor = FixedMath.lerpColor(8421504, blinkColor, unit.recoverTimer, 0, 250);
                        } else {
                            barColor = FixedMath.lerpColor(blinkColor, 8421504, unit.recoverTimer, 250, 500);
                        }
                    }
                    Renderer.drawProgressBar(graphics, barX, barY, 10, 3, unit.getHealthPercent(true), barColor, 65280);
                }
                Sprite body = FrameTable.getVisitorSprite(unit);
                int bodyWidth = 0;
                // For mode-4 visitors other than id 7, the body shows only while progress is below
                // the sprite width; list item 1 then takes over. With width 16 and progress 20,
                // the body is hidden and the overlay gets value 4.
                if (Visitor.isOnScreen(body, screenX, screenY)) {
                    body.setValue(unit.getMoveTicks());
                    bodyWidth = body.getWidth();
                    if (unitId == 7 || mode != 4 || animCounter < bodyWidth) {
                        body.draw(graphics, screenX, screenY);
                    }
                }
                Sprite overlay = null;
                int overlayValue = 0;
                if (mode == 4) {
                    if (unitId != 7 && animCounter >= bodyWidth) {
                        overlay = FrameTable.getListItem(1);
                        overlayValue = animCounter - bodyWidth;
                    }
                } else {
                    // The overlay for an attached visitor follows the kind of unit it is attached
                    // to (melee, ranged or siege). A stalled visitor gets list item 2. Both use
                    // pathProgress as the sprite value.
                    if (unit.isAttached()) {
                        if (unit.attachedTo.isMelee()) {
                            overlay = FrameTable.getListItem(4);
                        } else if (unit.attachedTo.isRanged()) {
                            overlay = FrameTable.getListItem(6);
                        } else if (unit.attachedTo.isSiege()) {
                            overlay = FrameTable.getListItem(5);
                        }
                    } else if (unit.isStalled()) {
                        overlay = FrameTable.getListItem(2);
                    }
                    overlayValue = unit.pathProgress;
                }
                if (overlay != null && Visitor.isOnScreen(overlay, screenX, screenY)) {
                    overlay.setValue(overlayValue);
                    overlay.draw(graphics, screenX, screenY);
                }
            }
        }
        // Entities still pending after the last visitor are drawn here, so every inactive kind-9
        // entity is drawn once.
        while (nextIndex > -1) {
            entities[nextIndex].draw(graphics, 0);
            nextIndex = findNextVisible(entities, nextIndex + 1);
        }
    }

    /**
     * Returns the index of the first inactive kind-9 entity at or after startIndex, or -1 when
     * there is none. It is the exact complement of the filter in renderLayer, so each such entity
     * is drawn by renderVisitors and never by renderLayer.
     */
    private static int findNextVisible(Entity[] entities, int startIndex) {
        int result = -1;
        for (int i = startIndex; i < entities.length; i++) {
            Entity entity;
            if ((entity = entities[i]) != null && entity.getKind() == 9 && !entity.isActive()) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Draws every non-null entity at the given layer, except inactive kind-9 ones; a null array
     * draws nothing.
     */
    private static void renderLayer(Graphics graphics, Entity[] entities, int layer) {
        if (entities != null) {
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null && (entities[i].getKind() != 9 || entities[i].isActive())) {
                    entities[i].draw(graphics, layer);
                }
            }
        }
    }

    // positions are kept in 20.12 fixed-point tile units
    public static void scroll(int deltaTime, int targetIndex) {
        // A negative deltaTime, as reset passes, skips both steering and the early return, so the
        // clamping below still runs with nothing queued.
        if (deltaTime >= 0) {
            int extraHeight = maxScrollY();
            // While following, the code queues the direction bits that point targetX/targetY
            // toward the follow point.
            if (followX >= 0 && followY >= -extraHeight && followActive) {
                if (followX > targetX) {
                    addDirection(2);
                }
                if (followX < targetX) {
                    addDirection(1);
                }
                if (followY > targetY) {
                    addDirection(8);
                }
                if (followY < targetY) {
                    addDirection(4);
                }
            }
            // With no queued direction, the scroll offsets stay as they are.
            if (pendingDirs == 0) {
                return;
            }
        }
        // Screen size expressed in tile units, the same scale as targetX/targetY.
        int viewTilesX = FixedPoint.div(Device.getWidth() << 12, tileSizeFixed);
        int viewTilesY = FixedPoint.div(Device.getHeight() << 12, tileSizeFixed);
        int extraHeight = maxScrollY();
        int mapHeight = TileMap.height();
        int mapWidth = TileMap.width();
        int spriteOffset;
        // A nonzero targetIndex extends the bottom of the scrollable range by the height of
        // GameScreen.sprites[3].
        if (targetIndex == 0) {
            spriteOffset = 0;
        } else {
            spriteOffset = FixedPoint.div(GameScreen.sprites[3].getHeight() << 12, tileSizeFixed);
        }
        // The horizontal limit uses mapHeight, matching render, where the first tile index runs
        // horizontally.
        int maxTargetX = (mapHeight << 12) - viewTilesX;
        int maxTargetY = (mapWidth << 12) + spriteOffset - viewTilesY;
        int distToFollow = 0;
        if (followActive) {
            distToFollow = FixedMath.hypotFixed(Math.abs(targetX - followX), Math.abs(targetY - followY));
        }
        // Speed grows with the distance to the follow point times accelFixed, but never drops
        // below minSpeed. Without following, the distance is 0 and the speed is minSpeed.
        int moveSpeed = Math.max(minSpeed, FixedPoint.mul(distToFollow, accelFixed));
        // With speed 6 << 12 = 24576 and deltaTime 50, moveAmount is 24576 * 50 / 1000 = 1228
        // units.
        int moveAmount = moveSpeed * deltaTime / 1000;
        if ((pendingDirs & 1) != 0) {
            targetX -= moveAmount;
            // While following, the move is clamped at the follow point so the camera cannot
            // overshoot it.
            if (followX >= 0 && followActive) {
                targetX = Math.max(followX, targetX);
            }
        }
        if ((pendingDirs & 2) != 0) {
            targetX += moveAmount;
            if (followX >= 0 && followActive) {
                targetX = Math.min(followX, targetX);
            }
        }
        if ((pendingDirs & 4) != 0) {
            targetY -= moveAmount;
            if (followY >= -extraHeight && followActive) {
                targetY = Math.max(followY, targetY);
            }
        }
        if ((pendingDirs & 8) != 0) {
            targetY += moveAmount;
            if (followY >= -extraHeight && followActive) {
                targetY = Math.min(followY, targetY);
            }
        }
        // Bits are cleared so each addDirection acts on one scroll call only.
        pendingDirs = 0;
        // A map narrower than the view is centered with a negative target: a view 2 tiles wider
        // than the map gives targetX = -(2 << 12) >> 1, one tile left.
        if ((mapHeight << 12) <= viewTilesX) {
            targetX = -(viewTilesX - (mapHeight << 12)) >> 1;
        } else if (targetX < 0) {
            targetX = 0;
        } else if (targetX > maxTargetX) {
            targetX = maxTargetX;
        }
        // Vertically the range starts at -extraHeight, leaving room above row 0 for the height of
        // GameScreen.sprites[0]. A short map is centered within that wider span.
        if ((extraHeight + (mapWidth << 12) + spriteOffset) <= viewTilesY) {
            targetY = (-(viewTilesY - extraHeight - (mapWidth << 12) - spriteOffset) >> 1) - extraHeight;
        } else if (targetY < -extraHeight) {
            targetY = -extraHeight;
        } else if (targetY > maxTargetY) {
            targetY = maxTargetY;
        }
        scrollX = FixedPoint.mul(targetX, tileSizeFixed) >> 12;
        scrollY = FixedPoint.mul(targetY, tileSizeFixed) >> 12;
    }

    /**
     * Height of GameScreen.sprites[0] in tile units: how far above the map top the view may
     * scroll.
     */
    private static int maxScrollY() {
        int height = GameScreen.sprites[0].getHeight();
        return FixedPoint.div(height << 12, tileSizeFixed);
    }

    public static void reset() {
        followX = 0;
        followY = 0;
        targetX = 0;
        targetY = 0;
        scrollY = 0;
        scrollX = 0;
        // Applies clamping or centering at once, so the first frame starts from a legal position.
        scroll(-1, -1);
    }

    /**
     * Stores a follow target that puts the given tile near the center of the screen. With a
     * 240-pixel width, the shift is 240 / 20 / 2 = 6 tiles, so tileX 10 becomes 4 << 12 and tileX
     * 3 clamps to 0. Negative inputs are stored unchanged, which turns off steering on that axis.
     */
    public static void centerOn(int tileX, int tileY, boolean active) {
        int maxY = maxScrollY();
        if (tileX >= 0 && tileY >= 0) {
            tileX = Math.max(0, (tileX - Device.getWidth() / 20 / 2) << 12);
            tileY = Math.max(-maxY, (tileY - Device.getHeight() / 20 / 2) << 12);
        }
        followActive = active;
        followX = tileX;
        followY = tileY;
    }

    public static void addDirection(int dir) {
        // Bits are OR-ed, so queuing the same direction twice before a scroll call moves no
        // farther.
        pendingDirs |= dir;
    }

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }

    public static void loadSprites() {
        sprites = Renderer.createSprites(tileIds);
    }

    static {
        // One tile is 20 pixels, in 12-bit fixed point, matching the 20 used by render.
        tileSizeFixed = 20 << 12;
        colors = new int[]{7743327, 4609215, 4662023};
        accelFixed = 2 << 12;
        pendingDirs = targetY = targetX = followY = followX = scrollY = scrollX = 0;
        tileIds = new int[]{65666, 65667, 65668, 65669, 65670, 65671, 65672, 65673, 65674, 65675, 65676, 65677, 65678, 65679, 65680, 65681, 65682, 65683, 65684, 65685, 65686, 65687, 65688, 65689, 65690, 65691, 65692, 65693, 65694, 65695, 65696, 65697, 65698, 65699, 65700, 65701, 65702, 65703, 65704, 65705, 65706, 65707, 65708, 65709, 65710, 65711, 65712, 65713, 65714, 65715, 65716, 65717, 65718, 65719, 65720, 65721, 65722, 65723, 65724, 65725, 65726, 65727, 65728, 65729, 65730, 65731, 65732, 65733, 65734, 65735, 65736, 65737, 65738, 65739, 65740, 65741, 65742, 65743, 65744, 65745, 65746, 65747, 65748, 65749, 65750, 65751, 65752, 65753, -1, -1, -1, -1};
        minSpeed = 6 << 12;
    }
}

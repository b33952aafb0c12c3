/**
 * Simulates one visitor on a level route, advanced by update with the elapsed time each frame.
 * Callers and other visitors feed it through queueAction, which keeps one pending request per
 * action type. update drains leave (2), health change (0), engage entity (1) and hit (3) in that
 * order, then runs the step for the current mode (1 walk, 2 wait, 3 attached, 4 score) and hands
 * the chosen mode to setMode. Bits of stateFlags carry state between these steps and updateSprite.
 * Id 7 instead roams to random tiles, hits nearby visitors within a growing radius, and leaves on
 * its own.
 */
public final class Visitor extends Actor {
    private int cooldown;
    private int health;
    private int typeId;
    private int phase;
    private int slowTimer;
    /**
     * Total time since creation. For id 7 it drives the effect radius and the exit at 30000.
     */
    private int elapsed = 0;
    /**
     * Accumulates elapsed time and is reset to 0 when the visitor attaches to an entity slot.
     */
    int pathProgress;
    /**
     * Entities already engaged, filled from index 0 with no gaps, so hasOccupant can stop at the
     * first null.
     */
    private Entity[] occupants = new Entity[64];
    /**
     * Bits: 1 variant 0, 2 active, 4 holding an entity slot, 8 heading to an entity, 16 leaving,
     * 32/64/128 frame choices while waiting, 256 route retry used, 512 random mark, 1024 happy,
     * 4096 leave deferred until detach.
     */
    int stateFlags;
    Entity attachedTo = null;
    // Actions queued for the next update, indexed by action type (0..3).
    private boolean[] pendingFlags = new boolean[4];
    private Entity[] pendingTargets = new Entity[4];
    private int[] pendingAmounts = new int[4];
    /**
     * Counts up to 500 after each recorded health direction change. Starting at 500 lets the first
     * change register at once.
     */
    int recoverTimer = 500;
    boolean growing;

    public Visitor(int i, int i2, int i3, int i4, int i5, GameLevel gameLevel) {
        super(i, gameLevel);
        GameState.recordVisit(i);
        setMode(1);
        this.typeId = i3;
        this.phase = 0;
        // Starts at route point 0 and advances phase straight away, so the walk heads for the
        // following point.
        setTarget(gameLevel.getRouteX(i3, 0), gameLevel.getRouteY(i3, 0));
        this.phase = this.world.findNextPoint(this.typeId, this.phase);
        if (super.getId() == 7) {
            if (i4 == -1 && i5 == -1) {
                // With both coordinates -1 it appears at the center of the first route tile plus a
                // random offset; otherwise it appears at the given position.
                setShift(TileMap.toPixel(getTargetX()) + randomOffset(), TileMap.toPixel(getTargetY()) + randomOffset());
            } else {
                setShift(i4, i5);
            }
            placeRandomly();
            // Unless unlock bit 262144 is set or the level is already in mode 12, switches the
            // level to mode 12 and shows string 203.
            if (!GameScreens.hasUnlock(262144) && this.world.mode != 12) {
                this.world.nextMode = 12;
                MenuScreen.show(13, null, new String[]{Device.getString(203)}, null, -1, 4);
                MenuScreen.dismiss(true);
            }
        } else {
            worldX = this.world.getRouteX(this.typeId, this.phase);
            worldY = this.world.getRouteY(this.typeId, this.phase);
            setShift(TileMap.toPixel(getTargetX()) + randomOffset(), TileMap.toPixel(getTargetY()) + randomOffset());
            follow(this, worldX, worldY);
        }
        health = getBaseHealth();
        // Bit 1 is set when i2 is 0, which makes getVariant return 0.
        stateFlags |= i2 == 0 ? 1 : 0;
        stateFlags |= 2;
        resetCooldown();
        updateSprite();
    }

    public final void update(int i, Visitor[] unitArr) {
        super.advance(i);
        int mode = getMode();
        this.elapsed += i;
        pathProgress += i;
        if (this.recoverTimer < 500) {
            this.recoverTimer += i;
        }
        Visitor unit = this;
        // Holds the next mode. Later steps in this method may overwrite it, and the per-mode step
        // runs only while it is still -1.
        int i2 = -1;
        int id = unit.getId();
        // Leave request: id 7 goes straight to mode 4. An attached visitor only sets bit 4096, so
        // detach re-queues the request later. Any other visitor heads out in mode 1. The active
        // bit is cleared in every case, which takes the visitor out of id 7's effect unless it is
        // in mode 3.
        if (unit.pendingFlags[2]) {
            if (id == 7) {
                i2 = 4;
            } else if (unit.isAttached()) {
                unit.stateFlags |= 4096;
            } else {
                unit.moveToTarget();
                unit.stateFlags &= -9;
                unit.stateFlags &= -5;
                unit.stateFlags |= 16;
                i2 = 1;
            }
            unit.stateFlags &= -3;
            unit.pendingFlags[2] = false;
            unit.pendingTargets[2] = null;
        }
        // Id 7 leaves health, entity and hit requests unprocessed.
        if (id != 7) {
            if (unit.pendingFlags[0]) {
                // A gain first lifts health to at least the base value. Outcome 1 (full) or 2
                // (empty) is judged from the new value. When the old value was strictly inside
                // 0..max, a nonzero change also records its direction if recoverTimer has reached
                // 500. Example: health 50, max 100 and +60 give 110, outcome 1, clamped to 100.
                int i4 = unit.pendingAmounts[0];
                Visitor unit3 = unit;
                int i5 = 0;
                int maxStrength = unit3.getMaxStrength();
                int i6 = unit3.health;
                if (i4 > 0) {
                    unit3.health = Math.max(unit3.health, unit3.getBaseHealth());
                }
                unit3.health += i4;
                if (i6 <= 0 || i6 >= maxStrength) {
                    if (unit3.health <= 0) {
                        if (i6 >= 0) {
                            i5 = 2;
                        } else {
                            i5 = 2;
                        }
                    } else if (unit3.health >= maxStrength) {
                        i5 = 1;
                    }
                } else {
                    if (unit3.recoverTimer >= 500 && i4 != 0) {
                        if (i4 > 0) {
                            unit3.growing = true;
                        } else {
                            unit3.growing = false;
                        }
                        unit3.recoverTimer = 0;
                    }
                    if (unit3.health < maxStrength) {
                        if (unit3.health <= 0) {
                            i5 = 2;
                        }
                    } else {
                        i5 = 1;
                    }
                }
                unit3.health = Math.max(Math.min(unit3.health, maxStrength), 0);
                int i7 = i5;
                // Full: marks happy, drops the active, heading and slot bits, and switches to mode
                // 4 to score.
                if (i5 == 1) {
                    unit.stateFlags |= 1024;
                    unit.stateFlags &= -3;
                    unit.stateFlags &= -9;
                    unit.stateFlags &= -5;
                    i2 = 4;
                } else if (i7 == 2 && !unit.isStalled()) {
                    unit.slowTimer = 0;
                    unit.stateFlags |= 16;
                    unit.moveToTarget();
                    unit.cooldown = FrameTable.getVisitorSprite(unit.getId(), unit.getVariant(), 28).getCost();
                    unit.stateFlags |= 128;
                    i2 = 2;
                }
                unit.pendingFlags[0] = false;
                unit.pendingTargets[0] = null;
                unit.pendingAmounts[0] = 0;
            }
            // A free entity is walked to and recorded in occupants, with a pause of weight / 3. A
            // busy one is joined through findSlot only when no slot is held, attaching at slot
            // values [2] and [3].
            if (unit.pendingFlags[1]) {
                Entity entity;
                if (!(entity = unit.pendingTargets[1]).isBusy()) {
                    int[] slotPosition = entity.getSlotPosition(unit.getShiftX(), unit.getShiftY());
                    unit.follow(unit, slotPosition[0], slotPosition[1]);
                    unit.stateFlags |= 8;
                    Entity entity2 = entity;
                    Visitor unit5 = unit;
                    for (int i8 = 0; i8 < unit5.occupants.length; i8++) {
                        if (unit5.occupants[i8] == null) {
                            unit5.occupants[i8] = entity2;
                            break;
                        }
                    }
                    unit.cooldown = entity.getWeight() / 3;
                } else {
                    int[] findSlot;
                    if (!unit.hasTarget() && (findSlot = entity.findSlot(unit.getShiftX(), unit.getShiftY())) != null) {
                        unit.stateFlags |= 4;
                        unit.follow(unit, findSlot[0], findSlot[1]);
                        int i9 = findSlot[2];
                        int i10 = findSlot[3];
                        int i11 = i9;
                        Entity entity3 = entity;
                        Visitor unit6 = unit;
                        unit.attachedTo = entity3;
                        entity3.attachAt(unit6, i11, i10);
                        unit.pathProgress = 0;
                        unit.cooldown = 0;
                    }
                }
                unit.pendingFlags[1] = false;
                unit.pendingTargets[1] = null;
            }
            // A hit makes an attached visitor leave and gives others a negative health change.
            // Both are queued as new requests, which take effect on the next update because those
            // action types were already handled this pass.
            if (unit.pendingFlags[3]) {
                if (unit.getMode() == 3) {
                    unit.queueAction(2, null, -1);
                } else {
                    unit.queueAction(0, null, -unit.pendingAmounts[3]);
                }
                unit.pendingFlags[3] = false;
                unit.pendingTargets[3] = null;
            }
        }
        int i12 = i2;
        // Facing is read before the mode step so checkStuck can compare it with any change made
        // below.
        int facing = getFacing();
        if (super.getId() == 7) {
            // Every listed visitor that is in mode 3 or active, and within the current radius,
            // gets a hit of visitorStats[7][4] per second in 12-bit fixed point. Example: stat 2
            // and i = 50 give (8192 * 50) / 1000 = 409.
            if (isActive()) {
                Visitor[] unitArr2 = unitArr;
                int i13 = i;
                Visitor unit8 = this;
                for (int i14 = 0; i14 < unitArr2.length; i14++) {
                    Visitor unit9;
                    if ((unit9 = unitArr2[i14]) != null) {
                        Actor actor = unit8;
                        Visitor unit10 = unit9;
                        int affected;
                        if (unit9.getMode() == 3) {
                            if (((Visitor) actor).getId() == 7) {
                                affected = 1;
                            } else {
                                affected = (unit10.stateFlags & 2) != 0 ? 1 : 0;
                            }
                        } else {
                            affected = (unit10.stateFlags & 2) != 0 ? 1 : 0;
                        }
                        if (affected != 0) {
                            int hypotFixed2 = FixedMath.hypotFixed(unit8.getShiftX() - unit9.getShiftX(), unit8.getShiftY() - unit9.getShiftY());
                            Visitor unit11 = unit8;
                            Visitor unit12 = unit8;
                            // The effect radius grows over the first 15 seconds.
                            if (hypotFixed2 <= (unit12.getId() == 7 ? FixedMath.lerp(0, GameConfig.visitorStats[unit12.getId()][3], unit11.elapsed, 0, 15000) : 0)) {
                                int[][] iArr2 = GameConfig.visitorStats;
                                Visitor unit13 = unit8;
                                unit9.queueAction(3, null, ((iArr2[unit13.getId()][4] << 12) * i13) / 1000);
                            }
                        }
                    }
                }
                // After 30000 of elapsed time, id 7 leaves on its own unless it is already
                // leaving.
                if (this.elapsed >= 30000 && !isStalled()) {
                    this.stateFlags |= 16;
                    moveToTarget();
                    i12 = 1;
                }
            }
        } else {
            this.slowTimer += i;
            // Once per 1000 of accumulated time, a leaving, unattached visitor may gain bit 512.
            // The chance is interpolated from its health percent between GameConfig.startGold and
            // startLevel, out of 100 << 12.
            if (this.slowTimer >= 1000) {
                Visitor unit14 = this;
                if (GameScreens.isInGame() && WaveScheduler.isEnabled() && unit14.isStalled() && !unit14.isAttached()) {
                    int lerp = FixedMath.lerp(GameConfig.startGold, GameConfig.startLevel, unit14.getHealthPercent(false), 0, 100);
                    if (FixedMath.randomInt(100 << 12) < lerp) {
                        unit14.stateFlags |= 512;
                    }
                }
                this.slowTimer = 0;
            }
            // Releases the held slot when attachedTo.isFinished() is false, then goes back to
            // walking.
            if (hasTarget() && !this.attachedTo.isFinished()) {
                detach(true);
                i12 = 1;
            }
        }
        if (i12 == -1) {
            switch (mode) {
                case 1:
                    int i17 = i;
                    Visitor unit15 = this;
                    int i18 = -1;
                    int id2 = unit15.getId();
                    // No path: after a move delay of 2000 it retries once (bit 256), toward its
                    // route point or a new random spot; later, at 4000, it gives up and leaves.
                    // Either way it waits in mode 2.
                    if (unit15.getPath() == null) {
                        int moveDelay;
                        if ((moveDelay = unit15.getMoveDelay()) >= 2000 && (unit15.stateFlags & 256) == 0) {
                            unit15.stateFlags |= 256;
                            unit15.stateFlags &= -9;
                            unit15.stateFlags &= -5;
                            if (id2 == 7) {
                                unit15.placeRandomly();
                            } else {
                                unit15.follow(unit15, unit15.worldX, unit15.worldY);
                            }
                        } else if (moveDelay >= 4000) {
                            unit15.stateFlags |= 16;
                            unit15.moveToTarget();
                        }
                        i18 = 2;
                    } else {
                        int multiply = FixedPoint.mul(GameConfig.visitorStats[id2][0], unit15.getSpeedScale());
                        int stepToward = unit15.stepToward(i17, multiply);
                        if (stepToward != 0) {
                            // stepToward result 2 is arrival. Holding a slot moves it to mode 3,
                            // reaching an engaged entity grants health, and a leaving visitor goes
                            // idle in mode 0. Otherwise it continues to the next route point, or
                            // to a random spot for id 7.
                            if (stepToward == 2) {
                                if (unit15.hasTarget()) {
                                    unit15.stateFlags &= -5;
                                    i18 = 3;
                                } else if (unit15.isMoving()) {
                                    // The gain is 40% of max strength. In screen mode 7 it is
                                    // divided by 3 plus points / 10000, so max 200 and 25000
                                    // points give 80 / 5 = 16.
                                    int maxStrength2 = (40 * unit15.getMaxStrength()) / 100;
                                    if (GameScreens.getMode() == 7) {
                                        maxStrength2 /= 3 + (GameState.getPoints(false) / 10000);
                                    }
                                    unit15.queueAction(0, null, maxStrength2);
                                    unit15.cooldown = 1000;
                                    unit15.stateFlags |= 32;
                                    unit15.stateFlags &= -9;
                                    if (unit15.isStalled()) {
                                        unit15.moveToTarget();
                                    } else {
                                        unit15.follow(unit15, unit15.worldX, unit15.worldY);
                                    }
                                } else if (unit15.isStalled()) {
                                    i18 = 0;
                                } else if (id2 == 7) {
                                    unit15.placeRandomly();
                                    unit15.resetCooldown();
                                } else {
                                    unit15.recalcRoute(true);
                                    unit15.resetCooldown();
                                }
                            } else {
                                // Any other nonzero result jitters, unless the held entity reports
                                // not ready. A free visitor also pauses for 1000 to 1999 one time
                                // in 20.
                                if (!unit15.hasTarget() || unit15.attachedTo.isReady()) {
                                    unit15.randomJitter();
                                }
                                if (!unit15.hasTarget() && !unit15.isMoving() && !unit15.isStalled()) {
                                    unit15.cooldown = FixedMath.randomInt(20) == 0 ? 1000 + FixedMath.randomInt(1000) : 0;
                                }
                            }
                        }
                    }
                    // A pending cooldown turns the step into a wait in mode 2.
                    if (unit15.cooldown > 0 && i18 == -1) {
                        i18 = 2;
                    }
                    i12 = i18;
                    break;
                case 2:
                    Visitor unit17 = this;
                    int i19 = -1;
                    // The wait ends once idle time reaches cooldown and a path exists. The frame
                    // bits used for waiting are cleared.
                    if (unit17.getIdleTicks() >= unit17.cooldown && unit17.getPath() != null) {
                        unit17.cooldown = 0;
                        unit17.stateFlags &= -33;
                        unit17.stateFlags &= -65;
                        unit17.stateFlags &= -129;
                        i19 = 1;
                    }
                    i12 = i19;
                    break;
                case 3:
                    int i20 = i;
                    Visitor unit18 = this;
                    int i21 = -1;
                    // While attached, health changes by the entity's rate per 1000 of time on each
                    // update. The frame is refreshed once the current sprite has played longer
                    // than its cost.
                    if (!this.attachedTo.isFinished()) {
                        unit18.detach(true);
                        i21 = 1;
                    } else {
                        unit18.queueAction(0, null, (unit18.attachedTo.getRate() * i20) / 1000);
                        if (unit18.attachedTo.isReady() && unit18.getMoveTicks() > FrameTable.getVisitorSprite(unit18).getCost()) {
                            unit18.updateSprite();
                        }
                    }
                    i12 = i21;
                    break;
                case 4:
                    Visitor unit19 = this;
                    int i22 = -1;
                    int id3 = unit19.getId();
                    int idleTicks = unit19.getIdleTicks();
                    if (id3 != 7) {
                        // Scoring waits for list item 1 plus the current sprite to play. It then
                        // adds visitorStats[id][5] in 12-bit fixed point, scaled by boostFactor(2)
                        // on tracks with boost 2, releases any slot without rerouting, and ends in
                        // mode 0.
                        if (idleTicks >= FrameTable.getListItem(1).getCost() + FrameTable.getVisitorSprite(unit19).getCost()) {
                            int i23 = GameConfig.visitorStats[id3][5] << 12;
                            if (GameConfig.trackBoosts[FlowHandler.getTrack()] == 2) {
                                i23 = FixedPoint.mul(i23, GameLevel.boostFactor(2));
                            }
                            GameState.addPoints(i23, true);
                            if (unit19.isAttached()) {
                                unit19.detach(false);
                            }
                            i22 = 0;
                        }
                    } else if (idleTicks >= FrameTable.getVisitorSprite(unit19).getCost()) {
                        i22 = 0;
                    }
                    i12 = i22;
                    break;
                default:
                    break;
            }
        }
        // The frame is refreshed before the new mode is stored.
        if (checkStuck(facing, i12)) {
            updateSprite();
        }
        setMode(i12);
    }

    /**
     * Re-aims at the current route point, advancing phase first when z is set. When no point
     * follows, bit 16 marks the visitor as leaving.
     */
    private void recalcRoute(boolean z) {
        if (z) {
            this.phase = this.world.findNextPoint(this.typeId, this.phase);
        }
        this.worldX = this.world.getRouteX(this.typeId, this.phase);
        this.worldY = this.world.getRouteY(this.typeId, this.phase);
        if (this.world.findNextPoint(this.typeId, this.phase) <= -1) {
            this.stateFlags |= 16;
        }
        follow(this, this.worldX, this.worldY);
    }

    private void placeRandomly() {
        int[] iArr;
        int i = 0;
        // Makes up to 10 random picks. [0] ranges over height and [1] over width, matching the
        // grid's index order.
        do {
            iArr = new int[2];
            iArr[0] = FixedMath.randomInt(TileMap.height());
            iArr[1] = FixedMath.randomInt(TileMap.width());
            i++;
        } while ((TileMap.isUnwalkable(iArr[0], iArr[1]) || TileMap.isReserved(iArr[0], iArr[1])) && i < 10);
        if (!TileMap.isOpenGround(iArr[0], iArr[1])) {
            // Fall back to a random flagged cell of the level, scanning the grid again until one is picked.
            GameLevel gameLevel = this.world;
            int i4 = -1;
            // Counts down 1 to 30 flagged route entries, wrapping from row 9 back to row 0, so
            // with 3 the third flagged entry is taken. Its route x and y are packed as x + y *
            // height and unpacked below.
            int randomInt = FixedMath.randomInt(30) + 1;
            for (int i5 = 0; i5 < 10; i5++) {
                for (int i6 = 0; i6 < 10; i6++) {
                    if ((gameLevel.routes[i5][i6] & 1048576) != 0) {
                        randomInt--;
                    }
                    if (randomInt <= 0 && i4 < 0) {
                        int i7 = i6;
                        int i8 = i5;
                        i4 = gameLevel.getRouteX(i8, i7) + (gameLevel.getRouteY(i8, i7) * TileMap.height());
                    }
                }
                if (i5 >= 9 && i4 < 0) {
                    i5 = -1;
                }
            }
            int i9 = i4;
            iArr = new int[2];
            iArr[0] = i9 % TileMap.height();
            iArr[1] = i9 / TileMap.height();
        }
        follow(this, iArr[0], iArr[1]);
    }

    /**
     * Frame choice: walking uses 8 + facing. Waiting uses 24, 27 or 28 by bits 32, 64 or 128, else
     * facing. Attached and ready picks 24, 25 or 26 at 45/45/10 percent; attached but not ready
     * uses the slot index, plus 16 for variant entities. Scoring uses 28 for id 7 and 27 for
     * others.
     */
    private void updateSprite() {
        int id = super.getId();
        int mode = getMode();
        int i = 0;
        if (mode == 1) {
            i = 8 + getFacing();
        } else if (mode == 2) {
            if ((this.stateFlags & 32) != 0) {
                i = 24;
            } else if ((this.stateFlags & 64) == 0) {
                if ((this.stateFlags & 128) != 0) {
                    i = 28;
                } else {
                    i = 0 + getFacing();
                }
            } else {
                i = 27;
            }
        } else if (mode == 3) {
            if (this.attachedTo.isReady()) {
                int randomInt = FixedMath.randomInt(100);
                i = randomInt < 45 ? 24 : randomInt < 90 ? 25 : 26;
            } else {
                int slotIndex = this.attachedTo.getSlotIndex(TileMap.toTile(getShiftX()), TileMap.toTile(getShiftY()));
                if (this.attachedTo.isVariant()) {
                    i = slotIndex + 16;
                } else {
                    i = slotIndex + 0;
                }
            }
        } else if (mode == 4) {
            if (id == 7) {
                i = 28;
            } else {
                i = 27;
            }
        }
        setLastAction(i);
        resetMoveTicks();
    }

    public final void setPath(PathNode pathNode) {
        super.setPath(pathNode);
        // A new path while holding a slot restarts the jitter.
        if (hasTarget()) {
            resetJitter();
        }
    }

    public final boolean isIdle() {
        return getMode() == 0;
    }

    public final int getId() {
        return super.getId();
    }

    private int getBaseHealth() {
        int[][] iArr = GameConfig.visitorStats;
        return iArr[super.getId()][1];
    }

    private int getMaxStrength() {
        // Screen mode 7 scales strength by timer and points: timer 5, 30000 points and stat 200
        // give (5 + 3) * 20 = 160.
        if (GameScreens.getMode() == 7) {
            int[] iArr = GameConfig.timers;
            int scrollPos = GameScreens.getScrollPos();
            int[][] iArr2 = GameConfig.visitorStats;
            return (iArr[scrollPos] + GameState.getPoints(false) / 10000) * (iArr2[super.getId()][2] / 10);
        }
        int[][] iArr3 = GameConfig.visitorStats;
        return iArr3[super.getId()][2];
    }

    public final int getHealthPercent(boolean z) {
        int maxStrength = getMaxStrength();
        int i = this.health;
        // With z set, both health and max are measured above base health, so a visitor at base
        // reads 0%. A negative span returns 0.
        if (z) {
            int baseHealth = getBaseHealth();
            maxStrength -= baseHealth;
            i -= baseHealth;
        }
        return maxStrength < 0 ? 0 : FixedMath.lerp(0, 100, i, 0, maxStrength);
    }

    public final boolean isHappy() {
        return (this.stateFlags & 1024) != 0;
    }

    public final int getVariant() {
        return (this.stateFlags & 1) != 0 ? 0 : 1;
    }

    public final int getMoveTicks() {
        int moveTicks = super.getMoveTicks();
        if (getMode() == 1) {
            // While walking, ticks are scaled by the speed multiplier, so at 2.0 they count
            // double.
            moveTicks = FixedPoint.mul(moveTicks << 12, getSpeedScale()) >> 12;
        }
        return moveTicks;
    }

    // Fixed-point (12 fractional bits) speed multiplier.
    private int getSpeedScale() {
        int i = 1 << 12;
        if (hasTarget()) {
            // Holding a slot doubles speed. Otherwise, a track with boost 1 applies
            // boostFactor(1).
            i = FixedPoint.mul(i, 2 << 12);
        } else if (GameConfig.trackBoosts[FlowHandler.getTrack()] == 1) {
            i = FixedPoint.mul(i, GameLevel.boostFactor(1));
        }
        return i;
    }

    public final boolean isActive() {
        return (this.stateFlags & 2) != 0;
    }

    public final boolean isAttached() {
        return this.attachedTo != null;
    }

    private void detach(boolean z) {
        this.attachedTo.release(this);
        this.attachedTo = null;
        this.stateFlags &= -5;
        // A leave deferred while attached is re-queued now. Otherwise, z reroutes to the current
        // route point without advancing phase.
        if ((this.stateFlags & 4096) != 0) {
            queueAction(2, null, -1);
            this.stateFlags &= -4097;
        } else if (z) {
            recalcRoute(false);
        }
    }

    public final boolean isMoving() {
        return (this.stateFlags & 8) != 0;
    }

    public final boolean hasTarget() {
        return (this.stateFlags & 4) != 0;
    }

    public final boolean isStalled() {
        return (this.stateFlags & 16) != 0;
    }

    public final boolean hasOccupant(Entity entity) {
        for (int i = 0; i < this.occupants.length; i++) {
            if (this.occupants[i] == null) {
                return false;
            }
            if (this.occupants[i] == entity) {
                return true;
            }
        }
        return false;
    }

    public final void queueAction(int i, Entity entity, int i2) {
        // Health changes add up while one is pending, so queuing 5 then 3 gives 8. Other action
        // types keep only the latest call.
        if (i == 0 && (this.pendingTargets[0] != null || this.pendingAmounts[0] != 0)) {
            int[] iArr = this.pendingAmounts;
            iArr[0] = iArr[0] + i2;
            return;
        }
        this.pendingFlags[i] = true;
        this.pendingTargets[i] = entity;
        this.pendingAmounts[i] = i2;
    }

    private void resetCooldown() {
        // Pause of 500 to 999.
        this.cooldown = 500 + FixedMath.randomInt(500);
    }
}

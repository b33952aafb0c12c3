/*
 * Holds the live state of one level on a tile grid: placed pieces, decorations, route points and
 * rectangular areas, plus input and soft-key state. loadLevel fills the tile map, pieces,
 * decorations, route points and areas from a stream. updateAreas later opens or closes areas by
 * level number, which decides which route points isPointOpen accepts, and so what pickRoute and
 * findNextPoint return. Pieces stay packed in pieces[0..pieceCount); the find methods return a
 * piece index chosen by position, which selectPiece applies, and saveLevel writes the pieces to
 * one of seven records.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameLevel {
    int heldKeys, pressedKeys;
    /**
     * -1 means no command; clearInput restores this value.
     */
    int pendingCommand = -1;
    public int mode, nextMode;
    int sinceUpdate;
    /**
     * Set by refresh, and only while pendingReset is true.
     */
    boolean pendingRedraw;
    /**
     * When set, saveLevel returns without writing; clearSavedLevelsAll does not check it.
     */
    public static boolean rmsDisabled;
    public boolean needsRedraw;
    public static int screenWidth, screenHeight;
    public boolean pendingReset;
    /**
     * Static, so every GameLevel shares the styles last passed to the three-argument constructor.
     */
    public static TextStyle screen, display, storage;
    public int timeLeft, dayLength;
    public boolean paused;
    public static int frameCounter;
    public int levelIndex;
    String[] closingLines;
    Visitor[] visitors;
    public Entity[] pieces;
    Decoration[] decorations;
    /**
     * Count of live entries at the front of pieces; addPiece writes at this index, so pieces must
     * already have room for one more.
     */
    int pieceCount;
    public int selectedPiece;
    boolean pieceLifted;
    public boolean dirty;
    /**
     * routes[route][point] holds x in bits 0-7, y in bits 8-15, and bit 20 once either is written.
     * areaData[area][0] holds bit 0 (open), bit 1 (allocated), bits 4-7 (level that opens it) and
     * bits 8-11 (level that closes it). areaData[area][1] packs x, y, width and height as bytes at
     * shifts 0, 8, 16 and 24. This class reads both arrays but never creates them.
     */
    public int[][] routes, areaData;

    /**
     * Captures the device size and the three styles into statics, sets up the FixedMath tables and
     * resets the shared PathQueue before any level is loaded.
     */
    public GameLevel(TextStyle screenStyle, TextStyle displayStyle, TextStyle storageStyle) {
        screenWidth = Device.getWidth();
        screenHeight = Device.getHeight();

        screen = screenStyle;
        display = displayStyle;
        storage = storageStyle;
        FixedMath.initTables();

        // Replaces the static queue shared by all instances with an empty one of initial capacity
        // 64.
        PathQueue.items = new Vector<>(64);
    }

    /**
     * Leaves every field at its default, so pieces, routes and areaData are null and loadLevel or
     * the piece methods fail until they are assigned.
     */
    public GameLevel() {
    }

    // a route point: x in the low byte, y in the next; bit 20 marks the point as set
    private void setRouteX(int route, int point, int value) {
        // Clamps so the value fits one byte: 300 is stored as 255 and -4 as 0.
        int clamped = Math.min(255, Math.max(0, value));
        int shifted = clamped;
        // -256 clears only bits 0-7, keeping y and bit 20.
        this.routes[route][point] &= -256;
        this.routes[route][point] = this.routes[route][point] | shifted;
        // Marks the point as defined; pickRoute, closeRoutes and findNextPoint only consider
        // points with bit 20 set.
        this.routes[route][point] |= 1048576;
    }

    public final int getRouteX(int route, int point) {
        int cell = this.routes[route][point];
        return cell & 255;
    }

    private void setRouteY(int route, int point, int count) {
        int clamped = Math.min(255, Math.max(0, count));
        int shifted = clamped << 8;
        // -65281 is ~0xFF00: it clears the y byte and keeps x and bit 20.
        this.routes[route][point] &= -65281;
        this.routes[route][point] = this.routes[route][point] | shifted;
        this.routes[route][point] |= 1048576;
    }

    public final int getRouteY(int route, int point) {
        int cell = this.routes[route][point];
        int shifted = cell >> 8;
        // The mask drops bit 20 and anything else above the y byte.
        return shifted & 255;
    }

    /**
     * Returns a route whose first point is set and open, counting a random number of such routes
     * and cycling through the ten columns as often as needed; -1 if there is none.
     */
    public final int pickRoute() {
        // Example: remaining 3 with routes 2 and 5 qualifying gives pass one 2 (2 left) and 5 (1
        // left), then pass two 2 (0 left) and 5 (-1), so route 5 is returned.
        int remaining = FixedMath.randomInt(10);
        int picked = -1;
        while (remaining >= 0) {
            for (int column = 0; column < 10; column++) {
                if ((this.routes[column][0] & 1048576) != 0 && isPointOpen(column, 0)) {
                    picked = column;
                    if (--remaining < 0) {
                        // Setting column past 10 ends the for loop as soon as the count runs out.
                        column = 11;
                    }
                }
            }
            // A whole pass found no qualifying route, so the count could never drop; forcing -1
            // ends the while loop and -1 is returned.
            if (picked == -1) {
                remaining = -1;
                System.out.println("WARNING: There is no available customer movement point");
            }
        }
        return picked;
    }

    /**
     * Appends a copy of point 0 after the last set point of every defined route, so a walker
     * following findNextPoint ends where it began. The copy itself sets bit 20, so each further
     * call appends one more point.
     */
    public final void closeRoutes() {
        for (int area = 0; area < 10; area++) {
            int endCol = 0;
            if ((this.routes[area][0] & 1048576) != 0) {
                // Only points 0-8 are scanned, so endCol is at most 9 and stays inside the ten
                // points.
                for (int col = 0; col < 9; col++) {
                    if ((this.routes[area][col] & 1048576) != 0) {
                        endCol = col + 1;
                    }
                }
                // Example: points 0, 1 and 2 set gives endCol 3, and point 3 receives point 0's x
                // and y.
                setRouteX(area, endCol, getRouteX(area, 0));
                setRouteY(area, endCol, getRouteY(area, 0));
            }
        }
    }

    /**
     * Returns the first set and open point after row on the given route, or -1 when none remains;
     * setting next to 11 stops the scan at the first hit.
     */
    public final int findNextPoint(int column, int row) {
        int found = -1;
        for (int next = row + 1; next < 10; next++) {
            if ((this.routes[column][next] & 1048576) != 0 && isPointOpen(column, next)) {
                found = next;
                next = 11;
            }
        }
        return found;
    }

    /**
     * A point is open only when TileMap does not block its cell and the cell lies inside an area
     * that is both open (bit 0) and allocated (bit 1). Width and height are exclusive bounds, so
     * an area at x 4 with width 2 covers x 4 and 5.
     */
    public final boolean isPointOpen(int column, int row) {
        int value = getRouteX(column, row);
        int count = getRouteY(column, row);
        if (TileMap.isBlocked(value, count)) return false;
        for (int area = 0; area < 10; area++) {
            if ((this.areaData[area][0] & 1) != 0 && (this.areaData[area][0] & 2) != 0) {
                int areaX = getAreaField(area, 0);
                int areaY = getAreaField(area, 8);
                int areaW = getAreaField(area, 16);
                int areaH = getAreaField(area, 24);
                if (value >= areaX && value < areaX + areaW && count >= areaY && count < areaY + areaH) return true;
            }
        }
        return false;
    }

    /**
     * Reads one level from the stream. Pieces, decorations, route points and areas are added to
     * this object; pieceCount is reset but routes and areaData are not cleared, and the three
     * arrays must already exist.
     */
    public final void loadLevel(DataInputStream stream, int slot) throws IOException {
        // One leading byte is skipped, then slot 4-byte entries, then an int gives how many more
        // bytes to skip before the level data starts.
        stream.read();
        stream.skip(slot << 2);
        int dataSize = stream.readInt();
        stream.skip(dataSize);


        int columns = stream.read();
        int rows = stream.read();


        TileMap.init(columns, rows);


        // Tiles come row by row, x varying fastest, one signed byte each.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                byte tile = stream.readByte();
                TileMap.setTile(x, y, tile);
            }
        }
        System.gc();


        short objectCount = stream.readShort();
        this.pieceCount = 0;
        // Decorations are collected first because their count is only known after all records are
        // read.
        Vector decorations = new Vector(16);

        for (int item = 0; item < objectCount; item++) {
            // Every record starts with a type byte followed by type-specific bytes; each case must
            // read exactly its own bytes or every later record is misread.
            int objectType = stream.read();

            switch (objectType) {
                case 0 -> {
                    // Type 0 has three bytes that are read only to keep the stream aligned.
                    stream.read();
                    stream.read();
                    stream.read();
                }
                case 1 -> {
                    int pieceX = stream.read();
                    int pieceY = stream.read();
                    int variant = stream.read();


                    // Variants 0-3 map to piece kinds 0, 1, 3 and 4; other variants still consume
                    // their bytes but add no piece.
                    if (variant == 0) addPiece(0, pieceX, pieceY, false, true);
                    else if (variant == 1) addPiece(1, pieceX, pieceY, false, true);
                    else if (variant == 2) addPiece(3, pieceX, pieceY, false, true);
                    else if (variant == 3) addPiece(4, pieceX, pieceY, false, true);
                }
                case 2 -> {
                    int pieceX = stream.read();
                    int pieceY = stream.read();
                    int variant = stream.read();


                    if (variant == 0) addPiece(5, pieceX, pieceY, false, true);
                    else if (variant == 1) addPiece(6, pieceX, pieceY, false, true);
                    else if (variant == 2) addPiece(7, pieceX, pieceY, false, true);
                }
                case 3 -> {
                    int pieceX = stream.read();
                    int pieceY = stream.read();
                    int variant = stream.read();


                    if (variant == 0) addPiece(2, pieceX, pieceY, false, true);
                }
                // Java evaluates arguments left to right, so the first read byte is x and the
                // second y.
                case 4 -> addPiece(9, stream.read(), stream.read(), false, true);
                case 5 -> {
                    int cellX = stream.read();
                    int cellY = stream.read();
                    int period = stream.read();


                    // The third byte is passed to the Decoration as its period.
                    Decoration decoration = new Decoration(period, this);
                    TileMap.centerOn(cellX, cellY, decoration);

                    decorations.addElement(decoration);
                }
                case 6 -> {
                    int valueX = stream.read();
                    int valueY = stream.read();
                    int cellA = stream.read();
                    int cellB = stream.read();


                    // cellA picks the route and cellB the point within it; both index routes
                    // directly.
                    setRouteX(cellA, cellB, valueX);
                    setRouteY(cellA, cellB, valueY);
                }
                case 7 -> {
                    int startX = stream.read();
                    int startY = stream.read();
                    int spanX = stream.read();
                    int spanY = stream.read();


                    // Marks every cell of the rectangle as not buildable; a zero span marks
                    // nothing.
                    for (int column = startX; column < startX + spanX; column++) {
                        for (int row = startY; row < startY + spanY; row++) {
                            TileMap.markNoBuild(column, row, true);
                        }
                    }
                }
                case 8 -> {
                    int fieldA = stream.read();
                    int fieldB = stream.read();
                    int fieldC = stream.read();
                    int fieldD = stream.read();
                    // Four rectangle bytes come first; the area is then allocated and the next two
                    // bytes give its opening and closing levels.
                    int area = allocateArea(true);


                    setAreaColor(area, stream.read());
                    setAreaBorder(area, stream.read());
                    setAreaField(area, fieldA, 0);
                    setAreaField(area, fieldB, 8);
                    setAreaField(area, fieldC, 16);
                    setAreaField(area, fieldD, 24);
                }
                // An unknown type stops the load, because its record length is unknown and later
                // bytes cannot be located.
                default -> throw new IllegalArgumentException("objectType == " + objectType + " not supported");
            }
        }


        this.decorations = new Decoration[decorations.size()];
        for (int index = 0; index < this.decorations.length; index++) {
            this.decorations[index] = (Decoration) decorations.elementAt(index);
        }
        // Decorations end up ordered by ascending y.
        sortByHeight(this.decorations, false);
    }

    /**
     * Returns the first area without bit 1 and marks it allocated; when all ten are taken it
     * reuses area 9 without clearing its old values.
     */
    private int allocateArea(boolean unused) {
        int area = 9;
        for (int index = 0; index < 10; index++) {
            if ((this.areaData[index][0] & 2) == 0) {
                area = index;
                index = 11;
            }
        }
        this.areaData[area][0] = this.areaData[area][0] | 2;
        return area;
    }

    public final void setAreaColor(int area, int color) {
        // Clamped to 0..15 and stored in bits 4-7; -241 is ~0xF0. updateAreas opens the area when
        // this equals its level argument.
        int clamped = Math.min(15, Math.max(0, color));
        int shifted = clamped << 4;
        this.areaData[area][0] &= -241;
        this.areaData[area][0] = this.areaData[area][0] | shifted;
    }

    public final void setAreaBorder(int area, int border) {
        // Clamped to 0..15 and stored in bits 8-11; -3841 is ~0xF00. updateAreas closes the area
        // when this equals its level argument.
        int clamped = Math.min(15, Math.max(0, border));
        int shifted = clamped << 8;
        this.areaData[area][0] &= -3841;
        this.areaData[area][0] = this.areaData[area][0] | shifted;
    }

    private void setAreaField(int area, int value, int shift) {
        // Writes one clamped byte at the given shift, clearing only that byte first, so the other
        // three rectangle fields survive.
        int clamped = Math.min(255, Math.max(0, value));
        int shifted = clamped << shift;
        this.areaData[area][1] &= ~(255 << shift);
        this.areaData[area][1] = this.areaData[area][1] | shifted;
    }

    public final int getAreaField(int area, int shift) {
        int field = this.areaData[area][1];
        int shifted = field >> shift;
        // The mask matters because >> keeps the sign: a width of 200 at shift 24 makes the int
        // negative, and the mask brings it back to 200.
        return shifted & 255;
    }

    /**
     * Writes one byte for the piece count, then 5 bytes per piece: kind, tile x, tile y, state and
     * busy flag (1 or 0). Indexes 7 and above, and any call while rmsDisabled is set, write
     * nothing.
     */
    public final void saveLevel(int index) {
        if (rmsDisabled || index >= 7) {
            return;
        }
        // Example: 3 pieces give 1 + 15 = 16 bytes.
        int size = 1 + this.pieceCount * 5;
        byte[] data = new byte[size];
        data[0] = (byte) this.pieceCount;
        for (int pieceIndex = 0; pieceIndex < this.pieceCount; pieceIndex++) {
            data[1 + (pieceIndex * 5)] = (byte) this.pieces[pieceIndex].getKind();
            data[1 + (pieceIndex * 5) + 1] = (byte) TileMap.toTile(this.pieces[pieceIndex].getX());
            data[1 + (pieceIndex * 5) + 2] = (byte) TileMap.toTile(this.pieces[pieceIndex].getY());
            data[1 + (pieceIndex * 5) + 3] = (byte) this.pieces[pieceIndex].getState();
            data[1 + (pieceIndex * 5) + 4] = (byte) (this.pieces[pieceIndex].isBusy() ? 1 : 0);
        }
        // Records are keyed rmslevel0 to rmslevel6.
        String key = new StringBuffer().append("rmslevel").append(index).toString();
        Device.writeRecord(key, data, 1);
    }

    /**
     * Overwrites all seven keys with empty arrays.
     */
    public static void clearSavedLevelsAll() {
        for (int index = 0; index < 7; index++) {
            Device.writeRecord(new StringBuffer().append("rmslevel").append(index).toString(), new byte[0], 1);
        }
    }

    /**
     * Sorts by ascending y with adjacent swaps. A null entry is never compared, so no piece moves
     * across it. With updateSelection, the selected piece is followed through each swap by calling
     * selectPiece, which also recenters the camera and may show a message on every such swap.
     */
    public final void sortByHeight(Actor[] actors, boolean updateSelection) {
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int index = 0; index < actors.length - 1; index++) {
                if (actors[index] != null && actors[index + 1] != null && actors[index].getY() > actors[index + 1].getY()) {
                    Actor temp = actors[index];
                    actors[index] = actors[index + 1];
                    actors[index + 1] = temp;
                    if (updateSelection) {
                        if (this.selectedPiece == index) {
                            selectPiece(index + 1);
                        } else if (this.selectedPiece == index + 1) {
                            selectPiece(index);
                        }
                    }
                    swapped = true;
                    // Steps back one pair after the loop's increment, so a piece that moved up is
                    // compared again with its new neighbour; -1 keeps the next index at 0 or more.
                    index = Math.max(-1, index - 2);
                }
            }
        }
    }

    /**
     * Appends a piece centred on the given cell and returns its index; the array is not re-sorted
     * here, so the index stays valid until removePiece sorts.
     */
    public final int addPiece(int kind, int x, int y, boolean wander, boolean visible) {
        this.pieces[this.pieceCount] = new Entity(kind, this);
        TileMap.centerOn(x, y, this.pieces[this.pieceCount]);
        if (wander) {
            this.pieces[this.pieceCount].enable();
        }
        this.pieces[this.pieceCount].setVisible(visible);
        this.pieceCount++;
        return this.pieceCount - 1;
    }

    /**
     * Returns the selectable piece with the smallest Manhattan distance in raw coordinates, never
     * kind 5, or -1. Ties keep the lower index because the comparison is strict. With
     * excludeInactive, a piece exactly at the target is skipped.
     */
    public final int findNearestPiece(int targetX, int targetY, boolean excludeBusy, boolean excludeInactive) {
        int bestIndex = -1;
        int bestDistance = -1;
        int index = 0;
        while (index < this.pieceCount) {
            Entity candidate = this.pieces[index];
            if (candidate != null && candidate.isSelectable() && candidate.getKind() != 5 && (!excludeBusy || !candidate.isBusy()) && ((!excludeInactive || (candidate.isAvailable() && (candidate.getX() != targetX || candidate.getY() != targetY))) && (Math.abs(candidate.getX() - targetX) + Math.abs(candidate.getY() - targetY) < bestDistance || bestDistance < 0))) {
                bestDistance = Math.abs(candidate.getX() - targetX) + Math.abs(candidate.getY() - targetY);
                bestIndex = index;
            }
            index++;
        }
        return bestIndex;
    }

    // searches forward or backward from start, wrapping around once
    public final int findPieceBefore(int start, boolean forward, boolean excludeBusy, boolean excludeInactive, boolean unused) {
        int bestIndex = -1;
        int wrapped = 0;
        int index;
        // An out-of-range start begins at the last piece for a backward search and at 0 otherwise.
        if (start >= this.pieceCount || start < 0) {
            if (!forward && this.pieceCount != 0) {
                start = this.pieceCount - 1;
            } else {
                start = 0;
            }
        }
        if (!forward) {
            for (index = start; index >= 0; index--) {
                if (this.pieces[index] != null && this.pieces[index].isSelectable() && ((!excludeBusy || !this.pieces[index].isBusy()) && (!excludeInactive || this.pieces[index].isAvailable()))) {
                    bestIndex = index;
                    index = -1;
                }
                // Once the backward scan reaches 0 with nothing found, index jumps to pieceCount
                // and the loop's decrement resumes at pieceCount - 1; wrapped allows this once, so
                // the whole list is scanned at most twice.
                if (index <= 0 && bestIndex < 0 && wrapped == 0) {
                    index = this.pieceCount;
                    wrapped = 1;
                }
            }
            return bestIndex;
        }
        index = start;
        while (index < this.pieceCount) {
            if (this.pieces[index] != null && this.pieces[index].isSelectable() && ((!excludeBusy || !this.pieces[index].isBusy()) && (!excludeInactive || this.pieces[index].isAvailable()))) {
                bestIndex = index;
                index = this.pieceCount + 1;
            }
            // The forward wrap sets -1 so the increment restarts at 0.
            if (index >= this.pieceCount - 1 && bestIndex < 0 && wrapped == 0) {
                index = -1;
                wrapped = 1;
            }
            index++;
        }
        return bestIndex;
    }

    /**
     * Picks the nearest piece in a higher column, in whole cells (x >> 12). First pass: only
     * pieces within a 45-degree cone, row offset at most the column offset, scored row offset + 5
     * × column offset. Example from (3,4): (5,5) scores 1 + 10 = 11, while (4,6) falls outside the
     * cone. pieces[start] must be non-null.
     */
    public final int findNextColumn(int start, boolean excludeBusy, boolean excludeInactive, boolean excludeSpecial) {
        int bestIndex = -1;
        int bestScore = 99999;
        Entity currentPiece = this.pieces[start];
        int startCol = currentPiece.getX() >> 12;
        int startRow = currentPiece.getY() >> 12;
        int index = 0;

        while (index < this.pieceCount) {
            Entity candidate = this.pieces[index];
            int candCol = candidate.getX() >> 12;
            int candRow = candidate.getY() >> 12;
            int score = Math.abs(startRow - candRow) + 5 * (candCol - startCol);

            if (candidate != null && candidate.isSelectable() && (!excludeBusy || !candidate.isBusy()) && (!excludeInactive || this.pieces[index].isAvailable()) && (!excludeSpecial || candidate.isSpecial()) && candCol > startCol && score < bestScore && Math.abs(startRow - candRow) <= 0 + (candCol - startCol)) {
                bestIndex = index;
                bestScore = score;
            }
            index++;
        }

        // Nothing in the cone: take the nearest higher column at any row, scoring the column
        // offset alone.
        if (bestIndex == -1) {
            int scanIndex = 0;
            while (scanIndex < this.pieceCount) {
                Entity candidate = this.pieces[scanIndex];
                int candCol = candidate.getX() >> 12;
                int score = candCol - startCol;

                if (candidate != null && candidate.isSelectable() && (!excludeBusy || !candidate.isBusy()) && (!excludeInactive || this.pieces[scanIndex].isAvailable()) && (!excludeSpecial || candidate.isSpecial()) && candCol > startCol && score < bestScore) {
                    bestIndex = scanIndex;
                    bestScore = score;
                }
                scanIndex++;
            }
        }

        // Returning start instead of -1 lets callers always use the result as an index.
        if (bestIndex == -1) {
            bestIndex = start;
        }
        return bestIndex;
    }

    /**
     * Mirror of findNextColumn toward lower columns, with the same cone, fallback and return of
     * start when nothing qualifies.
     */
    public final int findPreviousColumn(int start, boolean excludeBusy, boolean excludeInactive, boolean excludeSpecial) {
        int bestIndex = -1;
        int bestScore = 99999;
        Entity currentPiece = this.pieces[start];
        int startCol = currentPiece.getX() >> 12;
        int startRow = currentPiece.getY() >> 12;
        int index = 0;

        while (index < this.pieceCount) {
            Entity candidate = this.pieces[index];
            int candCol = candidate.getX() >> 12;
            int candRow = candidate.getY() >> 12;
            int score = 5 * (startCol - candCol) + Math.abs(startRow - candRow);

            if (candidate != null && candidate.isSelectable() && (!excludeBusy || !candidate.isBusy()) && (!excludeInactive || this.pieces[index].isAvailable()) && (!excludeSpecial || candidate.isSpecial()) && candCol < startCol && score < bestScore && Math.abs(startRow - candRow) <= 0 + (startCol - candCol)) {
                bestIndex = index;
                bestScore = score;
            }
            index++;
        }

        if (bestIndex == -1) {
            int scanIndex = 0;
            while (scanIndex < this.pieceCount) {
                Entity candidate = this.pieces[scanIndex];
                int score = startCol - (candidate.getX() >> 12);

                if (candidate != null && candidate.isSelectable() && (!excludeBusy || !candidate.isBusy()) && (!excludeInactive || this.pieces[scanIndex].isAvailable()) && (!excludeSpecial || candidate.isSpecial()) && (candidate.getX() >> 12) < startCol && score < bestScore) {
                    bestIndex = scanIndex;
                    bestScore = score;
                }
                scanIndex++;
            }
        }

        if (bestIndex == -1) {
            bestIndex = start;
        }
        return bestIndex;
    }

    /**
     * Same scheme as findNextColumn with rows and columns swapped: candidates must lie in a higher
     * row, the score weights the row offset by 5, and start is returned when nothing qualifies.
     */
    public final int findPieceBelow(int start, boolean excludeBusy, boolean excludeInactive, boolean excludeSpecial) {
        int bestIndex = -1;
        int bestScore = 99999;
        Entity currentPiece = this.pieces[start];
        int startCol = currentPiece.getX() >> 12;
        int startRow = currentPiece.getY() >> 12;
        int index = 0;

        while (index < this.pieceCount) {
            Entity candidate = this.pieces[index];
            int candCol = candidate.getX() >> 12;
            int candRow = candidate.getY() >> 12;
            int score = Math.abs(startCol - candCol) + 5 * (candRow - startRow);

            if (candidate != null && candidate.isSelectable() && (!excludeBusy || !candidate.isBusy()) && (!excludeInactive || this.pieces[index].isAvailable()) && (!excludeSpecial || candidate.isSpecial()) && candRow > startRow && score < bestScore && Math.abs(startCol - candCol) <= 0 + (candRow - startRow)) {
                bestIndex = index;
                bestScore = score;
            }
            index++;
        }

        if (bestIndex == -1) {
            int scanIndex = 0;
            while (scanIndex < this.pieceCount) {
                Entity candidate = this.pieces[scanIndex];
                int score = (candidate.getY() >> 12) - startRow;

                if (candidate != null && candidate.isSelectable() && (!excludeBusy || !candidate.isBusy()) && (!excludeInactive || this.pieces[scanIndex].isAvailable()) && (!excludeSpecial || candidate.isSpecial()) && (candidate.getY() >> 12) > startRow && score < bestScore) {
                    bestIndex = scanIndex;
                    bestScore = score;
                }
                scanIndex++;
            }
        }

        if (bestIndex == -1) {
            bestIndex = start;
        }
        return bestIndex;
    }

    /**
     * Mirror of findPieceBelow toward lower rows.
     */
    public final int findPieceAbove(int start, boolean excludeBusy, boolean excludeInactive, boolean excludeSpecial) {
        int bestIndex = -1;
        int bestScore = 99999;
        Entity currentPiece = this.pieces[start];
        int startCol = currentPiece.getX() >> 12;
        int startRow = currentPiece.getY() >> 12;
        int index = 0;

        while (index < this.pieceCount) {
            Entity candidate = this.pieces[index];
            int candCol = candidate.getX() >> 12;
            int candRow = candidate.getY() >> 12;
            int score = Math.abs(startCol - candCol) + 5 * (startRow - candRow);

            if (candidate != null && candidate.isSelectable() && (!excludeBusy || !candidate.isBusy()) && (!excludeInactive || this.pieces[index].isAvailable()) && (!excludeSpecial || candidate.isSpecial()) && candRow < startRow && score < bestScore && Math.abs(startCol - candCol) <= 0 + (startRow - candRow)) {
                bestIndex = index;
                bestScore = score;
            }
            index++;
        }

        if (bestIndex == -1) {
            int scanIndex = 0;
            while (scanIndex < this.pieceCount) {
                Entity candidate = this.pieces[scanIndex];
                int score = startRow - (candidate.getY() >> 12);

                if (candidate != null && candidate.isSelectable() && (!excludeBusy || !candidate.isBusy()) && (!excludeInactive || this.pieces[scanIndex].isAvailable()) && (!excludeSpecial || candidate.isSpecial()) && (candidate.getY() >> 12) < startRow && score < bestScore) {
                    bestIndex = scanIndex;
                    bestScore = score;
                }
                scanIndex++;
            }
        }

        if (bestIndex == -1) {
            bestIndex = start;
        }
        return bestIndex;
    }

    /**
     * Stores the index and centres the camera on the piece's cell in every mode. Only in mode 0 is
     * a message shown: for kind 5, code 8192 if actionable, else 32768; for other kinds, 16384 if
     * actionable, else 32768.
     */
    public final void selectPiece(int actorIndex) {
        Entity self;
        int pieceX, pieceY;
        this.selectedPiece = actorIndex;
        int piece = this.selectedPiece;
        self = this.pieces[piece];
        pieceX = self.getX();
        pieceY = self.getY();
        Camera.centerOn(pieceX >> 12, pieceY >> 12, true);
        if (this.mode == 0 && self.getKind() == 5) {
            if (self.isActionable()) {
                GameScreen.showMessage(8192);
                return;
            }
            GameScreen.showMessage(32768);
            return;
        }
        if (this.mode == 0 && self.isActionable()) {
            GameScreen.showMessage(16384);
        } else if (this.mode == 0) {
            GameScreen.showMessage(32768);
        }
    }

    /**
     * Out-of-range indexes and an empty list are ignored. The removed piece is disabled, later
     * entries shift down one place, and the list is re-sorted with selection tracking.
     */
    public final void removePiece(int index) {
        if (index >= this.pieceCount || index >= this.pieces.length || index < 0 || this.pieceCount <= 0) {
            return;
        }
        if (this.pieces[index] != null) {
            this.pieces[index].disable();
            this.pieces[index] = null;
        }
        for (int shift = index; shift < this.pieceCount; shift++) {
            // The shift < 63 test keeps the read of shift + 1 from going past index 63.
            this.pieces[shift] = shift < 63 ? this.pieces[shift + 1] : null;
        }
        this.pieceCount--;
        // Clears the slot just past the new end in case it still holds a piece.
        if (this.pieces[this.pieceCount] != null) {
            this.pieces[this.pieceCount].disable();
            this.pieces[this.pieceCount] = null;
        }
        sortByHeight(this.pieces, true);
    }

    /**
     * For every area whose opening level equals level: set bit 0, mark its cells open and enable
     * the pieces inside. For every area whose closing level equals level: disable the pieces
     * inside, clear bit 0 and mark its cells closed.
     */
    public final void updateAreas(int level) {
        for (int index = 0; index < 10; index++) {
            if (((this.areaData[index][0] >> 4) & 15) == level) {
                this.areaData[index][0] = this.areaData[index][0] | 1;
                int areaX = getAreaField(index, 0);
                int areaY = getAreaField(index, 8);
                int areaW = getAreaField(index, 16);
                int areaH = getAreaField(index, 24);


                for (int column = areaX; column < areaX + areaW; column++) {
                    for (int row = areaY; row < areaY + areaH; row++) {
                        TileMap.setOpen(column, row, true);
                    }
                }
                // Scans the whole array rather than pieceCount; null slots are skipped.
                for (int pieceIndex = 0; pieceIndex < this.pieces.length; pieceIndex++) {
                    if (this.pieces[pieceIndex] != null && this.pieces[pieceIndex].getX() >> 12 < areaX + areaW && this.pieces[pieceIndex].getX() >> 12 >= areaX && this.pieces[pieceIndex].getY() >> 12 < areaY + areaH && this.pieces[pieceIndex].getY() >> 12 >= areaY) {
                        this.pieces[pieceIndex].enable();
                    }
                }
            }
            // Checked after the opening branch, so an area whose two levels are equal ends up
            // closed.
            if (((this.areaData[index][0] >> 8) & 15) == level) {
                this.areaData[index][0] &= -2;
                int areaX = getAreaField(index, 0);
                int areaY = getAreaField(index, 8);
                int areaW = getAreaField(index, 16);
                int areaH = getAreaField(index, 24);


                for (int pieceIndex = 0; pieceIndex < this.pieces.length; pieceIndex++) {
                    if (this.pieces[pieceIndex] != null && this.pieces[pieceIndex].getX() >> 12 < areaX + areaW && this.pieces[pieceIndex].getX() >> 12 >= areaX && this.pieces[pieceIndex].getY() >> 12 < areaY + areaH && this.pieces[pieceIndex].getY() >> 12 >= areaY) {
                        this.pieces[pieceIndex].disable();
                    }
                }


                for (int column = areaX; column < areaX + areaW; column++) {
                    for (int row = areaY; row < areaY + areaH; row++) {
                        TileMap.setOpen(column, row, false);
                    }
                }
            }
        }
    }

    /**
     * Returns the first index whose boost equals the argument, or -1.
     */
    public static int findTrack(int boost) {
        int index = 0;
        while (index < GameConfig.trackBoosts.length) {
            if (GameConfig.trackBoosts[index] == boost) {
                return index;
            }
            index = index + 1;
        }
        return -1;
    }

    public static int boostFactor(int kind) {
        // 1 << 12 is the default for kinds other than 0-3.
        int value = 1 << 12;
        if (kind == 1) {
            value = GameConfig.speedBoost;
        } else if (kind == 2) {
            value = GameConfig.payBoost;
        } else if (kind == 0) {
            value = GameConfig.waveBoost;
        } else if (kind == 3) {
            value = GameConfig.pauseBoost;
        }

        // FixedMath.lerp gets 1 << 12 and the chosen boost as its two ends, and the track seconds
        // with bounds 0 and 100 as the position.
        return FixedMath.lerp(1 << 12, value, FlowHandler.getTrackSeconds(), 0, 100);
    }

    /**
     * Drops held input, then requests a redraw. A pending reset also sets pendingRedraw.
     */
    public final void refresh() {
        clearInput();
        this.needsRedraw = true;
        MainCanvas.instance.redraw();
        if (this.pendingReset) {
            this.pendingRedraw = true;
        }
    }

    public final void setLevelIndex(int index) {
        // Clears any pending reset and forces a redraw for the new index.
        this.pendingReset = false;
        this.needsRedraw = true;
        this.levelIndex = index;
    }

    void clearInput() {
        this.heldKeys = 0;
        this.pressedKeys = 0;
        this.pendingCommand = -1;
    }

    /**
     * Device.reset runs first in every case, so a paused game ends up with no options. While a
     * menu is closing, its buttons win over the mode's.
     */
    void setSoftKeys(boolean unused) {
        Device.reset();
        if (this.paused) {
            return;
        }

        if (MenuScreen.closing) {
            MenuScreen.applyMenuButtons();
            return;
        }

        // Modes without a case (beyond 0-13) get no options after the reset.
        switch (this.mode) {
            case 0 -> Device.setOption(9, 0);
            case 1 -> {
                Device.setOption(9, 0);
                Device.setOption(0, 0);
            }
            case 2, 7 -> {
                Device.setOption(5, 0);
                Device.setOption(0, 0);
            }
            case 3 -> {
                Device.setOption(20, 0);
                Device.setOption(11, 0);
            }
            case 4 -> {
                Device.setOption(5, 0);
                Device.setOption(202, 0);
            }
            case 5 -> {
                Device.setOption(5, 0);
                Device.setOption(201, 0);
            }
            case 6 -> Device.setOption(5, 0);
            case 8, 9, 10, 11, 12, 13 -> Device.setOption(1, 0);
        }
    }
}

/*
 * Parses a binary sprite resource into timed parts, each a list of draw commands, plus an optional
 * culling-box override and six keyframed value layers. The constructor reads sections in a fixed
 * order, because each reader returns the next byte position: header, part types, part lengths, the
 * override block with its layers, owned draw lists, then shared-list links. draw picks the part
 * active at a given time and runs its commands on a Graphics. sampleLayer evaluates one layer at a
 * given time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite definition loaded from a resource: timed draw lists plus optional keyframed layers.
public final class SpriteDefinition {

    /**
     * Subtracted from the draw origin to get the top-left corner that all command coordinates are
     * relative to.
     */
    int offsetX;
    int offsetY;
    int cellWidth;
    int cellHeight;
    DrawList[] parts;
    /**
     * Duration of each part; a stored zero becomes Integer.MAX_VALUE, so that part holds
     * indefinitely.
     */
    int[] lengths;
    /**
     * Running start time of each part, always 0 for the first.
     */
    int[] starts;
    /**
     * 0xFF means the part reads its own draw list; any other value is the index of the part whose
     * list it shares.
     */
    byte[] partTypes;
    /**
     * Sum of all lengths, or Integer.MAX_VALUE when any part holds forever or the empty definition
     * is built.
     */
    int totalLength;
    boolean animated;
    /**
     * When true, draw gives sub-sprites the full elapsed time rather than the time since the
     * current part began.
     */
    private boolean relative;
    /**
     * Present only when the header's override flag is 1, and sampleLayer indexes it directly.
     */
    KeyframeLayer[] layers;

    /**
     * Culling box checked when this definition is drawn as a sub-sprite; it defaults to the offset
     * and cell size unless the override block replaces it.
     */
    int anchorX;
    int anchorY;
    int boundsWidth;
    int boundsHeight;

    public SpriteDefinition(int resId, boolean deferred) {
        this.totalLength = Integer.MAX_VALUE;

        // Id -1 builds an empty single-part definition that lasts forever, without reading any
        // resource.
        if (resId == -1) {
            this.parts = new DrawList[1];
            this.parts[0] = new DrawList(true);
            this.partTypes = new byte[1];
            this.partTypes[0] = 0;
            this.lengths = new int[1];
            this.lengths[0] = Integer.MAX_VALUE;
            this.starts = new int[1];
            return;
        }

        if (!deferred) {
            DrawUtil.beginLoad();
        }

        byte[] data = MainCanvas.loadBytes(resId);
        // Bit 0 clear selects one-byte header fields and bit 1 clear selects one-byte part
        // lengths; byte 1 is the part count, read unsigned.
        boolean isCompact = (data[0] & 1) == 0;
        boolean isSingleByteLen = (data[0] & 2) == 0;
        int numParts = data[1] & 255;

        this.lengths = new int[numParts];
        this.starts = new int[numParts];
        this.parts = new DrawList[numParts];
        this.partTypes = new byte[numParts];
        this.animated = data[2] == 1;
        this.relative = data[3] == 1;

        int pos;
        if (isCompact) {
            // Compact form: offsets are signed bytes and sizes are unsigned bytes; the wide form
            // uses big-endian signed shorts for all four.
            this.offsetX = data[4];
            this.offsetY = data[5];
            this.cellWidth = (short) (data[6] & 255);
            this.cellHeight = (short) (data[7] & 255);
            pos = 8;
        } else {
            this.offsetX = (short) ((data[4] << 8) | (data[5] & 255));
            this.offsetY = (short) ((data[6] << 8) | (data[7] & 255));
            this.cellWidth = (short) ((data[8] << 8) | (data[9] & 255));
            this.cellHeight = (short) ((data[10] << 8) | (data[11] & 255));
            pos = 12;
        }

        for (int p = 0; p < numParts; p++) {
            this.partTypes[p] = data[pos++];
            int type = this.partTypes[p] & 255;
            // Only owning parts get a DrawList here, because their data comes later in the stream,
            // after the layer block.
            if (type == 255) {
                this.parts[p] = new DrawList(false);
            }
        }

        boolean anyZeroLen = false;
        int accumStart = 0;
        for (int p = 0; p < numParts; p++) {
            int len;
            if (isSingleByteLen) {
                len = data[pos++] & 255;
            } else {
                len = ((data[pos++] & 255) << 8) | (data[pos++] & 255);
            }
            // Example: lengths 100, 50, 200 give starts 0, 100, 150 and totalLength 350; a zero
            // anywhere leaves totalLength at Integer.MAX_VALUE.
            if (len == 0) {
                len = Integer.MAX_VALUE;
                anyZeroLen = true;
            }
            this.lengths[p] = len;
            this.starts[p] = accumStart;
            accumStart += len;
        }

        if (!anyZeroLen) {
            this.totalLength = this.starts[numParts - 1] + this.lengths[numParts - 1];
        }

        this.anchorX = this.offsetX;
        this.anchorY = this.offsetY;
        this.boundsWidth = this.cellWidth;
        this.boundsHeight = this.cellHeight;

        // The override block holds a new culling box and then six layers, each built with
        // totalLength, so the lengths must be parsed first.
        boolean hasLayerOverrides = data[pos++] == 1;
        if (hasLayerOverrides) {
            if (isCompact) {
                this.anchorX = data[pos++];
                this.anchorY = data[pos++];
                this.boundsWidth = (short) (data[pos++] & 255);
                this.boundsHeight = (short) (data[pos++] & 255);
            } else {
                this.anchorX = (short) ((data[pos++] << 8) | (data[pos++] & 255));
                this.anchorY = (short) ((data[pos++] << 8) | (data[pos++] & 255));
                this.boundsWidth = (short) ((data[pos++] << 8) | (data[pos++] & 255));
                this.boundsHeight = (short) ((data[pos++] << 8) | (data[pos++] & 255));
            }

            this.layers = new KeyframeLayer[6];
            for (int l = 0; l < 6; l++) {
                this.layers[l] = new KeyframeLayer(l, this.totalLength);
                pos = this.layers[l].read(data, pos, isCompact);
            }
        }

        // Resource pass: parts of type 0xFF carry their own draw-list data
        for (int p = 0; p < numParts; p++) {
            int type = this.partTypes[p] & 255;
            if (type == 255) {
                pos = this.parts[p].read(data, pos, isCompact, deferred);
            }
        }

        // Reference pass: other parts share the draw list at the index given by their type
        for (int p = 0; p < numParts; p++) {
            int type = this.partTypes[p] & 255;
            if (type != 255) {
                // Links are made only after every owned list has been read; the type byte is used
                // directly as a part index.
                this.parts[p] = this.parts[type];
            }
        }
    }

    /**
     * elapsed must be non-negative: the backward scan finds a part only when elapsed is at least
     * starts[0], which is 0.
     */
    public final void draw(Graphics gfx, int originX, int originY, int elapsed) {
        int partId = -1;
        int count = this.lengths.length;
        while (--count >= 0) {
            if (elapsed >= this.starts[count]) {
                partId = count;
                break;
            }
        }

        // Example: starts 0, 100, 150 with elapsed 120 select part 1, with localTime 20, or 120
        // when relative is set.
        int localTime = elapsed;
        if (!this.relative) {
            localTime -= this.starts[partId];
        }

        DrawList part = this.parts[partId];
        int worldX = originX - this.offsetX;
        int worldY = originY - this.offsetY;
        boolean clipChanged = false;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;

        int drawListCount = part.commands.length;
        for (int i = 0; i < drawListCount; i++) {
            int[] cmd = part.commands[i];
            int cmdType = cmd[0];
            if (cmdType == 1) {
                // Image draw
                int frameX = worldX + cmd[1];
                int frameY = worldY + cmd[2];
                int frameIdx = cmd[3];
                int modifier = cmd[4];
                Image img = DrawUtil.getImage(frameIdx);
                if (modifier == 0) {
                    gfx.drawImage(img, frameX, frameY, 20); // TOP | LEFT
                } else {
                    // Bit 0 gives TRANS_MIRROR and bit 1 ORs in TRANS_MIRROR_ROT180, so both bits
                    // together give 3, TRANS_ROT180.
                    int xform = 0;
                    if ((modifier & 1) != 0) {
                        xform = 2; // mirror horizontally
                    }
                    if ((modifier & 2) != 0) {
                        xform |= 1;
                    }
                    gfx.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), xform, frameX, frameY, 20);
                }
            } else if (cmdType == 7) {
                // Clip region
                if (!clipChanged) {
                    // The caller's clip is saved once, at the first clip command, and restored
                    // after the loop.
                    clipChanged = true;
                    clipX = gfx.getClipX();
                    clipY = gfx.getClipY();
                    clipW = gfx.getClipWidth();
                    clipH = gfx.getClipHeight();
                }
                int cx0 = worldX + cmd[1];
                int cy0 = worldY + cmd[2];
                int cx1 = cx0 + cmd[3];
                int cy1 = cy0 + cmd[4];
                // Each clip command intersects its box with the saved clip, not with an earlier
                // command's clip. Example: a saved clip of 0,0,240,320 and a box at 200,300 sized
                // 100x50 become 200,300,40,20; a box with no overlap sets a zero-size clip.
                if (cx1 > clipX && cy1 > clipY && cx0 < clipX + clipW && cy0 < clipY + clipH) {
                    if (cx0 < clipX) cx0 = clipX;
                    if (cx1 > clipX + clipW) cx1 = clipX + clipW;
                    if (cy0 < clipY) cy0 = clipY;
                    if (cy1 > clipY + clipH) cy1 = clipY + clipH;
                    gfx.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
                } else {
                    gfx.setClip(clipX, clipY, 0, 0);
                }
            } else if (cmdType == 9) {
                // Sub-sprite reference, drawn only when its bounds touch the clip
                int subOriginX = worldX + cmd[1];
                int subOriginY = worldY + cmd[2];
                int subSpriteId = cmd[4];
                Sprite subSprite = DrawUtil.getSprite(subSpriteId);
                SpriteDefinition subData = subSprite.getData();
                // Culls against the current clip using the child's anchor and bounds, so an
                // earlier clip command in the same list narrows this test.
                if (subOriginX - subData.anchorX + subData.boundsWidth > gfx.getClipX()
                        && subOriginY - subData.anchorY + subData.boundsHeight > gfx.getClipY()
                        && subOriginX - subData.anchorX < gfx.getClipX() + gfx.getClipWidth()
                        && subOriginY - subData.anchorY < gfx.getClipY() + gfx.getClipHeight()) {
                    // The child is reset and driven at this part's localTime, which keeps it in
                    // step with the parent.
                    subSprite.setAnimation(0, -2, false);
                    subSprite.setValue(localTime);
                    subSprite.draw(gfx, subOriginX, subOriginY);
                }
            } else {
                // Drawing primitives
                gfx.setColor(Sprite.tinted(cmd[1]));
                // Primitives carry their color in cmd[1] and coordinates from cmd[2]. The
                // smooth-line path receives the untinted color. Any type not matched here becomes
                // a filled polygon, built from the command array starting at index 3, with cmd[2]
                // also passed.
                if (cmdType == 4) {
                    // Line
                    if (Sprite.isSmoothLines()) {
                        DrawUtil.drawSmoothLine(gfx, worldX + cmd[2], worldY + cmd[3], worldX + cmd[4], worldY + cmd[5], cmd[1]);
                    } else {
                        gfx.drawLine(worldX + cmd[2], worldY + cmd[3], worldX + cmd[4], worldY + cmd[5]);
                    }
                } else if (cmdType == 3) {
                    // Stroke rect
                    gfx.drawRect(worldX + cmd[2], worldY + cmd[3], cmd[4], cmd[5]);
                } else if (cmdType == 2) {
                    // Fill rect
                    gfx.fillRect(worldX + cmd[2], worldY + cmd[3], cmd[4], cmd[5]);
                } else if (cmdType == 5) {
                    DrawUtil.fillOval(gfx, worldX + cmd[2], worldY + cmd[3], cmd[4], cmd[5]);
                } else {
                    // Default: polygon from the command's point list
                    DrawUtil.fillPolygon(gfx, worldX, worldY, cmd, 3, cmd[2]);
                }
            }
        }

        // Restores the clip saved at the first clip command, so clip commands never leak to later
        // drawing.
        if (clipChanged) {
            gfx.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Returns a held or interpolated keyframe value, or a per-kind default when the layer has no
     * keyframes. Requires layers to exist and time to be at least the first keyframe id.
     */
    public final int sampleLayer(int layerIdx, int time, boolean looping) {
        KeyframeLayer lay = this.layers[layerIdx];
        if (lay.ids.length == 0) {
            // No keyframes: fixed default per layer kind
            if (lay.kind == 0) return 255 << 24 | 128 << 16 | 128 << 8 | 128; // 0xFF808080
            if (lay.kind == 3 || lay.kind == 4) return 1024; // 0x400
            return 0;
        }

        // Find the last keyframe whose start is <= time.
        int phase1 = -1;
        int len = lay.ids.length;
        while (--len >= 0) {
            if (time >= lay.ids[len]) {
                phase1 = len;
                break;
            }
        }
        int seg = phase1;
        // Flag 1 holds the keyframe value over its whole span, flag 0 interpolates toward the next
        // keyframe, and any other flag yields -1.
        if (lay.flags[seg] == 1) {
            // Static keyframe; skip interpolation
            return lay.secondary[seg];
        }
        time -= lay.ids[seg];

        // Determine next keyframe index and segment duration; wraps to the first when looping.
        int nextSeg = seg + 1;
        int dur;
        // Example: ids 0 and 40, count 100, time 70, looping: seg 1, local time 30, nextSeg 0 and
        // dur 60, giving interpolate(secondary[1], secondary[0], 30, 60). Without looping, the
        // last keyframe holds.
        if (nextSeg == lay.ids.length) {
            if (!looping) {
                return lay.secondary[seg];
            }
            nextSeg = 0;
            dur = lay.count - lay.ids[seg];
        } else {
            dur = lay.ids[nextSeg] - lay.ids[seg];
        }

        if (lay.flags[seg] == 0) {
            // Color layers use DrawUtil.blendColor; every other kind uses DrawUtil.interpolate.
            if (lay.kind == 0) {
                // Color layer
                return DrawUtil.blendColor(lay.secondary[seg], lay.secondary[nextSeg], time, dur);
            }
            return DrawUtil.interpolate(lay.secondary[seg], lay.secondary[nextSeg], time, dur);
        }
        return -1;
    }
}

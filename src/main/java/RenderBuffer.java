/*
 * Holds mutable drawing state plus nine lazily grown int buffers, with slot 8 standing in for slot
 * 0 under one flag value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderBuffer {
    int[] cells;
    boolean dirty;
    int frame;
    int[] offsets;
    Image background;
    static int[] palette;
    Image overlay;
    int[] flags = new int[6];
    int width;
    int height;
    int col;
    int row;
    int count;
    int index;
    int x;
    int y;
    int[] cellSizes;
    int[][] buffers = new int[9][];
    Graphics graphics;

    boolean allocateBuffer(int slot, int size, boolean withMargin) {
        // An existing buffer at least this large is kept and false returned.
        if (this.buffers[slot] != null && size <= this.buffers[slot].length) {
            return false;
        }
        // optionally reserve 20% extra room
        this.buffers[slot] = new int[withMargin ? (size * 120) / 100 : size];
        return true;
    }

    int[] getActiveBuffer() {
        // Slot 8 is returned only when flags[0] equals -8355712.
        return this.flags[0] != -8355712 ? this.buffers[0] : this.buffers[8];
    }
}

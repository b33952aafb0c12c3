/**
 * Holds a mutable integer rectangle as position plus width and height.
 */
public final class Box {
	int x;
	int y;
	int width;
	int height;

	Box(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}

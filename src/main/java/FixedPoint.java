/**
 * Fixed-point helpers with 12 fractional bits (4096 is 1.0), using long intermediates before
 * truncating to int.
 */
public final class FixedPoint {
	public static int ratio(int num, int den) {
		return (int) (((long) num << 12) / den);
	}

	public static int mul(int a, int b) {
		return (int) ((long) a * b >> 12);
	}

	public static int div(int a, int b) {
		return (int) (((long) a << 12) / b);
	}

	public static int toInt(int a) {
		return a >> 12;
	}
}

/*
 * Fixed-point maths with 12 fraction bits (4096 is 1.0). initTables fills a 360-entry sine table,
 * an arcsine table for atan2Fixed and a square-root table for hypotFixed, and must run before
 * those are used. sinFixed and cosFixed take whole degrees. Interpolation, color blending, random
 * numbers and a quick distance estimate sit alongside.
 */
import java.util.Random;

public final class FixedMath {
	private static final Random random = new Random();
	private static final int sqrtHalf = FixedPoint.div(70710 << 12, 100000 << 12);
	private static final int twoPi = FixedPoint.div(62831 << 12, 10000 << 12);
	public static final int pi = FixedPoint.ratio(314159, 100000);
	private static int fullTurn = 360 << 12;

	public static final void initTables() {
		angleCount = 360;
		sinTable = new short[angleCount];
		// One degree's step, 2π/360 in fixed point, truncated to 71.
		int i = (62830<<12) / (angleCount * 10000);

		int j = 0;
		int k = 1;
		// l and j are the cosine and sine of the running angle, turned one step per entry; only
		// the first quarter wave is computed.
		int l = 1 << 12;

		for (int i1 = 0; i1 <= angleCount / 4; i1++) {
			sinTable[i1] = (short) j;
			l -= j * i >> 12;
			j += l * i >> 12;
		}

		// Degrees 91 to 179 mirror about 90, and 180 to 359 negate the first half, e.g. entry 270
		// is minus entry 90.
		for (int j1 = angleCount / 4 + 1; j1 < angleCount; j1++) {
			if (j1 < angleCount / 2) {
				sinTable[j1] = sinTable[angleCount / 4 - (j1 - angleCount / 4)];
			} else {
				sinTable[j1] = (short) (-sinTable[j1 - angleCount / 2]);
			}
		}

		// arcsin series x + x^3/6 + 3x^5/40 + 15x^7/336, as a fraction of a full turn
		curveTable = new int[128];
		for (int l1 = 0; l1 < 128; l1++) {
			// Entry l1 stands for a sine of sqrtHalf * l1 / 128, so the table spans angles up to
			// about an eighth of a turn.
			int scaled = FixedPoint.mul(sqrtHalf, (l1 << 12));
			int x1 = FixedPoint.div(scaled, 128<<12);

			int x2 = FixedPoint.mul(x1, x1);
			int x3 = FixedPoint.mul(x2, x1);
			int x5 = FixedPoint.mul(x3, x2);
			int x7 = FixedPoint.mul(x5, x2);
			curveTable[l1] = FixedPoint.div((x1
					+ FixedPoint.mul(FixedPoint.ratio(1, 6), x3)
					+ FixedPoint.mul(FixedPoint.ratio(3, 40), x5)
					+ FixedPoint.mul(FixedPoint.ratio(15, 336), x7)
					), twoPi);
		}

		sqrtTable = new short[256];
		// Entry i is the integer root of i * 256, built bit by bit from the top, keeping each bit
		// whose square stays within the value; entry 1 is 16, entry 255 is 255.
		for (i = 0; i < 256; i++) {
			l = i << 8;
			k = 0;
			for (j = 256; j != 0; j >>= 1) {
				k ^= j;
				if ((k * k) > l)
					k ^= j;
			}
			sqrtTable[i] = (short) k;
		}
	}

	/**
	 * Gives 0 to range - 1; a range of zero or less gives 0.
	 */
	public static final int randomInt(int range) {
		if (range <= 0) {
			return 0;
		}
		return Math.abs(random.nextInt() % range);
	}

	private static int[] curveTable;

	private static int angleCount;

	private static short[] sinTable;

	/**
	 * Returns the angle of (sx, sy) as a fraction of a turn, whose sine is the x share and cosine
	 * the y share; round scales it to fixed-point degrees. The unit vector is rotated into the
	 * first quadrant, with flip holding the quarter turns removed.
	 */
	public static final int atan2Fixed(int sx, int sy, boolean positive, boolean round) {
		int hypot = hypotFixed(sx, sy);
		if (hypot == 0) {
			return 0;
		}

		sx = FixedPoint.div(sx, hypot);
		sy = FixedPoint.div(sy, hypot);

		int flip;

		if (sx >= 0) {
			if (sy >= 0) {
				flip = 0;
			} else {
				flip = FixedPoint.ratio(25, 100);

				int tmp = sy;
				sy = sx;
				sx = -tmp;
			}
		} else {
			if (sy < 0) {
				flip = FixedPoint.ratio(5, 10);
				sx = -sx;
				sy = -sy;
			} else {
				flip = FixedPoint.ratio(75, 100);

				int tmp = sx;
				sx = sy;
				sy = -tmp;
			}
		}

		int angle;

		// Past 45 degrees the y share is looked up and taken from a quarter turn, since the table
		// spans only an eighth; indexes are clamped to 0 to 127.
		if (sx > sqrtHalf) {
			int sqrtHalfCurveIdx = FixedPoint.mul(sy, FixedPoint.div(128, sqrtHalf));
			if(sqrtHalfCurveIdx < 0) {
				sqrtHalfCurveIdx = 0;
			}
			if(sqrtHalfCurveIdx >= 128) {
				sqrtHalfCurveIdx = 127;
			}
			angle = FixedPoint.ratio(25, 100) - curveTable[sqrtHalfCurveIdx];
		} else {
			int curveIdx = FixedPoint.mul(sx, FixedPoint.div(128, sqrtHalf));
			if(curveIdx < 0) {
				curveIdx = 0;
			}
			if(curveIdx >= 128) {
				curveIdx = 127;
			}
			angle = curveTable[curveIdx];
		}

		if (round) {
			return FixedPoint.mul(flip + angle, fullTurn);
		} else {
			return flip + angle;
		}
	}

	public static final int sinFixed(int angle) {
		// Negative angles wrap into 0 to 359 first.
		int k = angle % 360;
		if (k < 0) {
			k += 360;
		}
		int idx = angleCount * k / 360;
		return sinTable[Math.abs(idx)];
	}

	public static final int cosFixed(int angle) {
		// angleCount >> 2 is 90, so cosine is the sine 90 degrees on.
		return sinFixed(angle + (angleCount >> 2));
	}

	private static short[] sqrtTable;

	/**
	 * Overflowed sums give 0. The root of the raw sum is seeded from sqrtTable by range, refined
	 * by Newton steps, and shifted by 6 back to 12 fraction bits. E.g. (3, 4) << 12: sum 102400,
	 * seed 320, giving 320 << 6 = 5 << 12.
	 */
	public static final int hypotFixed(int x, int y) {
		int k = FixedPoint.mul(x, x) + FixedPoint.mul(y, y);
		int l = k;
		int i1;

		if (k < 0) {
			i1 = 0;
		} else if (l >= 65536) {
			if (l >= 16777216) {
				int j1;

				if (l >= 268435456) {
					if (l >= 1073741824) {
						j1 = sqrtTable[l >> 24] << 8;
					} else {
						j1 = sqrtTable[l >> 22] << 7;
					}

				} else {
					if (l >= 67108864) {
						j1 = sqrtTable[l >> 20] << 6;
					} else {
						j1 = sqrtTable[l >> 18] << 5;
					}
				}

				j1 = (j1 + 1 + l / j1) >> 1;
				j1 = (j1 + 1 + l / j1) >> 1;

				if ((j1 * j1) > l) {
					j1 -= 1;
				}

				i1 = j1;
			} else {
				int k1;

				if (l >= 1048576) {
					if (l >= 4194304) {
						k1 = sqrtTable[l >> 16] << 4;
					} else {
						k1 = sqrtTable[l >> 14] << 3;
					}
				} else {
					if (l >= 262144) {
						k1 = sqrtTable[l >> 12] << 2;
					} else {
						k1 = sqrtTable[l >> 10] << 1;
					}
				}

				k1 = (k1 + 1 + l / k1) >> 1;

				if ((k1 * k1) > l) {
					k1 -= 1;
				}

				i1 = k1;
			}
		} else {
			int l1;

			if (l >= 256) {
				if (l >= 4096) {
					if (l >= 16384) {
						l1 = sqrtTable[l >> 8];
					} else {
						l1 = sqrtTable[l >> 6] >> 1;
					}
				} else {
					if (l >= 1024) {
						l1 = sqrtTable[l >> 4] >> 2;
					} else {
						l1 = sqrtTable[l >> 2] >> 3;
					}
				}

				l1 += 1;

				if ((l1 * l1) > l) {
					--l1;
				}

				i1 = l1;
			} else {
				i1 = sqrtTable[l] >> 4;
			}
		}

		return i1 << 6;
	}

	/**
	 * Larger magnitude plus half the smaller, e.g. (3, 4) gives 5.
	 */
	public final static int approxHypot(int x, int y) {
		if (y < 0) {
			y = -y;
		}

		if (x < 0) {
			x = -x;
		}

		int sml;
		int grtr;

		if (y < x) {
			sml = y;
			grtr = x;
		} else {
			grtr = y;
			sml = x;
		}

		return grtr + (sml >> 1);
	}

	/** Linear interpolation */
	public final static int lerp(int fromValue, int toValue, int el, int start, int end) {
		// Clamping also keeps start == end from dividing by zero; 0 to 100 at 5 of 0 to 10 gives
		// 50.
		if (el >= end) {
			return toValue;
		} else if (el <= start) {
			return fromValue;
		}

		return fromValue + ((toValue - fromValue) * (el - start)) / (end - start);
	}

	/** Cubic-hermite-spline-based interpolation */
	public final static int cubicInterpolate(int fromValue, int toValue, int el, int start, int n, int fromOffsetFactor, int toOffsetFactor) {
		if (el >= n) {
			return toValue;
		} else if (el <= start) {
			return fromValue;
		}

		// Factor 1 halves and factor 2 doubles a tangent; with factor 0 at both ends the cubic and
		// square terms cancel, giving a linear result.
		int realTangentFrom = toValue - fromValue;
		int realTangentTo = toValue - fromValue;

		if (fromOffsetFactor == 1) {
			realTangentFrom >>= 1;
		}

		if (toOffsetFactor == 1) {
			realTangentTo >>= 1;
		}

		if (fromOffsetFactor == 2) {
			realTangentFrom <<= 1;
		}

		if (toOffsetFactor == 2) {
			realTangentTo <<= 1;
		}

		el = FixedPoint.div(el - start, n - start);
		int elSq = FixedPoint.mul(el, el);
		int elCb = FixedPoint.mul(elSq, el);

		return FixedPoint.mul(fromValue * 2 - toValue * 2 + realTangentFrom + realTangentTo, elCb)
				+ FixedPoint.mul(-3 * (fromValue) + 3 * toValue - (realTangentFrom << 1) - realTangentTo, elSq)
				+ FixedPoint.mul(realTangentFrom, el) + fromValue;
	}

	public static final int lerpColor(int col1, int col2, int el, int start, int end) {
		// Each channel is blended alone; alpha uses an unsigned shift so a high alpha byte stays
		// positive.
		return lerp((col1 & 0xFF000000) >>> 24, (col2 & 0xFF000000) >>> 24, el, start, end) << 24 | lerp(col1 >> 16 & 0xFF, col2 >> 16 & 0xFF, el, start, end) << 16
				| lerp(col1 >> 8 & 0xFF, col2 >> 8 & 0xFF, el, start, end) << 8 | lerp(col1 & 0xFF, col2 & 0xFF, el, start, end);
	}
	/**
	 * Plain 2D rotation by whole degrees; inputs keep their scale because sine and cosine are in
	 * 4096ths.
	 */
	public static final int rotateX(int x2, int y2, int angle){
		int cosf = cosFixed(angle);
		int sinf = sinFixed(angle);

		return FixedPoint.mul(cosf, x2) - FixedPoint.mul(sinf, y2);
	}

	public static final int rotateY(int x2, int y2, int angle){
		int cosf = cosFixed(angle);
		int sinf = sinFixed(angle);

		return FixedPoint.mul(sinf, x2) + FixedPoint.mul(cosf, y2);
	}
}

/**
 * Evaluates a keyframed curve at a position: findSegment picks the last key at or before it, and
 * that segment's type chooses a hold, a linear step through ImageCache, or one of three quadratic
 * easings toward the next key. With wrap set, the last segment eases back to the first value over
 * the span up to length. Mode 0 treats values as packed ARGB colors and eases each 8-bit channel
 * separately; other modes ease the raw integer.
 */
public class CurveInterpolator
{
	private int mode;

	private int[] values;

	private int[] keys = EMPTY;

	private int[] types;

	private int length;

	private static final int[] EMPTY = new int[0];

	public int interpolate(final int position, final boolean wrap)
	{

		// With no keys there is nothing to ease, so a per-mode default is returned.
		if (keys.length == 0)
			return getDefaultValue();

		final int segment = findSegment(position);

		if (types[segment] == 1)
			return values[segment];

		final int time = position - keys[segment];

		final int loop;
		final int next;
		if (segment + 1 == keys.length)
		{

			if (!wrap)
				return values[segment];

			// wraps around to the first key
			next = 0;
			// Example: keys {0, 100}, length 200 and position 150 give time 50 and loop 100,
			// easing from the last value back to the first.
			loop = length - keys[segment];
		} else
		{

			next = segment + 1;
			loop = keys[next] - keys[segment];
		}

		final int val1 = values[segment];
		final int val2 = values[next];
		int result = 0;

		if (types[segment] == 0)
		{

			if (this.mode == 0)
				result = ImageCache.blendColor(val1, val2, time, loop);
			else
				result = ImageCache.lerp(val1, val2, time, loop);
		} else if (types[segment] == 2)
		{

			if (this.mode == 0)
			{
				// Alpha uses an unsigned shift so a color with the top bit set still yields 0 to
				// 255.
				final int a1 = quadraticIn(val1 >>> 24, val2 >>> 24, time, loop) << 24;
				final int r = quadraticIn(val1 >> 16 & 255, val2 >> 16 & 255, time, loop) << 16;
				final int g = quadraticIn(val1 >> 8 & 255, val2 >> 8 & 255, time, loop) << 8;
				final int b1 = quadraticIn(val1 & 255, val2 & 255, time, loop);
				result = a1 | r | g | b1;
			} else
			{
				result = quadraticIn(val1, val2, time, loop);
			}
		} else if (types[segment] == 3)
		{

			if (this.mode == 0)
			{
				final int a1 = quadraticOut(val1 >>> 24, val2 >>> 24, time, loop) << 24;
				final int r = quadraticOut(val1 >> 16 & 255, val2 >> 16 & 255, time, loop) << 16;
				final int g = quadraticOut(val1 >> 8 & 255, val2 >> 8 & 255, time, loop) << 8;
				final int b1 = quadraticOut(val1 & 255, val2 & 255, time, loop);
				result = a1 | r | g | b1;
			} else
			{
				result = quadraticOut(val1, val2, time, loop);
			}
		} else if (types[segment] == 4)
		{

			if (mode == 0)
			{
				final int a1 = quadraticInOut(val1 >>> 24, val2 >>> 24, time, loop) << 24;
				final int r = quadraticInOut(val1 >> 16 & 255, val2 >> 16 & 255, time, loop) << 16;
				final int g = quadraticInOut(val1 >> 8 & 255, val2 >> 8 & 255, time, loop) << 8;
				final int b1 = quadraticInOut(val1 & 255, val2 & 255, time, loop);
				result = a1 | r | g | b1;
			} else
			{
				result = quadraticInOut(val1, val2, time, loop);
			}
		} else
		{
			result = -1;
		}

		return result;
	}

	private int quadraticIn(int a, int b, int c, int d)
	{

		// Example: a 0, b 100, c 50, d 100 gives 50*50/100 = 25, then 100*25/100 = 25.
		return a + ((b - a) * (c * c / d)) / d;
	}

	private int quadraticOut(int a, int b, int c, int d)
	{

		// Evaluated left to right; with a 0, b 100, c 50, d 100 the steps give -5000, -50, 7500,
		// then 75.
		return a + -(b - a) * c / d * (c - (d << 1)) / d;
	}

	private int quadraticInOut(int a, int b, int c, int d)
	{

		// Doubling c splits the segment at its midpoint; with c 50 and d 100, c becomes 100, takes
		// the second half and returns 50.
		if ((c <<= 1) < d)
		{

			return a + ((b - a) >> 1) * (c * c / d) / d;
		} else
		{

			c -= d;
			return a + -((b - a) >> 1) * (c * (c - (d << 1)) / d - d) / d;
		}
	}

	private int getDefaultValue()
	{

		if (mode == 0)
			return -8355712;

		if (mode == 3 || mode == 4)
			return 1 << 10;

		return 0;
	}

	private int findSegment(final int position)
	{

		// Scans from the last key down, so keys must be ascending; a position before the first key
		// returns -1.
		for (int i = keys.length; --i >= 0;)
		{

			if (position >= keys[i])
				return i;
		}

		return -1;
	}
}

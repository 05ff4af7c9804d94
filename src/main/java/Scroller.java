// A time-based tween of an int over a duration, clocked by System.currentTimeMillis().
// curve 1 = linear, 2 = ease-out, 3 = arc (there and back: peaks at half time, ends where it began).
public final class Scroller
{
	public boolean active;
	// the value runs between 0 and amplitude
	public int amplitude;
	private int duration;
	private boolean up;
	private int curve;
	private long startTime;

	// Starts a tween now: up runs 0 -> amplitude, otherwise amplitude -> 0.
	public final void start(int amplitude, int durationMs, boolean up, int curve)
	{
		this.amplitude = amplitude;
		duration = durationMs;
		this.up = up;
		this.curve = curve;
		restart();
	}

	// Plays the same tween again from its beginning.
	public final void restart()
	{
		startTime = System.currentTimeMillis();
		active = true;
	}

	public final int getValue()
	{
		// t is progress in thousandths. A duration of zero or less jumps straight to the end.
		int t = 1000;
		if (duration > 0)
		{
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed < duration)
			{
				t = (int) (elapsed * 1000 / duration);
			}
		}
		int p;
		switch (curve)
		{
		case 2:
			// Ease-out: t = 500 gives 750.
			p = 1000 - (1000 - t) * (1000 - t) / 1000;
			break;
		case 3:
			// Arc: 0 at t = 0 and at t = 1000, peaking at 1000 when t = 500.
			p = 4 * t * (1000 - t) / 1000;
			break;
		default:
			p = t;
			break;
		}
		if (up)
		{
			return amplitude * p / 1000;
		}
		return amplitude - amplitude * p / 1000;
	}

	public final boolean isFinished()
	{
		// active is ignored here. This is true at once when duration is 0 or less.
		return System.currentTimeMillis() - startTime >= duration;
	}

	// Returns true once the tween has run its duration.
	public final boolean update()
	{
		return isFinished();
	}
}

// Table sine, cosine and tangents: 256 angle units per full turn, results scaled by 1024.
// The tables are ShortTables (loaded by LevelScene.initLevel before the first use).
public final class Trig
{
	// tan(i * 2*PI / 256) * 1024 for i = 0..63 (ShortTables.tangents of the current level)
	public static short[] tangents;

	public static int sin(int angle)
	{
		tangents = ShortTables.tangents;
		// Masking wraps any angle, negative ones too, into one turn. For example, -1 becomes 255,
		// so the result is -cosines[63].
		angle &= 255;
		int i = angle & 63;
		switch (angle >> 6)
		{
		case 0:
			return ShortTables.sines[i];
		case 1:
			return ShortTables.cosines[i];
		case 2:
			return -ShortTables.sines[i];
		default:
			return -ShortTables.cosines[i];
		}
	}

	public static int cos(int angle)
	{
		// A quarter turn is 64 units.
		return sin(angle + 64);
	}
}

// The three 64-entry trig tables read by Trig. LevelScene.initLevel loads them from resource 0x40002
// (pack "r4", entry 2): exactly 384 bytes, three blocks of 64 big-endian signed 16-bit values, with
// angles in 256 units per full turn and values scaled by 1024, i = 0..63:
//   bytes   0..127  sines[i]     = round(1024 * sin(i * 2*PI / 256))   (0 .. 1024, quarter-wave sine)
//   bytes 128..255  cosines[i]   = round(1024 * cos(i * 2*PI / 256))   (1024 .. 25, quarter-wave cosine)
//   bytes 256..383  tangents[i]  = round(1024 * tan(i * 2*PI / 256)), clamped to 32767
//                                  (0 .. 41713 before the clamp: only index 63 is clamped)
public final class ShortTables
{
	/**
	 * These are null until LevelScene.initLevel fills them. Indices run 0..63 only, one quarter
	 * turn.
	 */
	public static short[] sines;
	public static short[] cosines;
	public static short[] tangents;
}

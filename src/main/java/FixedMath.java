import java.util.Random;

// Q18 fixed-point helpers (1.0 = 262144) for the lake physics.
public final class FixedMath
{
	private static Random random = new Random();

	public static int toFixed(int i)
	{
		return i << 18;
	}

	public static int toInt(int f)
	{
		return f >> 18;
	}

	public static int mul(int a, int b)
	{
		return (int) (((long) a * b) >> 18);
	}

	public static int div(int a, int b)
	{
		return (int) (((long) a << 18) / b);
	}

	public static int square(int a)
	{
		return mul(a, a);
	}

	// Random jitter between -n and n pixels, in Q18 (a hooked fish's jerk).
	public static int shake(int n)
	{
		return random.nextInt() % (n << 18);
	}
}

import javax.microedition.lcdui.Graphics;

// Screen-space sparkles (the mode-1 bonus burst). Positions and velocities are kept in 1/1000 px;
// each update moves a sparkle by its velocity, adds the gravity to its y velocity and counts one
// step off its life (life, velocity and gravity are per update step).
public final class Particles
{
	private static final int MAX = 32;
	private static Animator[] sprites = new Animator[MAX];
	private static int[] xs = new int[MAX];
	private static int[] ys = new int[MAX];
	private static int[] vxs = new int[MAX];
	private static int[] vys = new int[MAX];
	private static int[] gravities = new int[MAX];
	private static int[] lives = new int[MAX];

	public static void clear()
	{
		for (int i = 0; i < MAX; i++)
		{
			lives[i] = 0;
			sprites[i] = null;
		}
	}

	// Adds a sparkle at screen (x, y); vx, vy and gravity in 1/1000 px per step, life in steps.
	public static void spawn(Animator sprite, int x, int y, int vx, int vy, int gravity, int life)
	{
		for (int i = 0; i < MAX; i++)
		{
			if (lives[i] <= 0)
			{
				sprites[i] = sprite;
				xs[i] = x * 1000;
				ys[i] = y * 1000;
				vxs[i] = vx;
				vys[i] = vy;
				gravities[i] = gravity;
				lives[i] = life;
				return;
			}
		}
	}

	public static void update(int dt)
	{
		for (int i = 0; i < MAX; i++)
		{
			if (lives[i] > 0)
			{
				xs[i] += vxs[i];
				ys[i] += vys[i];
				vys[i] += gravities[i];
				if (--lives[i] == 0)
				{
					sprites[i] = null;
				}
			}
		}
	}

	public static void draw(Graphics g, int offX, int offY)
	{
		for (int i = 0; i < MAX; i++)
		{
			if (lives[i] > 0 && sprites[i] != null)
			{
				sprites[i].draw(g, xs[i] / 1000 + offX, ys[i] / 1000 + offY);
			}
		}
	}
}

import javax.microedition.lcdui.Graphics;

// The lake: sky, water, lake bottom and the jetty the anglers stand on, drawn with plain fills
// (placeholder art), plus the splashes where a lure crosses the water line. World coordinates;
// a world point (x, y) is drawn at GameController.scaleUp(x - camX, y - camY).
public final class StageMap
{
	// how long a splash lasts, in ms
	public static int splashDuration = 400;
	private static final int MAX_SPLASHES = 4;
	/**
	 * These are static, so every StageMap shares them. load() on any instance resets them. After
	 * releaseAll(), addSplash, update and layer 1 of draw throw NullPointerException until load()
	 * runs again.
	 */
	private static int[] splashX;
	private static int[] splashY;
	private static int[] splashAge;
	private static int[] splashLength;

	// world y of the water surface: below it (greater y) is under water
	public int waterLine;
	private int bottomY;
	private int originX;
	private int originY;
	private int waveTime;

	public final void load()
	{
		waterLine = 50;
		// The lake bottom lies 260 world units under the surface.
		bottomY = waterLine + 260;
		splashX = new int[MAX_SPLASHES];
		splashY = new int[MAX_SPLASHES];
		splashAge = new int[MAX_SPLASHES];
		splashLength = new int[MAX_SPLASHES];
		waveTime = 0;
	}

	public static void releaseAll()
	{
		splashX = null;
		splashY = null;
		splashAge = null;
		splashLength = null;
	}

	public final void setOrigin(int x, int y)
	{
		originX = x;
		originY = y;
	}

	public final void setOriginY(int y)
	{
		originY = y;
	}

	// Starts a splash lasting durationMs at world (x, y), replacing the oldest one when all are in use.
	public final void addSplash(int durationMs, int x, int y)
	{
		int slot = 0;
		for (int i = 0; i < MAX_SPLASHES; i++)
		{
			// A finished slot (its age has reached its length, and new arrays are all 0/0) is
			// taken at once. Otherwise the slot with the greatest age is replaced.
			if (splashAge[i] >= splashLength[i])
			{
				slot = i;
				break;
			}
			if (splashAge[i] > splashAge[slot])
			{
				slot = i;
			}
		}
		splashX[slot] = x;
		splashY[slot] = y;
		splashAge[slot] = 0;
		splashLength[slot] = durationMs;
	}

	public final void update(int dt)
	{
		waveTime += dt;
		for (int i = 0; i < MAX_SPLASHES; i++)
		{
			if (splashAge[i] < splashLength[i])
			{
				// Age only grows while the splash runs, so a finished splash stays finished.
				splashAge[i] += dt;
			}
		}
	}

	// layer 0: sky, water, bottom and jetty (behind everything); layer 1: surface and splashes (in front).
	public final void draw(Graphics g, int baseX, int baseY, int camX, int camY, int layer)
	{
		int w = GameCanvas.getScreenWidth();
		int h = GameCanvas.getScreenHeight();
		int water = GameController.scaleUp(waterLine - camY);
		if (layer == 0)
		{
			g.setColor(0xA8D8F0);
			g.fillRect(0, 0, w, h);
			g.setColor(0x2E6EA6);
			g.fillRect(0, water, w, h - water);
			int bottom = GameController.scaleUp(bottomY - camY);
			g.setColor(0xC2A66B);
			g.fillRect(0, bottom, w, h - bottom);

			int deckLeft = GameController.scaleUp(originX - 400 - camX);
			int deckRight = GameController.scaleUp(originX + 30 - camX);
			int deckTop = GameController.scaleUp(originY + 20 - camY);
			g.setColor(0x6B4A2B);
			// Posts stand every 60 units leftwards from originX + 20. Each runs from originY + 20
			// with a height of waterLine + 10 - originY world units.
			for (int post = originX + 20; post > originX - 400; post -= 60)
			{
				int px = GameController.scaleUp(post - camX);
				g.fillRect(px, deckTop, GameController.scaleUp(6), GameController.scaleUp(waterLine + 10 - originY));
			}
			g.setColor(0x8B6239);
			g.fillRect(deckLeft, deckTop, deckRight - deckLeft, GameController.scaleUp(8));
		}
		else
		{
			g.setColor(0xD8F0FF);
			g.fillRect(0, water - 1, w, 2);
			int step = GameController.scaleUp(16);
			// Wave marks slide one pixel per 15 ms and wrap every step. Starting at -step - shift
			// keeps the left edge covered.
			int shift = (waveTime / 15) % step;
			for (int x = -step - shift; x < w; x += step)
			{
				g.drawLine(x, water - 2, x + step / 2, water - 2);
			}
			g.setColor(0xFFFFFF);
			for (int i = 0; i < MAX_SPLASHES; i++)
			{
				if (splashAge[i] < splashLength[i])
				{
					// The radius grows from 4 to 20 world units over the splash's life.
					int r = GameController.scaleUp(4 + 16 * splashAge[i] / splashLength[i]);
					int sx = GameController.scaleUp(splashX[i] - camX);
					int sy = GameController.scaleUp(splashY[i] - camY);
					// A flat ring a third as tall as it is wide, with an upper half-ellipse above
					// it as the crown.
					g.drawArc(sx - r, sy - r / 3, r * 2, r * 2 / 3, 0, 360);
					g.drawArc(sx - r / 2, sy - r / 2 - r / 3, r, r / 2, 0, 180);
				}
			}
		}
	}
}

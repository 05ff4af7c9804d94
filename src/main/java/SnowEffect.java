/*
 * Simulates a fixed pool of rising particles drawn as shrinking, darkening circles. Particle state
 * lives in static arrays shared by every instance, so spawn and render are static while update
 * uses the instance's Random and time accumulator. A slot is free when its x equals NO_VALUE;
 * spawn fills free slots and render frees particles that are too old or far off screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final public class SnowEffect
{
    /**
     * Sentinel x marking a free slot.
     */
    private static int NO_VALUE = -10000;
    private static int particleCount = 20;
    private static int[] xs;
    private static int[] ys;
    private static int[] lifetimes;
    private static int[] fades;
    private static int windStrength;
    private static int drift;
    private Random random;
    private int elapsed = 0;

    public SnowEffect()
    {
        if (xs == null)
        {
            xs = new int[particleCount];
            ys = new int[particleCount];
            fades = new int[particleCount];
            lifetimes = new int[particleCount];
        }

        if (this.random == null)
        {
            this.random = new Random(System.currentTimeMillis());
        }

        // Constructing an instance clears every particle, including those spawned through earlier
        // instances.
        clearAll();
        windStrength = 1;
        // drift is -1, so each step moves particles one unit up.
        drift = -Math.abs(1);
    }

    public static void releaseBuffers()
    {
        xs = null;
        ys = null;
        System.gc();
    }

    private static void clearAll()
    {
        for (int index = 0; index < particleCount; ++index)
        {
            xs[index] = NO_VALUE;
            ys[index] = NO_VALUE;
            lifetimes[index] = 0;
        }
    }

    /**
     * Takes the first free slot; when all slots are busy the spawn is dropped.
     */
    public static void spawn(int x, int y)
    {
        int index = 0;

        while (true)
        {
            if (index < particleCount)
            {
                if (xs[index] != NO_VALUE)
                {
                    ++index;
                    continue;
                }

                xs[index] = x;
                ys[index] = y;
                lifetimes[index] = 0;
                fades[index] = y - 15;
            }

            return;
        }
    }

    public final void update(int delta)
    {
        this.elapsed += delta;

        // Steps only after at least 50 units have built up, then adds the whole built-up time to
        // each lifetime; each step shifts x by -1, 0 or +1 times windStrength.
        if (this.elapsed >= 50)
        {
            for (int index = 0; index < particleCount; ++index)
            {
                if (xs[index] != NO_VALUE)
                {
                    xs[index] += (1 - this.random.nextInt(3)) * windStrength;
                    ys[index] += drift;
                    lifetimes[index] += this.elapsed;
                }
            }

            this.elapsed = 0;
        }
    }

    public static void render(Graphics graphics, int offsetX, int offsetY)
    {
        for (int index = 0; index < particleCount; ++index)
        {
            if (xs[index] != NO_VALUE)
            {
                // Positions are scaled to screen space after adding the offset; particles more
                // than one screen width off either side are freed.
                int x = GameController.scaleUp(xs[index] + offsetX);
                int y = GameController.scaleUp(ys[index] + offsetY);

                if (x >= -GameCanvas.getScreenWidth() && x <= 2 * GameCanvas.getScreenWidth())
                {
                    if (lifetimes[index] > 2000)
                    {
                        xs[index] = NO_VALUE;
                    }
                    else
                    {
                        // Over a 2000 lifetime the red and green channels fall by 80 and the
                        // diameter shrinks from 9: at 1000 the colour is 104, 152, 240 and the
                        // diameter 9 - 4 = 5.
                        graphics.setColor((144 + -80 * lifetimes[index] / 2000 << 16) + (192 + -80 * lifetimes[index] / 2000 << 8) + (240 + 0 * lifetimes[index] / 2000));
                        int size = 9 - 9 * lifetimes[index] / 2000;
                        graphics.drawArc(x - size / 2, y - size / 2, size, size, 0, 360);
                    }
                }
                else
                {
                    xs[index] = NO_VALUE;
                }
            }
        }
    }
}

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Loads animations and pictures, caches the pictures and counts the users of each animation. */
public final class Assets {
    /**
     * Pictures are keyed by Integer resource id; user counts are keyed by Animation.
     */
    private static final Hashtable bitmaps = new Hashtable();
    private static final Hashtable counts = new Hashtable();

    public static Animation loadFrames(int id) {
        return loadFrames(id, true);
    }

    /** A new Animation; the empty placeholder Animation(-1) when the resource can't be read. */
    public static Animation loadFrames(int id, boolean preserveFrame) {
        try {
            return new Animation(id, preserveFrame);
        } catch (Exception e) {
            return loadFrames(-1, true);
        }
    }

    public static Animation[] loadFrames(int[] ids) {
        Animation[] animations = new Animation[ids.length];
        for (int i = 0; i < ids.length; i++) animations[i] = loadFrames(ids[i]);
        return animations;
    }

    /** The cached picture of a PNG resource; a 1x1 transparent one when it is missing. */
    public static Bitmap loadBitmap(int id) {
        // Hashtable compares Integer keys by value, so a new instance finds the cached entry.
        Integer key = new Integer(id);
        Bitmap bitmap = (Bitmap) bitmaps.get(key);
        if (bitmap == null) {
            Image image = null;
            try {
                image = GameCanvas.loadImage(id);
            } catch (Exception e) {
            }
            // A missing picture is cached as the 1x1 image and not retried until flushCache or
            // releaseAll drops it.
            bitmap = new Bitmap(image != null ? image : Image.createRGBImage(new int[1], 1, 1, true));
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /** Adds delta (signed) to the animation's user count. */
    public static void retain(Animation animation, int delta) {
        // A count starts at zero on first use and may go negative. Entries at or below zero are
        // removed only by releaseAll.
        int[] count = (int[]) counts.get(animation);
        if (count == null) counts.put(animation, count = new int[1]);
        count[0] += delta;
    }

    /** Same as retain: Animation.dispose passes -1. */
    public static void release(Animation animation, int delta) {
        retain(animation, delta);
    }

    /** Forgets the animations nobody uses and drops the pictures only they used. */
    public static void releaseAll() {
        Hashtable used = new Hashtable();
        Vector unused = new Vector();
        for (Enumeration e = counts.keys(); e.hasMoreElements();) {
            Animation animation = (Animation) e.nextElement();
            if (((int[]) counts.get(animation))[0] <= 0) {
                unused.addElement(animation);
                continue;
            }
            // Index 3 of a sprite row is its bitmap id, which matches the keys of bitmaps.
            for (int c = animation.getCellCount(); --c >= 0;) {
                int[][] sprites = animation.getCell(c).getSprites();
                for (int s = sprites.length; --s >= 0;) used.put(new Integer(sprites[s][3]), sprites[s]);
            }
        }
        // Removal happens after the enumeration ends, not during it.
        for (int i = unused.size(); --i >= 0;) counts.remove(unused.elementAt(i));
        unused.removeAllElements();
        for (Enumeration e = bitmaps.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // Pictures used only by animations that were never retained are dropped too;
            // loadBitmap reloads them when drawn.
            if (!used.containsKey(key)) unused.addElement(key);
        }
        for (int i = unused.size(); --i >= 0;) bitmaps.remove(unused.elementAt(i));
    }

    /** Drops every cached picture (they are loaded again when drawn). */
    public static void flushCache() {
        bitmaps.clear();
    }

    /**
     * Returns a + (b - a) * t / d. The long keeps the product from overflowing. Division truncates
     * toward zero: linear(0, 255, 1, 4) = 63. A d of 0 yields b.
     */
    public static int linear(int a, int b, int t, int d) {
        if (d == 0) return b;
        return (int) (a + ((long) b - a) * t / d);
    }

    /** linear() on each ARGB channel. */
    public static int blendColor(int a, int b, int t, int d) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Example: blendColor(0xFF000000, 0xFFFFFFFF, 1, 2) gives 0xFF7F7F7F.
            result |= linear(a >>> shift & 0xFF, b >>> shift & 0xFF, t, d) << shift;
        }
        return result;
    }
}

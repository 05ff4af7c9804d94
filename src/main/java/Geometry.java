import java.util.Random;

import javax.microedition.lcdui.Graphics;

/** Small layout helpers: hit tests, spacing, 9-piece panels, random numbers, proportions. */
public final class Geometry {
    private static final Random random = new Random();

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static int maxLineWidth(String[] lines, BitmapFont font) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) max = Math.max(max, font.stringWidth(lines[i]));
        return max;
    }

    /** The centres of n equal slots along length. */
    public static int[] distribute(int n, int length) {
        int[] centres = new int[n];
        for (int i = 0; i < n; i++) centres[i] = (2 * i + 1) * length / (2 * n);
        return centres;
    }

    /** The top of each item when the items are spread along length with equal gaps (also before the first and after the last). */
    public static int[] distribute(int[] sizes, int length) {
        int free = length;
        for (int i = 0; i < sizes.length; i++) free -= sizes[i];
        int[] tops = new int[sizes.length];
        int position = 0;
        for (int i = 0; i < sizes.length; i++) {
            position += free * (i + 1) / (sizes.length + 1) - free * i / (sizes.length + 1);
            tops[i] = position;
            position += sizes[i];
        }
        return tops;
    }

    /**
     * A 9-piece frame (row-major 3x3, [4] = centre) over x, y, w, h: corners at the corners,
     * edges and centre repeated between them. Nothing when nine is null.
     */
    public static void drawPanel(Graphics g, Animator[] nine, int x, int y, int w, int h) {
        if (nine == null) return;
        int left = nine[0].getSpanX();
        int top = nine[0].getSpanY();
        int right = nine[8].getSpanX();
        int bottom = nine[8].getSpanY();
        int[] columns = {x, x + left, x + w - right, x + w};
        int[] rows = {y, y + top, y + h - bottom, y + h};
        for (int i = 0; i < 9; i++) {
            int column = i % 3;
            int row = i / 3;
            fill(g, nine[i], columns[column], rows[row], columns[column + 1] - columns[column], rows[row + 1] - rows[row]);
        }
    }

    /** Repeats the piece over the area, clipped to it. */
    private static void fill(Graphics g, Animator piece, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int stepX = piece.getSpanX() > 0 ? piece.getSpanX() : w;
        int stepY = piece.getSpanY() > 0 ? piece.getSpanY() : h;
        for (int py = y; py < y + h; py += stepY) {
            for (int px = x; px < x + w; px += stepX) {
                piece.draw(g, px + piece.getOffsetX(), py + piece.getOffsetY());
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** 0 .. n-1 (0 when n <= 0). */
    public static int random(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    /** v * to / from. */
    public static int scale(int v, int from, int to) {
        return (int) ((long) v * to / from);
    }
}

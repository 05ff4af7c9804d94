import javax.microedition.lcdui.Graphics;

/** Text placed in a box: anchor bits 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM (box of size 0 = a point). */
public final class TextRenderer {
    public static void drawString(Graphics g, String s, BitmapFont font, int x, int y, int anchor) {
        drawInBox(g, s, font, x, y, 0, 0, anchor);
    }

    public static void drawInBox(Graphics g, String s, BitmapFont font, int x, int y, int w, int h, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) x += w >> 1;
        else if ((anchor & Graphics.RIGHT) != 0) x += w;
        font.drawString(g, s, x, top(y, h, font.getHeight(), anchor), Graphics.TOP | (anchor & (Graphics.HCENTER | Graphics.RIGHT)));
    }

    /** Lines one font height apart, the block placed in the box. */
    public static void drawLines(Graphics g, String[] lines, BitmapFont font, int x, int y, int w, int h, int anchor) {
        int lineHeight = font.getHeight();
        y = top(y, h, lines.length * lineHeight, anchor);
        for (int i = 0; i < lines.length; i++) {
            drawInBox(g, lines[i], font, x, y + i * lineHeight, w, lineHeight, anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
    }

    /** Lines centred on (cx, cy). */
    public static void drawLines(Graphics g, String[] lines, BitmapFont font, int cx, int cy) {
        drawLines(g, lines, font, cx, cy, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** One line clipped to the box, vertically centred; centred horizontally when centre is set and it fits. */
    public static void drawClipped(Graphics g, String s, BitmapFont font, int x, int y, int w, int h, boolean centre) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        boolean fits = font.stringWidth(s) <= w;
        drawInBox(g, s, font, x, y, w, h, Graphics.VCENTER | (centre && fits ? Graphics.HCENTER : Graphics.LEFT));
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static int top(int y, int h, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) return y + (h - height >> 1);
        if ((anchor & Graphics.BOTTOM) != 0) return y + h - height;
        return y;
    }
}

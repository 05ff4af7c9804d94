import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A text font: a system Font drawn in one colour (-1 = the default black). */
public final class BitmapFont {
    public Font font;
    public boolean hasOutline;
    private int colour;

    public BitmapFont(Font font, int unused, int colour) throws IOException {
        this.font = font;
        this.colour = colour == -1 ? 0x000000 : colour;
    }

    public final int getHeight() { return font.getHeight(); }

    public final int stringWidth(String s) { return font.stringWidth(s); }

    /** MIDP anchors; VCENTER, BOTTOM and BASELINE are turned into TOP. */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) y -= font.getHeight() >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= font.getHeight();
        else if ((anchor & Graphics.BASELINE) != 0) y -= font.getBaselinePosition();
        int horizontal = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        g.setFont(font);
        g.setColor(colour);
        g.drawString(s, x, y, Graphics.TOP | (horizontal != 0 ? horizontal : Graphics.LEFT));
    }
}

/*
 * Painter keeps one drawing state that Animator and Cell set up before each draw, and save() and
 * restore() keep older states on a linked stack of copies. drawBitmap goes straight to
 * Graphics.drawRegion when the state is neutral. Otherwise it tints and fades the pixels itself,
 * maps them through scale and rotation, and blits the result as an RGB image. renderTo points the
 * Graphics at a Bitmap's image and fills it with the key colour. bind and isCached use the
 * bitmap's valid flag so a render can be reused.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing state for Animator and Cell (GameCanvas.getPainter()): ARGB tint (0xFF808080 = neutral),
 * rotation (65536 = one turn), scale (1024 = 1.0), alpha (0 = opaque, 255 = invisible), flip, stretch,
 * translate, with a save/restore stack. It draws to a Graphics or, after renderTo, into a Bitmap.
 */
public final class Painter {
    static final int NEUTRAL = 0xFF808080;
    /** Colour of the empty pixels of a render buffer (compared with 5-6-5 precision). */
    static final int KEY = 0xFF00FF;
    private Graphics graphics;
    private int color = NEUTRAL;
    private int rotation;
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int alpha;
    private int flip;
    private int stretchX = 1;
    private int stretchY = 1;
    private int translateX;
    private int translateY;
    private int target;
    /**
     * Head of the save stack; copy() never touches it, so restoring a state leaves the older
     * entries in place.
     */
    private Painter saved;

    public final void save() {
        // The pushed copy holds every field except the link, which is then pointed at the previous
        // head.
        Painter state = new Painter();
        state.copy(this);
        state.saved = saved;
        saved = state;
    }

    public final void restore() {
        copy(saved);
        saved = saved.saved;
    }

    private void copy(Painter p) {
        graphics = p.graphics;
        color = p.color;
        rotation = p.rotation;
        scaleX = p.scaleX;
        scaleY = p.scaleY;
        alpha = p.alpha;
        flip = p.flip;
        stretchX = p.stretchX;
        stretchY = p.stretchY;
        translateX = p.translateX;
        translateY = p.translateY;
        target = p.target;
    }

    public final void setGraphics(Graphics g) { graphics = g; }
    public final int getColor() { return color; }
    public final void setColor(int argb) { color = argb; }
    public final int getRotation() { return rotation; }
    public final void setRotation(int angle) { rotation = angle; }
    public final int getScaleX() { return scaleX; }
    public final int getScaleY() { return scaleY; }
    public final void setScale(int x, int y) {
        scaleX = x;
        scaleY = y;
    }
    public final void setAlpha(int a) { alpha = a; }
    public final int getFlip() { return flip; }
    public final int getStretchX() { return stretchX; }
    public final int getStretchY() { return stretchY; }
    public final int getTranslateX() { return translateX; }
    public final int getTranslateY() { return translateY; }
    public final void setTranslate(int x, int y) {
        translateX = x;
        translateY = y;
    }
    public final int getTarget() { return target; }
    public final void setTarget(int t) { target = t; }

    /** Back to the neutral state (the Graphics stays). */
    public final void clearTarget() {
        // A fresh Painter holds the field defaults (neutral tint, scale 1024, stretch 1, no
        // rotation, flip or translate), so copying it resets everything except the Graphics put
        // back here; the save stack is kept.
        Painter neutral = new Painter();
        neutral.graphics = graphics;
        copy(neutral);
    }

    /** Later drawing goes into the bitmap, cleared to transparent, clipped to w x h. */
    public final void renderTo(Bitmap bitmap, int w, int h) {
        graphics = bitmap.image.getGraphics();
        graphics.setColor(KEY);
        // The whole image is filled with KEY, not just the clip, so every pixel outside later
        // drawing is dropped as empty when the bitmap is drawn keyed.
        graphics.fillRect(0, 0, bitmap.image.getWidth(), bitmap.image.getHeight());
        graphics.setClip(0, 0, w, h);
    }

    /** Marks the bitmap as holding a valid render (see isCached). */
    public final void bind(Bitmap bitmap) { bitmap.valid = true; }

    public final boolean isCached(Bitmap bitmap) { return bitmap.valid; }

    /**
     * Draws the bitmap at translate + (x, y). transform 0..3 = none, vertical flip, horizontal flip, both.
     * Scale and rotation turn around the translate point; the tint multiplies each channel (0x80 = 1.0).
     */
    public final void drawBitmap(Bitmap bitmap, int x, int y, int transform, int anchor) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Stretch multiplies the 1024-based scale, so with stretch 1 the value stays 1024 per 1.0.
        int sx = scaleX * stretchX;
        int sy = scaleY * stretchY;
        // Only the low 16 bits count, so 65536 and 0 are the same angle.
        int turn = rotation & 0xFFFF;
        // The painter's flip combines with the caller's transform by XOR, so two flips cancel out.
        transform ^= flip;
        // Keyed bitmaps always take the slow path, because the key colour can only be cleared
        // pixel by pixel.
        if (color == NEUTRAL && alpha == 0 && sx == 1024 && sy == 1024 && turn == 0 && !bitmap.keyed) {
            graphics.drawRegion(bitmap.image, 0, 0, w, h, transform, translateX + x, translateY + y, anchor);
            return;
        }
        // The slow path works from the top-left corner, so the anchor is turned into a corner
        // offset here.
        if ((anchor & Graphics.HCENTER) != 0) x -= w >> 1;
        else if ((anchor & Graphics.RIGHT) != 0) x -= w;
        if ((anchor & Graphics.VCENTER) != 0) y -= h >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= h;
        // Fade folds into the tint's alpha; for example, tint alpha 255 with alpha 128 gives
        // 255*127/255 = 127.
        int ca = (color >>> 24) * (255 - alpha) / 255;
        // Leaving here also avoids the divisions by sx and sy below.
        if (sx == 0 || sy == 0 || ca <= 0) return;

        int[] src = new int[w * h];
        bitmap.image.getRGB(src, 0, w, 0, 0, w, h);
        boolean tint = (color & 0xFFFFFF) != 0x808080;
        int cr = color >> 16 & 0xFF;
        int cg = color >> 8 & 0xFF;
        int cb = color & 0xFF;
        for (int i = src.length; --i >= 0;) {
            int p = src[i];
            // The mask keeps 5 bits of red, 6 of green and 5 of blue, so a key pixel still matches
            // after the device rounds it to 5-6-5.
            if (bitmap.keyed && (p & 0xF8FCF8) == (KEY & 0xF8FCF8)) {
                src[i] = 0;
                continue;
            }
            int a = (p >>> 24) * ca / 255;
            if (tint) {
                // Each channel is scaled by tint/128 and clamped; for example, red 200 with tint
                // 0x40 gives 200*64>>7 = 100, and tint 0xFF nearly doubles it up to 255.
                p = Math.min(255, (p >> 16 & 0xFF) * cr >> 7) << 16
                    | Math.min(255, (p >> 8 & 0xFF) * cg >> 7) << 8
                    | Math.min(255, (p & 0xFF) * cb >> 7);
            }
            src[i] = a << 24 | p & 0xFFFFFF;
        }

        // Forward map of the corners (relative to the translate point) gives the destination box.
        double angle = turn * Math.PI / 32768;
        // The cosine and sine are 16.16 fixed point; a turn of 16384 is a quarter turn, giving cos
        // 0 and sin 65536.
        long cos = (long) (Math.cos(angle) * 65536);
        long sin = (long) (Math.sin(angle) * 65536);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int k = 0; k < 4; k++) {
            long px = (long) (x + ((k & 1) == 0 ? 0 : w)) * sx >> 10;
            long py = (long) (y + ((k & 2) == 0 ? 0 : h)) * sy >> 10;
            int dx = (int) (px * cos - py * sin >> 16);
            int dy = (int) (px * sin + py * cos >> 16);
            minX = Math.min(minX, dx);
            maxX = Math.max(maxX, dx);
            minY = Math.min(minY, dy);
            maxY = Math.max(maxY, dy);
        }
        int left = Math.max(translateX + minX, graphics.getClipX());
        int top = Math.max(translateY + minY, graphics.getClipY());
        // The maxima are inclusive pixel positions, hence the +1 before clipping.
        int right = Math.min(translateX + maxX + 1, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(translateY + maxY + 1, graphics.getClipY() + graphics.getClipHeight());
        int bw = right - left;
        int bh = bottom - top;
        // Nothing is drawn when the box falls wholly outside the clip.
        if (bw <= 0 || bh <= 0) return;

        // Inverse map (16.16) of each destination pixel centre back into the bitmap.
        long ixx = (cos << 10) / sx;
        // These four terms form the inverse of rotate-then-scale in 16.16: the transposed
        // rotation, with its first row divided by sx and its second by sy, each scale back in 1024
        // units.
        long ixy = (sin << 10) / sx;
        long iyx = -(sin << 10) / sy;
        long iyy = (cos << 10) / sy;
        // Doubling and adding 1 samples the pixel centre; the >>1 below halves the doubled value
        // again.
        long firstX = 2L * (left - translateX) + 1;
        int[] out = new int[bw * bh];
        for (int j = 0; j < bh; j++) {
            long rowY = 2L * (top + j - translateY) + 1;
            long lx = ixx * firstX + ixy * rowY >> 1;
            long ly = iyx * firstX + iyy * rowY >> 1;
            // Moving one pixel right adds the first column of the inverse matrix, so only
            // additions are needed inside the row.
            for (int i = 0; i < bw; i++, lx += ixx, ly += iyx) {
                int u = (int) (lx >> 16) - x;
                int v = (int) (ly >> 16) - y;
                if (u >= 0 && u < w && v >= 0 && v < h) {
                    // Mirroring is applied in bitmap space after the inverse map, so it flips the
                    // image about its own centre.
                    if ((transform & 2) != 0) u = w - 1 - u;
                    if ((transform & 1) != 0) v = h - 1 - v;
                    out[j * bw + i] = src[v * w + u];
                }
            }
        }
        graphics.drawImage(Image.createRGBImage(out, bw, bh, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}

import javax.microedition.lcdui.Image;

/** A picture for the Painter: a loaded image, or a mutable render buffer whose Painter.KEY pixels are transparent. */
public final class Bitmap {
    public Image image;
    private int width;
    private int height;
    boolean keyed;
    boolean valid;

    public Bitmap(int w, int h) {
        image = Image.createImage(Math.max(w, 1), Math.max(h, 1));
        keyed = true;
    }

    Bitmap(Image image) {
        this.image = image;
    }

    public final int getWidth() { return width > 0 ? width : image.getWidth(); }
    public final int getHeight() { return height > 0 ? height : image.getHeight(); }

    /** Sets the used area (0 = the allocated size); the old content is no longer a valid render. */
    public final void setSize(int unused, int w, int h) {
        width = w;
        height = h;
        valid = false;
    }
}

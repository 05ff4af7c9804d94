import java.io.DataInputStream;
import java.io.IOException;

/**
 * One cell (frame picture) of an Animation, read from the CELL RECORD: bitmap sprites,
 * item rectangles and the cell extent. Drawn through the Painter.
 */
public final class Cell {
    private static final int[][] NO_SPRITES = new int[0][];
    private static final CellItem[] NO_ITEMS = new CellItem[0];
    private final Animation owner;
    private int[][] sprites = NO_SPRITES;
    private CellItem[] items = NO_ITEMS;
    private int width;
    private int height;
    private Bitmap cache;

    /** placeholder: the empty cell of Animation(-1); it keeps no sprites and no items. */
    public Cell(boolean placeholder, Animation owner) {
        this.owner = owner;
    }

    /**
     * The field order must match the cell record written by PackWriter.animation. compact applies
     * to both coordinates and sizes.
     */
    public final void read(DataInputStream in, boolean compact, boolean preserveFrame) throws IOException {
        sprites = new int[in.readUnsignedByte()][];
        for (int i = 0; i < sprites.length; i++) {
            int type = in.readUnsignedByte();
            int x = coord(in, compact);
            int y = coord(in, compact);
            int bitmapId = in.readInt();
            // Row layout is {type, x, y, bitmapId, flags}; Assets.releaseAll reads index 3.
            sprites[i] = new int[] {type, x, y, bitmapId, in.readUnsignedByte()};
        }
        items = new CellItem[in.readUnsignedByte()];
        for (int i = 0; i < items.length; i++) {
            CellItem item = items[i] = new CellItem();
            item.x = coord(in, compact);
            item.y = coord(in, compact);
            item.width = size(in, compact);
            item.height = size(in, compact);
        }
        width = size(in, compact);
        height = size(in, compact);
    }

    private static int coord(DataInputStream in, boolean compact) throws IOException {
        return compact ? in.readByte() : in.readShort();
    }

    private static int size(DataInputStream in, boolean compact) throws IOException {
        // Compact sizes are 0..255; wide sizes are signed shorts, so values above 32767 would read
        // back negative.
        return compact ? in.readUnsignedByte() : in.readShort();
    }

    /** Draws the bitmap sprites with the origin at (x, y); bit0 of the flags flips vertically, bit1 horizontally. */
    public final void draw(int x, int y, int time) {
        Painter painter = GameCanvas.getPainter();
        for (int i = 0; i < sprites.length; i++) {
            int[] sprite = sprites[i];
            // Only types 1 and 5 are drawn; other sprite types are read but skipped.
            if (sprite[0] == 1 || sprite[0] == 5) {
                painter.drawBitmap(Assets.loadBitmap(sprite[3]), x + sprite[1], y + sprite[2], sprite[4] & 3, 20);
            }
        }
    }

    public final int[][] getSprites() { return sprites; }

    /** The index-th item; an empty rectangle when the cell has no such item (e.g. the placeholder). */
    public final CellItem getItem(int index) {
        // A fresh empty CellItem is returned on each such call.
        return index < items.length ? items[index] : new CellItem();
    }

    public final int getWidth() { return width; }
    public final int getHeight() { return height; }

    /** Render cache of the size of the owner's bounds, made when first asked for. */
    public final Bitmap getBitmap() {
        // Sized from the owner's bounds, not from this cell's extent.
        if (cache == null) cache = new Bitmap(owner.getBoundsWidth(), owner.getBoundsHeight());
        return cache;
    }

    /** Nothing in the record depends on the time. */
    public final boolean isDynamic() { return false; }

    public final void release() { cache = null; }

    /** Drops the render cache only: shared cells and the placeholder stay usable. */
    public final void dispose() { release(); }
}

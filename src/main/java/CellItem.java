/** A rectangle (or anchor point) of an animation cell, relative to the animation origin. */
public final class CellItem {
    /**
     * Public fields with no checks: callers read and write them directly.
     */
    public int x;
    public int y;
    public int width;
    public int height;
}

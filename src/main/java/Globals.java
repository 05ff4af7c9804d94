// Shared flag read by ListMenu.
// Nothing in the tree sets it, so it stays false (ListMenu then draws no plain item frames).
public final class Globals {
    /**
     * Static and package-wide, so it applies to every ListMenu at once.
     */
    static boolean plainItemFrames;
}

// Leftover shared flag read by ListMenu that has no home in GameController.
// Nothing in the tree sets it, so it stays false (ListMenu then draws no plain item frames).
public final class Globals {
    static boolean plainItemFrames;
}

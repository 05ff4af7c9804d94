/*
 * Shows a level-end message: a background image with text revealed one character at a time inside
 * the image's frame, and a level icon drawn on top. loadStage(0) picks the icon from level
 * progress and loads the images, and must come before reset, which reads the background's frame
 * width to wrap text built from the won and next level names. update reveals one more character
 * every 110 ms and returns -2 once actions 14 or 15 arrive, otherwise -1. paint scrolls the text
 * up by whole lines when the revealed lines outgrow the frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollingTextScreen {
    private static Animator[] images;
    private static String[][] lines;
    private static int[] visibleChars;
    private static BitmapFont font;
    private static int pageIndex;
    private static int revealTimer;
    private static CellItem frameInfo;
    private static int iconIndex;
    private static Animator levelIcon;
    private static int[] iconIds = {0x8004C, 0x8004D, 0x8004E};
    private static int pendingAction = -1;
    private static Vector loadedImages;

    public static void loadStage(int stage) {
        if (stage == 0) {
            // Index is unlockedLevel - 1, forced to 2 once the last level is complete; iconIds has
            // three entries.
            iconIndex = GameController.unlockedLevel - 1;
            if (GameController.levelsCompleted[GameController.LEVEL_COUNT - 1]) iconIndex = 2;
            images = new Animator[1];
            images[0] = loadIcon(0x8004B, true);
            levelIcon = loadIcon(iconIds[iconIndex], false);
        }
    }

    public static void releaseImages() {
        if (loadedImages != null) {
            for (int i = 0; i < loadedImages.size(); i++) ((Animator) loadedImages.elementAt(i)).release();
            loadedImages = null;
        }
        images = null;
        levelIcon = null;
        lines = null;
        font = null;
    }

    public static void handleKey(int key, int keyType) {
        // keyType 3 stores the key as the action; keypad 5 maps to action 15.
        if (keyType == 3) pendingAction = key;
        // Keypad '5' confirms
        if (keyType == 0 && GameCanvas.mapGameKey(key) == Canvas.KEY_NUM5) pendingAction = 15;
    }

    public static void reset() {
        GameCanvas.clearSelection();
        GameCanvas.selectCommand(15, 1);
        pendingAction = -1;
        pageIndex = 0;
        font = GameScreen.bodyFont;

        // Text wraps to the width of the background's first frame.
        int textWidth = images[pageIndex].getFrame(0).width;

        String wonLevel = GameCanvas.readString(GameController.levelNameIds[GameController.unlockedLevel - 1]);
        // Needs unlockedLevel of at least 1 and a name id at index unlockedLevel.
        String nextLevel = GameCanvas.readString(GameController.levelNameIds[GameController.unlockedLevel]);
        String bodyText = GameCanvas.substituteArgs(GameCanvas.readString(0x30017), new String[]{wonLevel, nextLevel});

        // After the last level the text is replaced by a fixed string.
        if (iconIndex == 2) bodyText = GameCanvas.readString(0x5000B);
        lines = new String[][]{ListMenu.wrapText(bodyText, font, textWidth)};
        // One reveal counter per wrapped line, all starting at zero.
        visibleChars = new int[lines[pageIndex].length];
    }

    public static int update(int elapsed) {
        if (pendingAction != -1) {
            int action = pendingAction;
            pendingAction = -1;
            // As pageIndex starts at 0, both 14 and 15 return -2.
            if (action == 14) return -2;
            if (action == 15) {
                if (pageIndex >= 0) return -2;
                pageIndex++;
                visibleChars = new int[lines[pageIndex].length];
            }
        }

        levelIcon.advance(elapsed);
        // Elapsed time counts the timer down, and one character is revealed when it reaches 0 or
        // less; with 50 ms ticks from 110 that happens on the third tick.
        if ((revealTimer -= elapsed) > 0) return -1;
        revealTimer = 110;

        // Only the first incomplete line grows, so lines fill strictly in order.
        for (int row = 0; row < visibleChars.length; row++) {
            if (visibleChars[row] < lines[pageIndex][row].length()) {
                visibleChars[row]++;
                break;
            }
        }

        return -1;
    }

    public static void paint(Graphics g) {
        g.setColor(0xAA00);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        GameController.paintBackground(g, false);

        int clipX = 0;
        int clipW = GameCanvas.getScreenWidth();
        int clipH = GameCanvas.getScreenHeight();
        int centerX = clipX + (clipW >> 1);
        int yOffset = 0;

        // An image taller than the screen is aligned to the bottom: screen 200 and image 260 give
        // yOffset -60 and an image centre at y 70.
        if (images[pageIndex].getSpanY() > clipH) {
            yOffset = clipH - images[pageIndex].getSpanY();
            clipH = images[pageIndex].getSpanY();
        }

        images[pageIndex].draw(g, centerX, yOffset + (clipH >> 1));
        frameInfo = images[pageIndex].getFrame(0);

        int startY = yOffset + (clipH >> 1) + frameInfo.y;
        // frameInfo.y is taken from the image centre; height is cut to whole lines, so frame 50
        // with font 12 gives 48.
        int availableHeight = frameInfo.height / font.getHeight() * font.getHeight();
        int endY = startY + availableHeight;
        int lineY = startY;

        int visibleCount = 0;
        // Counts lines with at least one revealed character.
        for (int i = 0; i < visibleChars.length; i++) if (visibleChars[i] != 0) visibleCount++;
        int maxY = lineY + visibleCount * font.getHeight();

        // Scroll up by whole lines so the newest text stays inside the frame
        if (maxY - endY > 0) lineY -= (maxY - endY) / font.getHeight() * font.getHeight();

        // Lines pushed above startY are skipped but still advance lineY; six lines of 12 in a
        // 48-pixel area shift up by 24, skipping two.
        for (int i = 0; i < lines[pageIndex].length; i++) {
            if (lineY < startY) {
                lineY += font.getHeight();
                continue;
            }
            int visible = visibleChars[i];
            // Stops at the first line with nothing revealed yet.
            if (visible == 0) break;

            String text = lines[pageIndex][i];
            // x is centred on the full line so text does not shift while it is typed out.
            int lineX = centerX - (font.stringWidth(text) >> 1);

            if (visible < text.length()) {
                text = text.substring(0, visible);
                // A partly revealed line is the last one drawn; moving i to the end stops the
                // loop.
                i = lines[pageIndex].length;
            }

            font.drawString(g, text, lineX, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += font.getHeight();
        }

        // The icon is drawn last, over the text, at the image centre.
        levelIcon.draw(g, centerX, yOffset + (clipH >> 1));
    }

    private static Animator loadIcon(int resourceId, boolean loop) {
        // Unlike loadStage's background, the caller chooses whether the icon loops; each icon is
        // recorded for releaseImages.
        Animator icon = new Animator(Assets.loadFrames(new int[]{resourceId}), loop);
        if (loadedImages == null) loadedImages = new Vector();
        loadedImages.addElement(icon);
        return icon;
    }
}

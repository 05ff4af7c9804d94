/*
 * Runs a 4-column by 7-row grid of 28 cells under a title: a selector moves by keypad, by tapping
 * the arrow icons, or by tapping a cell, and confirming reports the chosen cell to the caller. All
 * state is static. paint lays out the visible rows and records each cell's centre and the selected
 * centre, and handlePointer hit-tests against those, so pointer input relies on a prior paint. Key
 * and pointer handlers only set pendingAction or move the cursor; update consumes the action and
 * returns -2 for a chosen cell, -3 for action 5, or -1. Fill flags are merged from a pending set
 * and saved or loaded as 28 booleans.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PuzzleBoard {
    /**
     * cursorCol runs 0 to 3 and cursorRow 0 to 6; scrollRow is the first grid row on screen.
     */
    private static int cursorCol, cursorRow, scrollRow, areaTop, areaWidth, areaHeight;
    private static String title;
    private static Animator cellBackground, filledCellBackground;
    public static Animator emptyCellIcon;
    private static Animator[] selectorCorners, filledCellIcons;
    public static Animator[] cellNumberIcons;
    private static Animator[] arrowIcons;
    /**
     * -1 means no action; keys and pointer set it, and update clears it.
     */
    private static int pendingAction = -1;
    /**
     * Centre of the selected cell as of the last paint; a pointer press sets it back to 0.
     */
    private static int selectedX, selectedY;
    /**
     * Screen centres of the cells from the last paint, indexed row * 4 + column; rows scrolled out
     * of view get y -1000.
     */
    private static int[] cellX = new int[28], cellY = new int[28];
    /**
     * Maps a queueFill index to a grid cell, so queueFill(0) marks cell 7 (row 1, column 3).
     */
    private static final int[] cellOrder = {7, 21, 8, 17, 24, 9, 2, 0, 26, 3, 1, 14, 23, 13, 4, 19, 15, 16, 10, 18, 6, 5, 25, 22, 20, 11, 12, 27};
    public static int lastCell;
    public static boolean[] filled = new boolean[28];
    private static boolean[] pendingFills = new boolean[28];
    /**
     * This table and the three below are indexed by grid cell, 0 to 27.
     */
    public static final int[] entryTitleIds = {0x3003F, 0x30040, 0x30041, 0x30042, 0x30043, 0x30044, 0x30045, 0x30046, 0x30047, 0x30048, 0x30049, 0x3004A, 0x3004B, 0x3004C, 0x3004D, 0x3004E, 0x3004F, 0x30050, 0x30051, 0x30052, 0x30053, 0x30054, 0x30055, 0x30056, 0x30057, 0x30058, 0x30059, 0x3005A};
    public static final int[] entryTextIds = {0x3005B, 0x3005C, 0x3005D, 0x3005E, 0x3005F, 0x30060, 0x40000, 0x40001, 0x40002, 0x40003, 0x40004, 0x40005, 0x40006, 0x40007, 0x40008, 0x40009, 0x4000A, 0x4000B, 0x4000C, 0x4000D, 0x4000E, 0x4000F, 0x40010, 0x40011, 0x50000, 0x50001, 0x50002, 0x50003};
    private static int[] filledIconIds = {0xF0016, 0xF000B, 0xF0023, 0xF0012, 0xF0013, 0xF001A, 0xF001D, 0xF0017, 0xF001C, 0xF001F, 0xF0014, 0x10000B, 0x100008, 0xF0022, 0xF0018, 0xF000F, 0xF0019, 0xF0021, 0xF000E, 0xF0015, 0x100009, 0xF0020, 0x10000A, 0xF0011, 0xF000D, 0xF001B, 0xF0010, 0xF001E};
    private static int[] numberIconIds = {0x10002D, 0x10001C, 0x100021, 0x100030, 0x10002F, 0x100017, 0x100015, 0x10001D, 0x10001F, 0x100020, 0x10002C, 0x100029, 0x100027, 0x100019, 0x100026, 0x100028, 0x100016, 0x100022, 0x100023, 0x100024, 0x10002B, 0x10001B, 0x10001A, 0x100025, 0x10002E, 0x100018, 0x10001E, 0x10002A};
    private static Vector loadedImages;

    /**
     * Stage 0 must run first because it allocates the per-cell arrays that every stage writes
     * into; stages 1 and 2 also load the shared icons.
     */
    public static void loadStage(int stage) {
        if (stage == 0) {
            filledCellIcons = new Animator[28];
            cellNumberIcons = new Animator[28];
        } else if (stage == 1) {
            cellBackground = loadIcon(0x100010, true);
            filledCellBackground = loadIcon(0x100011, true);
            emptyCellIcon = loadIcon(0x8004F, true);
            selectorCorners = new Animator[4];
            selectorCorners[0] = loadIcon(0x9000F, true);
            selectorCorners[1] = loadIcon(0x9000E, true);
            selectorCorners[2] = loadIcon(0x9000D, true);
            selectorCorners[3] = loadIcon(0x90010, true);
        } else if (stage == 2) {
            arrowIcons = new Animator[4];
            arrowIcons[0] = loadIcon(0x8002D, true);
            arrowIcons[1] = loadIcon(0x8002E, true);
            arrowIcons[2] = loadIcon(0x90012, true);
            arrowIcons[3] = loadIcon(0x90013, true);
        }
        // Each stage loads the filled and number icons for the cell whose index equals the stage.
        filledCellIcons[stage] = loadIcon(filledIconIds[stage], true);
        cellNumberIcons[stage] = loadIcon(numberIconIds[stage], true);
    }

    public static void releaseImages() {
        if (loadedImages != null) {
            // Every icon made by loadIcon is released here, including the shared ones.
            for (int i = 0; i < loadedImages.size(); i++) ((Animator) loadedImages.elementAt(i)).release();
            loadedImages = null;
        }
        cellBackground = filledCellBackground = emptyCellIcon = null;
        selectorCorners = null;
        arrowIcons = null;
        filledCellIcons = null;
        cellNumberIcons = null;
    }

    public static void handleKey(int key, int keyType) {
        // keyType 3 stores the key itself as the action; keyType 0 handles movement and selection.
        if (keyType == 3) pendingAction = key;
        if (keyType == 0) {
            // Keypad digits: '2' up, '4' left, '5' select, '6' right, '8' down
            switch (GameCanvas.mapGameKey(key)) {
                // Each move is clamped to the grid, so a key pressed at an edge leaves the cursor
                // unchanged.
                case Canvas.KEY_NUM8: if (cursorRow < 6) { cursorRow++; return; } break;
                case Canvas.KEY_NUM2: if (cursorRow > 0) { cursorRow--; return; } break;
                case Canvas.KEY_NUM4: if (cursorCol > 0) { cursorCol--; return; } break;
                case Canvas.KEY_NUM6: if (cursorCol < 3) { cursorCol++; return; } break;
                case Canvas.KEY_NUM5: pendingAction = 0; break;
            }
        }
    }

    /**
     * Acts only on pointerEvent 0. The four arrows are tested first, each centred half a cell plus
     * half an arrow from the selected centre; then a tap on the selected cell confirms it, and any
     * other cell tap moves the cursor there.
     */
    public static void handlePointer(int px, int py, int pointerEvent) {
        if (pointerEvent == 0) {
            Animator arrowLeft = arrowIcons[0];
            Animator arrowRight = arrowIcons[1];
            Animator arrowUp = arrowIcons[2];
            Animator arrowDown = arrowIcons[3];

            int cellW = cellBackground.getSpanX(), cellH = cellBackground.getSpanY();
            if (hitsIcon(px, py, arrowLeft, selectedX - (cellW >> 1) - (arrowLeft.getSpanX() >> 1), selectedY)) {
                if (cursorCol > 0) cursorCol--;
            } else if (hitsIcon(px, py, arrowRight, selectedX + (cellW >> 1) + (arrowRight.getSpanX() >> 1), selectedY)) {
                if (cursorCol < 3) cursorCol++;
            } else if (hitsIcon(px, py, arrowUp, selectedX, selectedY - (cellH >> 1) - (arrowUp.getSpanY() >> 1))) {
                if (cursorRow > 0) cursorRow--;
            } else if (hitsIcon(px, py, arrowDown, selectedX, selectedY + (cellH >> 1) + (arrowDown.getSpanY() >> 1))) {
                if (cursorRow < 6) cursorRow++;
            } else if (Geometry.contains(px, py, selectedX - (cellW >> 1), selectedY - (cellH >> 1), cellW, cellH)) {
                pendingAction = 0;
            } else {
                // Rows out of view sit at y -1000 after paint; if several cells match, the last
                // one tested wins.
                for (int i = 0; i < 28; i++)
                    if (hitsIcon(px, py, filledCellIcons[i], cellX[i], cellY[i])) {
                        // Cell 13 gives column 1 and row 3.
                        cursorCol = i % 4;
                        cursorRow = i / 4;
                    }
            }
            // Until the next paint, further presses are tested around the point 0,0.
            selectedX = selectedY = 0;
        }
    }

    /**
     * The grid area is the screen below the title line; the cursor and scroll are kept unless
     * resetCursor is set.
     */
    public static void reset(boolean resetCursor) {
        int titleHeight = GameScreen.titleFont.getHeight();
        areaTop = titleHeight;
        areaHeight = GameCanvas.getScreenHeight() - titleHeight;
        areaWidth = GameCanvas.getScreenWidth();
        title = GameCanvas.readString(0x20005);
        if (resetCursor) cursorRow = cursorCol = scrollRow = 0;
        GameCanvas.clearSelection();
        GameCanvas.selectCommand(0, 0);
        GameCanvas.selectCommand(5, 0);
        pendingAction = -1;
    }

    public static int update(int elapsed) {
        if (pendingAction != -1) {
            int action = pendingAction;
            pendingAction = -1;
            if (action == 0) {
                // Row * 4 + column, so row 2, column 3 gives cell 11.
                lastCell = (cursorRow << 2) + cursorCol;
                return -2;
            } else if (action == 5) {
                return -3;
            }
        }

        // Animations advance only on ticks that return -1.
        selectorCorners[0].advance(elapsed);
        selectorCorners[1].advance(elapsed);
        selectorCorners[2].advance(elapsed);
        selectorCorners[3].advance(elapsed);
        arrowIcons[0].advance(elapsed);
        arrowIcons[1].advance(elapsed);
        arrowIcons[2].advance(elapsed);
        arrowIcons[3].advance(elapsed);
        return -1;
    }

    public static void paint(Graphics g) {
        // lastCell is refreshed on every paint as well as on confirm.
        lastCell = (cursorRow << 2) + cursorCol;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        GameController.paintBackground(g);
        TextRenderer.drawString(g, title, GameScreen.titleFont, GameCanvas.getScreenWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);

        int cellW = cellBackground.getSpanX(), cellH = cellBackground.getSpanY();
        // The cell pitch is the gap between the first two column centres. Centres 30, 90, 150, 210
        // give 60; with areaHeight 250 that fits 4 rows, centred 5 pixels below areaTop.
        int[] cellPositions = Geometry.distribute(4, areaWidth);
        int cellSize = cellPositions[1] - cellPositions[0];
        int maxRows = areaHeight / cellSize;
        int rowsTop = areaTop + (areaHeight - maxRows * cellSize >> 1);
        int halfCell = cellSize >> 1;

        // Keeps the cursor row on screen: with 4 visible rows, scrollRow 0 and cursor row 5,
        // scrollRow becomes 2, showing rows 2 to 5.
        if (scrollRow > cursorRow) scrollRow = cursorRow;
        else if (scrollRow <= cursorRow - maxRows) scrollRow = cursorRow - maxRows + 1;

        // Every cell first goes off screen so that hidden rows cannot match a tap.
        for (int i = 0; i < 28; i++) cellY[i] = -1000;

        int rowIndex = 0;
        for (int r = 0; r < 7; r++) {
            // rowIndex counts only drawn rows, so the first visible row sits at the top slot.
            if (r >= scrollRow && r < scrollRow + maxRows) {
                for (int c = 0; c < 4; c++) {
                    cellBackground.draw(g, cellPositions[c], rowsTop + halfCell + rowIndex * cellSize);
                    cellX[(r << 2) + c] = cellPositions[c];
                    cellY[(r << 2) + c] = rowsTop + halfCell + rowIndex * cellSize;
                    if (filled[(r << 2) + c]) {
                        filledCellBackground.draw(g, cellPositions[c], rowsTop + halfCell + rowIndex * cellSize);
                        filledCellIcons[(r << 2) + c].draw(g, cellPositions[c], rowsTop + halfCell + rowIndex * cellSize);
                    } else {
                        emptyCellIcon.draw(g, cellPositions[c], rowsTop + halfCell + rowIndex * cellSize);
                    }
                }
                rowIndex++;
            }
        }

        selectedX = cellPositions[cursorCol];
        // Uses the same row offset as the drawing loop, so it matches the drawn cell.
        selectedY = rowsTop + halfCell + (cursorRow - scrollRow) * cellSize;
        // Corners sit at the cell background's corners, which use its span rather than the pitch.
        selectorCorners[0].draw(g, selectedX - (cellW >> 1), selectedY - (cellH >> 1));
        selectorCorners[1].draw(g, selectedX + (cellW >> 1), selectedY - (cellH >> 1));
        selectorCorners[2].draw(g, selectedX - (cellW >> 1), selectedY + (cellH >> 1));
        selectorCorners[3].draw(g, selectedX + (cellW >> 1), selectedY + (cellH >> 1));

        // Arrows appear only in directions the cursor can still move.
        if (cursorCol > 0) arrowIcons[0].draw(g, selectedX - (cellW >> 1), selectedY);
        if (cursorCol < 3) arrowIcons[1].draw(g, selectedX + (cellW >> 1), selectedY);
        if (cursorRow > 0) arrowIcons[2].draw(g, selectedX, selectedY - (cellH >> 1));
        if (cursorRow < 6) arrowIcons[3].draw(g, selectedX, selectedY + (cellH >> 1));
    }

    public static void markAllFilled() {
        for (int i = 0; i < filled.length; i++) filled[i] = true;
    }

    public static int countFilled() {
        int count = 0;
        for (int i = 0; i < filled.length; i++)
            if (filled[i]) count++;
        return count;
    }

    public static void queueFill(int cellIndex) {
        // cellIndex must be 0 to 27; the fill stays pending until applyFills.
        pendingFills[cellOrder[cellIndex]] = true;
    }

    public static void applyFills() {
        // Merges by OR, so a filled cell is never unfilled here.
        for (int i = 0; i < 28; i++) filled[i] |= pendingFills[i];
    }

    private static boolean hitsIcon(int px, int py, Animator icon, int centerX, int centerY) {
        return Geometry.contains(px, py, centerX - (icon.getSpanX() >> 1), centerY - (icon.getSpanY() >> 1), icon.getSpanX(), icon.getSpanY());
    }

    public static void clearFilled() {
        // Fresh arrays replace the old ones instead of clearing them in place.
        filled = new boolean[28];
        pendingFills = new boolean[28];
    }

    public static void saveState(DataOutputStream out) throws IOException {
        // Writes 28 booleans in grid order; loadState reads the same count back in the same order.
        for (int i = 0; i < 28; i++) out.writeBoolean(filled[i]);
    }

    public static void loadState(DataInputStream in) throws IOException {
        for (int i = 0; i < 28; i++) filled[i] = in.readBoolean();
    }

    private static Animator loadIcon(int resourceId, boolean loop) {
        // Each icon is recorded so releaseImages can free it.
        Animator icon = new Animator(Assets.loadFrames(new int[]{resourceId}), true);
        if (loadedImages == null) loadedImages = new Vector();
        loadedImages.addElement(icon);
        return icon;
    }
}

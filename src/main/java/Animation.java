/*
 * Builds an animation from a binary resource: a flags byte picks one-byte or two-byte fields, then
 * come the cell count, looping and timing flags, bounds, per-cell ids, per-cell durations, an
 * optional frame rectangle with six keyframe tracks, and finally each owned cell's data. Resource
 * id -1 instead yields one cell of unlimited duration, created once and held in a static array
 * reused by every later such instance. Cells whose id is not 0xFF own no data and, after reading,
 * point at the cell their id indexes. draw picks the cell active at a time and passes it either
 * that time or the time since the cell began.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Animation {
    private int offsetX;
    private int offsetY;
    private int boundsWidth;
    private int boundsHeight;
    private Cell[] cells;
    private int[] cellDurations;
    private int[] cellStarts;
    private int[] cellIds;
    /**
     * Stays Integer.MAX_VALUE for the -1 resource or when any cell has duration 0; otherwise it is
     * the end of the last cell.
     */
    private int totalDuration = Integer.MAX_VALUE;
    private boolean looping;
    private boolean absoluteTiming;
    private Keyframes[] tracks;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private boolean enabled = true;
    /**
     * Placeholder tables for the -1 resource: one cell starting at 0 with id 0 and unlimited
     * duration.
     */
    private static final int[] singleZero = new int[1];
    private static final int[] maxDurationArray = {Integer.MAX_VALUE};
    private static Cell[] sharedCells;

    public Animation(int resourceId, boolean preserveFrame) throws IOException {
        if (resourceId == -1) {
            if (sharedCells == null) {
                sharedCells = new Cell[1];
                // The shared cell is built with the first -1 instance as its owner; later
                // instances reuse that same object.
                sharedCells[0] = new Cell(true, this);
            }
            cells = sharedCells;
            cellDurations = maxDurationArray;
            cellIds = cellStarts = singleZero;
        } else {
            if (!preserveFrame) Assets.flushCache();
            DataInputStream data = GameCanvas.openDataStream(resourceId);
            int flags = data.read();
            // A clear bit means compact: bit 0 selects byte coordinates and bit 1 byte durations,
            // so flags 2 gives byte coordinates with 16-bit durations.
            boolean compactCoords = (flags & 1) == 0;
            boolean compactDurations = (flags & 2) == 0;
            int count = data.read();
            cellDurations = new int[count];
            cellStarts = new int[count];
            // With a single cell cellIds stays null, which is allowed because isSharedCell checks
            // the cell count before indexing it.
            if (count > 1) cellIds = new int[count];
            cells = new Cell[count];
            looping = data.read() == 1;
            absoluteTiming = data.read() == 1;

            if (compactCoords) {
                // Offsets are read as signed bytes and sizes as unsigned bytes (0 to 255).
                offsetX = data.readByte();
                offsetY = data.readByte();
                boundsWidth = data.read();
                boundsHeight = data.read();
            } else {
                offsetX = data.readShort();
                offsetY = data.readShort();
                boundsWidth = data.readShort();
                boundsHeight = data.readShort();
            }

            // One byte is read and discarded so the fields that follow stay aligned.
            data.read();

            for (int i = 0; i < count; i++) {
                int id = data.read();
                if (count > 1) cellIds[i] = id;
                // cellIds[i] must be stored before isSharedCell(i) reads it; only cells with id
                // 0xFF get their own Cell here.
                if (!isSharedCell(i)) cells[i] = new Cell(false, this);
            }

            int offset = 0;
            boolean hasInfiniteCell = false;
            for (int i = 0; i < count; i++) {
                // Duration 0 stands for an unlimited cell. Durations 3, 4, 10 give starts 0, 3, 7
                // and a totalDuration of 17.
                int duration = compactDurations ? data.read() : (data.readShort() & 0xFFFF);
                if (duration == 0) {
                    duration = Integer.MAX_VALUE;
                    hasInfiniteCell = true;
                }
                cellDurations[i] = duration;
                cellStarts[i] = offset;
                offset += duration;
            }
            if (!hasInfiniteCell) totalDuration = cellStarts[count - 1] + cellDurations[count - 1];

            boolean hasTracks = data.read() == 1;
            // Without tracks the frame rectangle equals the bounds.
            frameX = offsetX;
            frameY = offsetY;
            frameWidth = boundsWidth;
            frameHeight = boundsHeight;

            if (hasTracks) {
                if (compactCoords) {
                    frameX = data.readByte();
                    frameY = data.readByte();
                    frameWidth = data.read();
                    frameHeight = data.read();
                } else {
                    frameX = data.readShort();
                    frameY = data.readShort();
                    frameWidth = data.readShort();
                    frameHeight = data.readShort();
                }
                // Each of the six tracks gets its index and the total duration and reads its
                // entries in turn, before any cell data, matching the stream order.
                tracks = new Keyframes[6];
                for (int i = 0; i < tracks.length; i++) {
                    tracks[i] = new Keyframes(i, totalDuration);
                    tracks[i].read(data, compactCoords);
                }
            }

            for (int i = 0; i < count; i++) {
                // Only owned cells have data in the stream, and it follows the track data.
                if (!isSharedCell(i)) cells[i].read(data, compactCoords, preserveFrame);
            }

            data.close();
            // Each id other than 0xFF is used directly as an index into cells, so it must be a
            // valid cell index; a cell with id 2 takes the object at cells[2].
            if (count > 1) {
                for (int i = 0; i < count; i++) {
                    int target = cellIds[i];
                    if (isSharedCell(i)) cells[i] = cells[target];
                }
            }
        }
    }

    public final int getOffsetX() { return offsetX; }
    public final int getOffsetY() { return offsetY; }
    public final int getBoundsWidth() { return boundsWidth; }
    public final int getBoundsHeight() { return boundsHeight; }
    public final int getFrameX() { return frameX; }
    public final int getFrameY() { return frameY; }
    public final int getFrameWidth() { return frameWidth; }
    public final int getFrameHeight() { return frameHeight; }
    public final int getCellCount() { return cells.length; }
    public final boolean isLooping() { return looping; }
    public final int getTotalDuration() { return totalDuration; }
    public final int getCellStart(int index) { return cellStarts[index]; }
    public final int getCellDuration(int index) { return cellDurations[index]; }

    /**
     * Scans from the last cell backwards for the latest start not after timeMs. With starts 0, 3,
     * 7 and timeMs 5 it picks cell 1, which is drawn at time 2 unless absoluteTiming is set.
     */
    public final void draw(int originX, int originY, int timeMs) {
        int cellIndex = -1;
        int i = cellDurations.length;
        while (--i >= 0) {
            if (timeMs >= cellStarts[i]) {
                cellIndex = i;
                break;
            }
        }
        if (!absoluteTiming) {
            timeMs -= cellStarts[cellIndex];
        }
        cells[cellIndex].draw(originX, originY, timeMs);
    }

    public final Cell getCell(int index) { return cells[index]; }

    public final boolean isSharedCell(int index) {
        return cells.length > 1 && cellIds[index] != 0xFF;
    }

    /**
     * Valid only when tracks were read; track ranges from 0 to 5.
     */
    public final int getTrackValue(int track, int timeMs, boolean loop) {
        return tracks[track].sample(timeMs, loop);
    }

    /**
     * True only if at least one of the six tracks holds entries.
     */
    public final boolean hasTracks() {
        if (tracks != null) {
            int i = 6;
            while (--i >= 0) {
                if (tracks[i].size() > 0) return true;
            }
        }
        return false;
    }

    /**
     * Disposes every cell slot, then releases this animation from Assets.
     */
    public final void dispose() {
        int i = cells.length;
        while (--i >= 0) cells[i].dispose();
        Assets.release(this, -1);
    }

    public final boolean isEnabled() { return enabled; }
}

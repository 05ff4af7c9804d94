/*
 * Plays back one of several Animation sets over time and draws the current cell through the shared
 * Painter. A constructor or setFrame picks the set and a loop mode, reset rewinds the cell and the
 * repeat counter, advance moves time forward cell by cell, and drawFrame applies the set's tracks
 * before drawing either directly or through an offscreen Bitmap. Offscreen bitmaps not owned by a
 * cell come from a static pool shared by every Animator, split into bitmaps in use and free ones.
 * Sets are retained through Assets when assigned and given back by release.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final public class Animator
{
    /**
     * Sets this animator can switch between; setAnimations retains each one through Assets.
     */
    private Animation[] animations;
    /**
     * Taken from animations by setFrame, which indexOfCurrent relies on.
     */
    private Animation currentSet;
    /**
     * Cell within currentSet; getTime adds that cell's start to elapsed to get the position in the
     * whole set.
     */
    private int frameIndex;
    private int elapsed;
    /**
     * When true, time beyond the end of a cell is thrown away, so one advance call moves at most
     * one cell when cell durations are positive.
     */
    private boolean dropLeftover;
    /**
     * -2 takes looping from the set itself, -1 loops endlessly and 1 plays once; reset turns it
     * into repeats.
     */
    private int loopMode;
    /**
     * Plays left: -1 means endless and 0 means finished; advance lowers positive values each time
     * playback wraps past the last cell.
     */
    private int repeats;
    /**
     * When true and the set is enabled, offscreen drawing uses the cell's own bitmap instead of
     * the shared pool.
     */
    private static boolean cachingEnabled = true;
    /**
     * Pool bitmaps currently lent out to a drawFrame call; created lazily together with
     * freeBitmaps.
     */
    private static Vector bitmapCache;
    /**
     * Pool bitmaps ready for reuse by any Animator.
     */
    private static Vector freeBitmaps;

    /**
     * Uses mode -2 so each set's own looping flag decides how often it plays.
     */
    private Animator(Animation[] animations)
    {
        this.setAnimations(animations, -2);
    }

    public Animator(Animation animation)
    {
        this(new Animation[] { animation });
    }

    /**
     * loop true maps to -1 (endless) and false to 1 (play once).
     */
    public Animator(Animation[] animations, boolean loop)
    {
        this.setAnimations(animations, loop ? -1 : 1);
    }

    public Animator(Animation animation, boolean loop)
    {
        this(new Animation[] { animation }, loop);
    }

    public Animator() {}

    public final Animator copy()
    {
        // Rebuilds from the same set array and loop mode; the new instance retains the sets again
        // and starts on the first set at cell 0.
        return this.loopMode == -2 ? new Animator(this.animations) : new Animator(this.animations, this.loopMode == -1);
    }

    private void setAnimations(Animation[] animations, int mode)
    {
        // Releases the sets held so far before retaining the new ones, so reassigning does not
        // keep both retained.
        if (this.animations != null)
        {
            this.release();
        }

        this.animations = animations;
        int index = animations.length;

        while (--index >= 0)
        {
            Assets.retain(animations[index], 1);
        }

        // Starts on the first set, with leftover time dropped.
        this.setFrame(0, mode, true);
    }

    public final int getFrameCount()
    {
        return this.currentSet.getCellCount();
    }

    public final int getDuration()
    {
        return this.currentSet.getTotalDuration();
    }

    public final int getTime()
    {
        return this.currentSet.getCellStart(this.frameIndex) + this.elapsed;
    }

    public final Animation getCurrentSet()
    {
        return this.currentSet;
    }

    /**
     * Returns an item of the current cell, not a cell of the set; index selects within that cell.
     */
    public final CellItem getFrame(int index)
    {
        return this.currentSet.getCell(this.frameIndex).getItem(index);
    }

    /**
     * Rewinds to cell 0 and plays delta with leftover time kept, so the result is the state delta
     * after the start however many cells it spans; the dropLeftover setting is put back
     * afterwards.
     */
    public final void advanceOnce(int delta)
    {
        this.reset(0);
        boolean wasDroppingLeftover = this.dropLeftover;
        this.dropLeftover = false;
        this.advance(delta);
        this.dropLeftover = wasDroppingLeftover;
    }

    public final void advance(int delta)
    {
        // Consumes whole cell durations until elapsed falls inside the current cell. Example: two
        // cells of 100, repeats 1, on cell 1 with elapsed 90 and delta 30: elapsed 120 becomes 20,
        // the index wraps, repeats drops to 0, so the animator parks on cell 1 with elapsed 99.
        int duration = this.currentSet.getCellDuration(this.frameIndex);

        for (this.elapsed += delta; this.elapsed >= duration; duration = this.currentSet.getCellDuration(this.frameIndex))
        {
            this.elapsed -= duration;

            if (this.dropLeftover)
            {
                this.elapsed = 0;
            }

            int cellCount = this.currentSet.getCellCount();
            ++this.frameIndex;

            if (this.frameIndex >= cellCount)
            {
                if (this.repeats > 0)
                {
                    --this.repeats;
                }

                // Assigns 0 first and then compares with repeats, so a count of 0 parks on the
                // last cell one unit before its end; duration still holds the last cell's length
                // here. A parked animator stays parked on further calls, and with repeats -1 it
                // wraps forever.
                if ((this.frameIndex = 0) == this.repeats)
                {
                    this.frameIndex = cellCount - 1;
                    this.elapsed = duration - 1;
                    break;
                }
            }
        }
    }

    /**
     * Sets colour, rotation and a uniform scale for this one draw under saved painter state, so
     * none of them outlast the call.
     */
    public final void paintAt(Graphics graphics, int x, int y, int color, int rotation, int scale)
    {
        Painter painter = GameCanvas.getPainter();
        painter.save();
        painter.setGraphics(graphics);
        painter.setColor(color);
        painter.setRotation(rotation);
        painter.setScale(scale, scale);
        painter.setAlpha(0);
        this.drawFrame(x, y);
        painter.restore();
    }

    /**
     * Combines the painter's colour, rotation and scale with the set's tracks, then draws the cell
     * directly when no effect applies or through an offscreen bitmap otherwise.
     */
    public final void drawFrame(int x, int y)
    {
        Painter painter = GameCanvas.getPainter();
        int color = painter.getColor();
        int rotation = painter.getRotation();
        int scaleX = painter.getScaleX();
        int scaleY = painter.getScaleY();
        int time = this.getTime();
        Animation animation = this.currentSet;
        boolean tracked = false;

        // Track channels: 1 and 2 shift the position, 5 adds to rotation, 3 and 4 scale, and 0
        // supplies the colour only while the painter holds the neutral colour.
        if (tracked = this.currentSet.hasTracks())
        {
            x += animation.getTrackValue(1, time, this.hasMoreFrames());
            y += animation.getTrackValue(2, time, this.hasMoreFrames());
            boolean moreFrames = this.hasMoreFrames();
            int rotationDelta = animation.getTrackValue(5, time, moreFrames);

            if (color == Painter.NEUTRAL)
            {
                color = animation.getTrackValue(0, time, moreFrames);
            }

            int scaleXFactor = animation.getTrackValue(3, time, moreFrames);
            int scaleYFactor = animation.getTrackValue(4, time, moreFrames);
            rotation += rotationDelta;
            // Track factors are fixed point with 1024 as one: scale 1024 with factor 512 gives
            // 512.
            scaleX = scaleX * scaleXFactor >> 10;
            scaleY = scaleY * scaleYFactor >> 10;
        }

        // A colour whose top byte is zero draws nothing and leaves painter state as it was.
        if ((color & -16777216) == 0)
        {
            return;
        }
        else
        {
            if (tracked)
            {
                // State is saved only when tracks changed it, and each return below restores it
                // under the same condition.
                painter.save();
                painter.setColor(color);
                painter.setRotation(rotation);
                painter.setScale(scaleX, scaleY);
            }

            Cell cell = animation.getCell(this.frameIndex);
            int offsetX = animation.getOffsetX();
            int offsetY = animation.getOffsetY();
            boolean singleSprite = false;
            int transform = 0;
            boolean needsBuffer = false;
            Bitmap bitmap = null;

            // Any colour, scale other than 1024, rotation, flip or stretch above 1 means the cell
            // may need an offscreen pass.
            if (painter.getColor() != Painter.NEUTRAL || painter.getScaleX() != 1024 || painter.getScaleY() != 1024 || painter.getRotation() != 0 || painter.getFlip() != 0 || painter.getStretchX() > 1 || painter.getStretchY() > 1)
            {
                int[][] sprites;
                int spriteCount = (sprites = cell.getSprites()).length;

                if (painter.getStretchX() > 1 || painter.getStretchY() > 1)
                {
                    needsBuffer = true;
                }

                // The first sprite of kind 1, 5, 7 or 9 forces buffering and ends the scan; other
                // kinds are skipped. A lone sprite of kind 1 or 5 is instead drawn straight from
                // its own bitmap, with its flag bits 1 and 2 as transform and its negated position
                // as offset.
                for (int index = 0; index < spriteCount; ++index)
                {
                    int[] sprite;
                    switch ((sprite = sprites[index])[0])
                    {
                        case 1:
                        case 5:
                            if (spriteCount == 1)
                            {
                                singleSprite = true;
                                offsetX = -sprite[1];
                                offsetY = -sprite[2];
                                bitmap = Assets.loadBitmap(sprite[3]);
                                int flags;

                                if (((flags = sprite[4]) & 1) != 0)
                                {
                                    transform = 1;
                                }

                                if ((flags & 2) != 0)
                                {
                                    transform |= 2;
                                }
                            }
                            break;

                        case 7:
                        case 9:
                            break;

                        default:
                            continue;
                    }

                    needsBuffer = true;
                    index = spriteCount;
                }
            }

            // A colour from the caller or from the colour track also needs the buffer.
            if (color != Painter.NEUTRAL)
            {
                needsBuffer = true;
            }

            if (!needsBuffer)
            {
                animation.draw(x, y, time);

                if (tracked)
                {
                    painter.restore();
                }

                return;
            }
            else
            {
                // Cell-owned bitmaps are used when caching is on and the set allows it; otherwise
                // a pool bitmap is borrowed.
                boolean useCellBitmap = cachingEnabled && animation.isEnabled();

                if (!singleSprite)
                {
                    int boundsWidth = animation.getBoundsWidth();
                    int boundsHeight = animation.getBoundsHeight();

                    if (!useCellBitmap)
                    {
                        if (bitmapCache == null)
                        {
                            bitmapCache = new Vector();
                            freeBitmaps = new Vector();
                        }

                        boolean reused = false;
                        bitmap = null;

                        // Searches the free list from its end for the first bitmap at least as
                        // large as the bounds and takes it out of the list.
                        for (int slot = freeBitmaps.size(); --slot >= 0;)
                        {
                            (bitmap = (Bitmap) freeBitmaps.elementAt(slot)).setSize(0, 0, 0);

                            if (boundsWidth <= bitmap.getWidth() && boundsHeight <= bitmap.getHeight())
                            {
                                freeBitmaps.removeElementAt(slot);
                                reused = true;
                                break;
                            }
                        }

                        if (!reused)
                        {
                            // New pool bitmaps get 20% headroom, so bounds of 100 by 50 allocate
                            // 120 by 60, leaving room for larger cells later.
                            bitmap = new Bitmap(boundsWidth * 12 / 10, boundsHeight * 12 / 10);
                        }

                        // A reused or padded bitmap is set to the exact bounds before rendering.
                        if (boundsWidth != bitmap.image.getWidth() || boundsHeight != bitmap.getHeight())
                        {
                            bitmap.setSize(0, boundsWidth, boundsHeight);
                        }

                        // Marks the bitmap as in use until it goes back to freeBitmaps below.
                        bitmapCache.addElement(bitmap);
                    }
                    else
                    {
                        bitmap = cell.getBitmap();
                    }

                    boolean cached = false;

                    // Dynamic cells are always redrawn; static ones skip rendering when the
                    // painter reports the bitmap as already cached.
                    if (!cell.isDynamic())
                    {
                        cached = painter.isCached(bitmap);
                    }

                    if (!cached)
                    {
                        // Renders the cell into the bitmap with zero translation, drawing at the
                        // set's offset, and restores painter target and state afterwards.
                        painter.save();
                        int target = painter.getTarget();
                        painter.clearTarget();
                        painter.setTarget(target);
                        painter.renderTo(bitmap, boundsWidth, boundsHeight);
                        painter.setTranslate(0, 0);
                        painter.bind(bitmap);
                        animation.draw(offsetX, offsetY, time);
                        painter.restore();
                    }
                }

                // Draws the buffer at x, y by temporary translation, undoing the offset used while
                // rendering, then puts the old translation back.
                int translateX = painter.getTranslateX();
                int translateY = painter.getTranslateY();
                painter.setTranslate(x, y);
                painter.drawBitmap(bitmap, -offsetX, -offsetY, transform, Graphics.TOP | Graphics.LEFT);
                painter.setTranslate(translateX, translateY);

                // Returns the borrowed bitmap to the free list; cell-owned and single-sprite
                // bitmaps never joined the pool.
                if (!useCellBitmap && !singleSprite)
                {
                    bitmapCache.removeElement(bitmap);
                    freeBitmaps.addElement(bitmap);
                }

                if (tracked)
                {
                    painter.restore();
                }

                return;
            }
        }
    }

    /**
     * Binds the Graphics and draws with the painter state currently set.
     */
    public final void draw(Graphics graphics, int x, int y)
    {
        Painter painter = GameCanvas.getPainter();
        painter.setGraphics(graphics);
        this.drawFrame(x, y);
    }

    /**
     * Switches to set index, stores the loop mode and leftover policy, and rewinds to cell 0.
     */
    public final void setFrame(int index, int mode, boolean dropLeftover)
    {
        this.currentSet = this.animations[index];
        this.loopMode = mode;
        this.dropLeftover = dropLeftover;
        this.reset(0);
    }

    /**
     * Identity search; it ends because currentSet always comes from animations.
     */
    public final int indexOfCurrent()
    {
        int index = 0;

        while (this.currentSet != this.animations[index])
        {
            ++index;
        }

        return index;
    }

    public final int getSetCount()
    {
        return this.animations.length;
    }

    /**
     * Moves to cell index and refills repeats from loopMode; mode -2 becomes -1 for a looping set
     * and 1 otherwise.
     */
    public final void reset(int index)
    {
        this.frameIndex = index;

        if ((this.repeats = this.loopMode) == -2)
        {
            this.repeats = 1;

            if (this.currentSet.isLooping())
            {
                this.repeats = -1;
            }
        }

        this.elapsed = 0;
    }

    /**
     * True once a non-looping animation has used up its last play; endless loops never finish.
     */
    public final boolean isFinished()
    {
        return this.repeats == 0;
    }

    public final int getOffsetX()
    {
        return this.currentSet.getFrameX();
    }

    public final int getOffsetY()
    {
        return this.currentSet.getFrameY();
    }

    public final int getSpanX()
    {
        return this.currentSet.getFrameWidth();
    }

    public final int getSpanY()
    {
        return this.currentSet.getFrameHeight();
    }

    public final int getCellWidth()
    {
        return this.currentSet.getCell(this.frameIndex).getWidth();
    }

    public final int getCellHeight()
    {
        return this.currentSet.getCell(this.frameIndex).getHeight();
    }

    /**
     * Disposes every set, asks Assets to release all, and clears the array so a second call does
     * nothing.
     */
    public final void release()
    {
        if (this.animations != null)
        {
            for (int index = this.animations.length; --index >= 0;)
            {
                this.animations[index].dispose();
            }

            Assets.releaseAll();
            this.animations = null;
        }
    }

    /**
     * Releases per-cell resources of the current set only.
     */
    public final void releaseCells()
    {
        if (this.currentSet != null)
        {
            for (int index = 0; index < this.currentSet.getCellCount(); ++index)
            {
                this.currentSet.getCell(index).release();
            }
        }
    }

    public static void setRotation(int rotation)
    {
        GameCanvas.getPainter().setRotation(rotation);
    }

    /**
     * False once finished or while on the last cell of the final play; passed to track sampling to
     * tell whether playback goes on past this cell.
     */
    private boolean hasMoreFrames()
    {
        return this.repeats != 0 && (this.repeats != 1 || this.frameIndex != this.currentSet.getCellCount() - 1);
    }
}

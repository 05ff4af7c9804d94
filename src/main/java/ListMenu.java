/*
 * Lays out, animates and draws a scrollable panel for a MIDP canvas, in one of two modes: a column
 * of selectable rows (plain, option and slider items) or pages of word-wrapped text with optional
 * icons. A caller fills the slots with init and the set*Item methods, then setBounds runs layout,
 * which measures every item, stacks them vertically, decides whether to reserve room for scroll
 * arrows and, in text mode, cuts the content into pages. Each frame, update advances the timers,
 * arrows and marquees and applies any queued page scroll, and paint draws the panel at the last
 * origin. handleKey and handlePointer move focus, change values or queue one result that the next
 * update returns. The arrow sprites, the default fonts and the font used by the word wrapper are
 * static and shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {
    /**
     * Vertical offset added to every row in row mode so that the rows sit in the middle of the
     * view when alignFlags is 0. paint recomputes it on each call and handlePointer reuses the
     * last value, so that taps line up with what was drawn.
     */
    private int contentInset = 0;

    /**
     * Prototypes that init copies into upArrow and downArrow. They must be assigned before the
     * first init, because init calls copy on them.
     */
    static Animator upArrowTemplate;
    static Animator downArrowTemplate;
    /**
     * Static, so every ListMenu draws the copies made by the most recent init.
     */
    private static Animator upArrow;
    private static Animator downArrow;

    /**
     * Vertical pixels that layout reserves above and below the content when it switches to the
     * paged layout with scroll arrows.
     */
    static int upArrowSpace;
    static int downArrowSpace;

    // 0 = none, 1 = page down, 2 = page up
    int pendingScroll;
    /**
     * Pixel offset subtracted from each item's y when painting. In row mode setFocus keeps it a
     * multiple of rowHeight. In text mode it is always one of the pageStarts entries.
     */
    private int scrollPos;
    /**
     * Text-mode page start offsets built at the end of layout. update picks one through pageIndex,
     * and paintItem clips each page at the next entry.
     */
    private int[] pageStarts;
    private int pageIndex;
    /**
     * Bottom edge of the last item in content coordinates. It is compared with viewHeight to
     * decide whether scrolling is possible.
     */
    private int contentHeight;
    /**
     * Text-mode view height rounded down to a whole number of lines of textFontHeight + 2 pixels.
     */
    private int pageStep;
    /**
     * Arrow centre positions relative to the paint origin. They are set only in the paged pass of
     * layout and are reused for both drawing and pointer hit tests.
     */
    private int arrowCenterX;
    private int arrowUpY;
    private int arrowDownY;

    // scratch state used by advanceMarquee
    private int marqueeOffset;
    private int marqueeDirection;
    private int marqueeTimer;

    /**
     * Fonts that init hands to setFonts. If one is left null, the instance keeps whichever font it
     * already had for that role.
     */
    static BitmapFont defaultTitleFont;
    static BitmapFont defaultTextFont;
    static BitmapFont defaultItemFont;

    /**
     * Each font is stored together with its height. setFonts updates the two as a pair, and the
     * heights feed straight into row, bar and line size arithmetic.
     */
    private BitmapFont titleFont;
    private int titleFontHeight;
    private BitmapFont textFont;
    private int textFontHeight;
    private BitmapFont itemFont;
    private int itemFontHeight;
    /**
     * Font read by the private wrapText. Every caller sets it first, and wrapText resets it to
     * null when it returns, so it cannot be relied on between calls.
     */
    private static BitmapFont measureFont;
    /**
     * Optional per-item font overrides. getItemFont falls back to itemFont for null entries, and
     * layout grows rowHeight to fit the tallest override.
     */
    BitmapFont[] itemFonts;

    int styleId;
    /**
     * Style flags chosen by applyStyle; paint and layout read them.
     */
    private boolean drawBackground;
    private boolean bordered;
    private boolean titleAtTop;
    private boolean gradientTitle;
    private int bgColorTop;
    private int bgColorBottom;
    private int titleColorTop;
    private int titleColorBottom;
    private int highlightColor;
    /**
     * When set, layout reserves arrow space even if everything fits, as long as at least three
     * rows or text lines would still fit in the paged view.
     */
    private boolean allowPaging;
    /**
     * Inner padding; applyStyle sets 1 pixel when bordered and 8 otherwise.
     */
    private int marginX;
    private int marginY;

    private int screenWidth;
    private int screenHeight;
    private int baseOffset;

    // 0 = selectable menu rows, 1 = wrapped text pages
    private int layoutMode;
    /**
     * Origin stored by setBounds and used by the paint overload that takes no coordinates.
     */
    private int savedX;
    private int savedY;
    private int width;
    private int height;
    /**
     * Fixed by init. Every per-item array is allocated with this length.
     */
    int itemCount;

    /**
     * One-slot event queue. While the flag is set handleKey ignores input, and update returns the
     * array once and then clears the flag. Slot 0 holds 1 for an activated item, with its action
     * id in slot 1, or 0 for a reported key, with the key code in slot 1.
     */
    private boolean hasPendingEvent;
    private final int[] pendingEvent = new int[2];
    /**
     * Origin of the last paint. handlePointer subtracts it to turn screen coordinates into
     * panel-local ones.
     */
    private int lastPaintX;
    private int lastPaintY;
    /**
     * Command key codes, where -1 means none. Index 0 activates the focused item or is reported as
     * the key; index 1 only produces a key report. refreshCommands passes both to
     * GameCanvas.selectCommand.
     */
    final int[] actionKeys = new int[2];

    boolean hasTitle;
    private int titleAlign;
    /**
     * Marquee state for a title wider than its box, saved here between update calls.
     */
    private int titleScrollOffset;
    private int titleScrollDirection;
    private int titleScrollTimer;
    private String titleText;
    /**
     * Single-element array that layout builds from titleText; paint and the marquee read the title
     * only through this array.
     */
    private String[] titleLines;
    private Image titleIcon;
    /**
     * When set, its span replaces the title icon's size in layout, and paintIcon draws it as well.
     */
    Animator titleWidget;
    /**
     * Horizontal offset of the title icon and text inside the bar, chosen from titleAlign.
     */
    private int titleX;
    private int titleBarHeight;
    /**
     * Width of the title text box including 16 pixels of padding; titleIconWidth likewise includes
     * 16 pixels.
     */
    private int titleTextWidth;
    private int titleIconWidth;

    /**
     * Content rectangle relative to the panel origin. It is recomputed by every layout call, and
     * in text mode it is snapped to whole lines.
     */
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int viewHeight;
    /**
     * Bit 1 centres items horizontally. Bits 2 and 8 centre or bottom-align content shorter than
     * the view. A value of 0 in row mode centres the rows through contentInset.
     */
    private int alignFlags;

    /**
     * A value of -1 marks an empty slot. Only types 0, 4 and 5 can take focus, with 4 drawn as a
     * slider and 5 as an option cycler, and the page breaker treats type 1 specially.
     */
    private int[] itemTypes;
    // four ints per item: x, y, width, height
    private int[] itemBounds;
    /**
     * Text mode: the number of wrapped lines that are indented to sit beside the item's icon.
     */
    private int[] itemIconLines;
    /**
     * Each item's text box width, clamped to the content width, plus 16 pixels of padding.
     */
    private int[] itemTextWidths;
    private int[] itemIconWidths;
    /**
     * Per-item images indexed by the frame paintIcon picks: 0 normal, 1 focused, 2 disabled state,
     * 3 value item at zero.
     */
    private Image[][] itemImages;
    Animator[] itemWidgets;
    /**
     * Raw label text. A non-measuring layout turns it into itemLines and then nulls it, so a later
     * layout reuses the stored lines.
     */
    public String[] itemLabels;
    private String[][] itemLines;
    /**
     * Index of the focused item, or -1 when no item can take focus.
     */
    int focusIndex;
    /**
     * A state of 1 blocks activation and value changes, and any non-zero state selects icon frame
     * 2.
     */
    int[] itemStates;
    private int[] itemActionIds;
    /**
     * Number of whole rows that fit in viewHeight; setFocus and the pointer hit area rely on it.
     */
    private int visibleRows;
    private int rowHeight;
    private int itemScrollOffset;
    private int itemScrollDirection;
    private int itemScrollTimer;
    private int[] itemOptionTextWidths;
    private int[] itemOptionIconWidths;
    /**
     * Selected option index for type 5 or slider value for type 4. Both arrays are allocated
     * lazily by the first value item.
     */
    int[] itemSelections;
    /**
     * Number of options for type 5, or maxValue + 1 for sliders, so that values run from 0 to
     * maxValue.
     */
    int[] itemOptionCounts;
    private String[][] itemOptions;
    private Image[][] itemOptionImages;
    Animator[] itemOptionWidgets;
    /**
     * Per-item list of durations that alternate shown and hidden, measured against frameCounter.
     */
    int[][] itemBlinkPattern;
    /**
     * Running sum of update deltas, masked to 28 bits so it stays non-negative for the modulo in
     * paintItem.
     */
    private int frameCounter;

    public final void init(int mode, int count, int align) {
        layoutMode = mode;
        focusIndex = -1;
        scrollPos = 0;
        pendingScroll = 0;
        alignFlags = align;
        titleAlign = align;
        itemTypes = new int[count];
        for (int i = 0; i < count; i++) {
            // Fresh slots are marked empty so that the first setItem on them skips removeItem.
            itemTypes[i] = -1;
        }
        itemLabels = new String[count];
        itemLines = new String[count][];
        itemActionIds = new int[count];
        itemStates = new int[count];
        itemImages = new Image[count][];
        itemWidgets = new Animator[count];
        // Replaces the shared static arrows with new copies. Each init therefore resets the arrow
        // animation state for every list.
        upArrow = upArrowTemplate.copy();
        downArrow = downArrowTemplate.copy();
        itemCount = count;
        titleScrollDirection = 1;
        hasTitle = false;
        itemScrollDirection = 1;
        actionKeys[0] = -1;
        actionKeys[1] = -1;
        // Null arguments are skipped, so a default font that has not been assigned leaves the
        // previous font in place.
        setFonts(defaultTitleFont, defaultTextFont, defaultItemFont);
        // Passing -1 keeps the current flags and only recomputes the margins from bordered.
        applyStyle(-1);
        // Cached screen size, used for a top title bar and for the lower bound of the view.
        screenWidth = GameCanvas.getScreenWidth();
        screenHeight = GameCanvas.getScreenHeight();
        baseOffset = 0;
    }

    public final void applyStyle(int style) {
        if (style != -1) {
            style = 1;
        }
        switch (style) {
            case 1:
                drawBackground = true;
                bgColorTop = 16777215;
                bgColorBottom = 16777215;
                titleAtTop = false;
                gradientTitle = false;
                highlightColor = 9486550;
                bordered = false;
                allowPaging = true;
                break;
            case 2:
                drawBackground = false;
                titleAtTop = true;
                highlightColor = 16776960;
                bordered = false;
                allowPaging = true;
                break;
            case 3:
                drawBackground = true;
                bgColorTop = 13434828;
                bgColorBottom = 10092441;
                titleAtTop = false;
                gradientTitle = true;
                titleColorTop = 13421823;
                titleColorBottom = 10066431;
                highlightColor = 16776960;
                bordered = false;
                allowPaging = true;
                break;
            case 4:
                drawBackground = true;
                bgColorTop = 13434828;
                bgColorBottom = 10092441;
                titleAtTop = true;
                gradientTitle = true;
                titleColorTop = 13421823;
                titleColorBottom = 10066431;
                highlightColor = 16776960;
                bordered = true;
                allowPaging = false;
                break;
            case 5:
                drawBackground = true;
                bgColorTop = 13434828;
                bgColorBottom = 10092441;
                titleAtTop = false;
                gradientTitle = true;
                highlightColor = 16776960;
                bordered = true;
                allowPaging = false;
                break;
            default:
                break;
        }
        // A bordered panel keeps just 1 pixel of padding, because layout has already taken 4
        // pixels per side for the border.
        if (bordered) {
            marginX = 1;
            marginY = 1;
        } else {
            marginX = 8;
            marginY = 8;
        }
        this.styleId = style;
    }

    public final void setTitle(String text, Image icon, int align) {
        // The text is not split here; layout wraps it into titleLines on its next run.
        hasTitle = text != null || icon != null;
        this.titleText = text;
        this.titleIcon = icon;
        titleAlign = align;
    }

    public final void setItem(int index, int type, String label, Image[] images, int actionId) {
        // Reusing a slot releases its widgets and may move focus before the new content is stored.
        if (itemTypes[index] != -1) {
            removeItem(index);
        }
        itemTypes[index] = type;
        itemActionIds[index] = actionId;
        itemImages[index] = images;
        itemLabels[index] = label;
    }

    public final void setItem(int index, int type, String label, Animator widget, int actionId) {
        // Stores the widget only after the image overload has run, because that overload's
        // removeItem call clears itemWidgets for the slot.
        setItem(index, type, label, (Image[]) null, actionId);
        itemWidgets[index] = widget;
    }

    /**
     * Makes a type 5 item whose value cycles through options. The count is the longer of the two
     * option arrays: three strings and two images give three.
     */
    public final void setOptionItem(int index, String label, Image[] images, String[] options, Image[] optionImages,
            int actionId) {
        setItem(index, 5, label, images, actionId);
        // The shared arrays are allocated on first use with itemCount entries, and later calls
        // reuse them.
        if (itemSelections == null) {
            itemSelections = new int[itemCount];
            itemOptionCounts = new int[itemCount];
        }
        // A new option item always starts at its first option.
        itemSelections[index] = 0;
        itemOptionCounts[index] = options != null ? options.length : 0;
        if (itemOptions == null) {
            itemOptions = new String[itemCount][];
        }
        itemOptions[index] = options;
        itemOptionCounts[index] = Math.max(itemOptionCounts[index], optionImages != null ? optionImages.length : 0);
        if (itemOptionImages == null) {
            itemOptionImages = new Image[itemCount][];
        }
        itemOptionImages[index] = optionImages;
        // Only the array is created here, with every slot null; option widgets are assigned
        // through the field directly.
        if (itemOptionWidgets == null) {
            itemOptionWidgets = new Animator[itemCount];
        }
    }

    /**
     * Makes a type 4 slider. For example, a maxValue of 4 stores a count of 5, allows values 0 to
     * 4 and draws four bars.
     */
    public final void setSliderItem(int index, String label, Image[] images, int value, int maxValue, int actionId) {
        setItem(index, 4, label, images, actionId);
        if (itemSelections == null) {
            itemSelections = new int[itemCount];
            itemOptionCounts = new int[itemCount];
        }
        itemSelections[index] = value;
        itemOptionCounts[index] = maxValue + 1;
    }

    private void removeItem(int index) {
        // When the removed item has focus, focus moves to the next focusable item. If that search
        // wraps around to a lower index, the previous one is taken instead. For example, with five
        // focusable items and focus on 4, the next search wraps to 0, so focus goes to 3.
        if (itemTypes[index] != -1 && focusIndex == index) {
            focusIndex = nextFocusable(index);
            if (focusIndex < index) {
                focusIndex = previousFocusable(index);
            }
        }
        // The null checks are needed because the option arrays exist only once a value item has
        // been added.
        if (itemImages != null) {
            itemImages[index] = null;
        }
        if (itemOptionImages != null) {
            itemOptionImages[index] = null;
        }
        if (itemWidgets != null && itemWidgets[index] != null) {
            itemWidgets[index].release();
            itemWidgets[index] = null;
        }
        if (itemOptionWidgets != null && itemOptionWidgets[index] != null) {
            itemOptionWidgets[index].release();
            itemOptionWidgets[index] = null;
        }
        itemLabels[index] = null;
        itemLines[index] = null;
        itemTypes[index] = -1;
        if (itemOptions != null) {
            itemOptions[index] = null;
        }
    }

    public final void setFonts(BitmapFont titleFont, BitmapFont textFont, BitmapFont itemFont) {
        if (titleFont != null) {
            this.titleFont = titleFont;
            titleFontHeight = titleFont.getHeight();
        }
        if (textFont != null) {
            this.textFont = textFont;
            textFontHeight = textFont.getHeight();
        }
        if (itemFont != null) {
            this.itemFont = itemFont;
            itemFontHeight = itemFont.getHeight();
        }
    }

    /**
     * Measures in a dry layout with unlimited height, so labels and titleText survive for the real
     * layout.
     */
    public final int measureWidth(int maxWidth) {
        layout(maxWidth, Integer.MAX_VALUE, true);
        int titleWidth = 0;
        // A title drawn across the top of the screen does not widen the panel, so only an inline
        // title counts here.
        if (!titleAtTop) {
            titleWidth = Math.max(0, titleTextWidth + titleIconWidth);
        }
        int itemsWidth = 0;
        for (int k = 0; k < itemCount; k++) {
            itemsWidth = Math.max(itemsWidth, itemBounds[(k << 2) + 2]);
        }
        // Removes the unused part of the content column. For example, a width of 200, a
        // contentWidth of 184 and a widest item of 100 give 200 - 84 = 116.
        int max = Math.max(titleWidth, width - (contentWidth - itemsWidth));
        // Adds back the 8 pixels of border that layout subtracted.
        if (bordered) {
            max += 8;
        }
        return max;
    }

    /**
     * Returns the panel height trimmed to what the content needs, after a dry layout.
     */
    public final int measureHeight(int w, int h) {
        layout(w, h, true);
        int visible = Math.min(viewHeight, contentHeight);
        if (layoutMode == 1) {
            boolean hasLines = false;
            int k = this.itemCount;
            while (--k >= 0) {
                hasLines = hasLines || itemLines[k] != null;
            }
            if (hasLines) {
                // Text mode rounds up to whole lines. For example, 100 visible pixels with
                // 14-pixel lines round to 98, which is less than 100, so the result is 112.
                int lineHeight = textFontHeight + 2;
                int rounded;
                if ((rounded = visible / lineHeight * lineHeight) < visible) {
                    rounded += lineHeight;
                }
                visible = rounded;
            }
        } else if (layoutMode == 0) {
            // Row mode rounds down to whole rows: 100 pixels with 30-pixel rows gives 90.
            visible = visible / rowHeight * rowHeight;
        }
        // Subtracts the unused view height from the full height, keeping the header and margins.
        int result = height - (viewHeight - visible);
        if (bordered) {
            result += 8;
        }
        return result;
    }

    /**
     * Computes every item's bounds, the view rectangle, scrolling and pages. With measureOnly true
     * it stops before focus and paging and leaves labels and titleText in place, so it can be
     * repeated.
     */
    final void layout(int w, int h, boolean measureOnly) {
        // Reserves 4 pixels of border on each side.
        if (bordered) {
            w -= 8;
            h -= 8;
        }
        width = w;
        height = h;
        contentX = marginX;
        contentWidth = w - (marginX << 1);
        // Once GameController.fontsLoaded is set, row mode uses a centred column two-thirds of the
        // screen wide: a 176-pixel screen gives 160 * 176 / 240 = 117.
        if (layoutMode == 0 && GameController.fontsLoaded) {
            contentWidth = 160 * GameCanvas.getScreenWidth() / 240;
            contentX = w - contentWidth >> 1;
        }
        if (hasTitle) {
            int iconWidth = 0;
            int iconHeight = 0;
            if (titleIcon != null) {
                // Icons get 16 pixels of padding in width. A title widget, when present, replaces
                // the icon's size.
                iconWidth = titleIcon.getWidth() + 16;
                iconHeight = titleIcon.getHeight();
            }
            if (titleWidget != null) {
                iconWidth = titleWidget.getSpanX() + 16;
                iconHeight = titleWidget.getSpanY();
            }
            titleIconWidth = iconWidth;
            // The bar is 12 pixels taller than the larger of the font and the icon.
            titleBarHeight = Math.max(titleFontHeight, iconHeight) + 12;
            int usedWidth = iconWidth;
            int barWidth = titleAtTop ? screenWidth : width;
            if (titleText != null) {
                titleLines = new String[]{titleText};
            }
            int textWidth = 0;
            boolean hasText = false;
            if (titleLines != null) {
                for (int k = 0; k < titleLines.length; k++) {
                    textWidth = Math.max(textWidth, titleFont.stringWidth(titleLines[k]));
                }
                hasText = true;
                if (!measureOnly) {
                    // After a real layout the text lives only in titleLines, so later layouts skip
                    // rebuilding it.
                    titleText = null;
                }
            }
            if (hasText) {
                // Text width is clamped to the room left in the bar, plus 16 pixels of padding.
                // For example, a bar of 176, no icon and a text 200 wide give min(200, 160) + 16 =
                // 176.
                titleTextWidth = Math.min(textWidth, barWidth - usedWidth - 16) + 16;
                usedWidth += titleTextWidth;
            } else {
                titleTextWidth = 0;
            }
            titleX = 0;
            // Bit 1 centres the icon and text block and bit 4 right-aligns it; with neither set it
            // stays at the left.
            if ((titleAlign & 1) != 0) {
                titleX = barWidth - usedWidth >> 1;
            } else if ((titleAlign & 4) != 0) {
                titleX = barWidth - usedWidth;
            }
        } else {
            titleBarHeight = 0;
        }
        int headerHeight;
        if (hasTitle) {
            headerHeight = titleBarHeight;
            // A bar across the top of the screen also needs the top margin below it.
            if (titleAtTop) {
                headerHeight += marginY;
            }
        } else {
            headerHeight = marginY;
        }
        contentY = headerHeight;
        int bottomLimit = screenHeight;
        // Unpaged view: from contentY down to the bottom margin, capped by the screen height.
        int maxViewHeight = Math.min(height - contentY - marginY, bottomLimit - contentY);
        // Paged view: the same space minus the room for both arrows.
        int pagedViewHeight = Math.min(height - marginY - downArrowSpace, bottomLimit) - contentY - upArrowSpace;
        int maxIconWidth = 0;
        int maxRowHeight = 0;
        boolean hasValueItems = false;
        // Row mode sizes one shared icon column and one row height across all items, so every row
        // lines up.
        if (layoutMode == 0) {
            for (int k = 0; k < itemCount; k++) {
                Image[] images;
                if ((images = itemImages[k]) != null) {
                    for (int n = 0; n < images.length; n++) {
                        if (images[n] != null) {
                            maxIconWidth = Math.max(maxIconWidth, images[n].getWidth() + 16);
                            maxRowHeight = Math.max(maxRowHeight, images[n].getHeight() + 12);
                        }
                    }
                }
                Animator widget;
                if ((widget = itemWidgets[k]) != null) {
                    // Each animation set is selected in turn just to read its span, so the largest
                    // frame decides the size.
                    for (int n = 0; n < widget.getSetCount(); n++) {
                        widget.setFrame(n, -2, true);
                        maxIconWidth = Math.max(maxIconWidth, widget.getSpanX() + 16);
                        maxRowHeight = Math.max(maxRowHeight, widget.getSpanY() + 12);
                    }
                }
                hasValueItems = hasValueItems || itemTypes[k] == 4 || itemTypes[k] == 5;
                if (itemTypes[k] == 5) {
                    Image[] optionImages;
                    if ((optionImages = itemOptionImages[k]) != null) {
                        for (int n = 0; n < optionImages.length; n++) {
                            if (optionImages[n] != null) {
                                maxRowHeight = Math.max(maxRowHeight, optionImages[n].getHeight() + 12);
                            }
                        }
                    }
                    Animator optionWidget;
                    if ((optionWidget = itemOptionWidgets[k]) != null) {
                        for (int n = 0; n < optionWidget.getSetCount(); n++) {
                            optionWidget.setFrame(n, -2, true);
                            maxRowHeight = Math.max(maxRowHeight, optionWidget.getSpanY() + 12);
                        }
                    }
                }
            }
        }
        // Bounds arrays are reallocated on every layout, so x offsets start at 0 until the
        // centring pass below.
        itemBounds = new int[itemCount << 2];
        itemIconWidths = new int[itemCount];
        itemTextWidths = new int[itemCount];
        if (layoutMode == 1) {
            itemIconLines = new int[itemCount];
        }
        if (hasValueItems) {
            itemOptionIconWidths = new int[itemCount];
            itemOptionTextWidths = new int[itemCount];
        }
        if (layoutMode == 0) {
            // Rows are 12 pixels taller than the item font, or taller still to fit the largest
            // icon or per-item font.
            rowHeight = Math.max(maxRowHeight, itemFontHeight + 12);
            if (itemFonts != null) {
                for (int k = 0; k < itemCount; k++) {
                    if (itemFonts[k] != null) {
                        rowHeight = Math.max(rowHeight, itemFonts[k].getHeight() + 12);
                    }
                }
            }
        }
        for (int k = 0; k < itemCount; k++) {
            BitmapFont font;
            int fontHeight = (font = getItemFont(k)).getHeight();
            int iconWidth = 0;
            int itemHeight = 0;
            // Row mode uses the shared icon metrics. Text mode uses the item's own first image or
            // widget.
            if (layoutMode == 0) {
                iconWidth = maxIconWidth;
                itemHeight = maxRowHeight;
            } else {
                if (itemImages[k] != null) {
                    iconWidth = itemImages[k][0].getWidth() + 16;
                    itemHeight = itemImages[k][0].getHeight();
                }
                if (itemWidgets[k] != null) {
                    iconWidth = itemWidgets[k].getSpanX() + 16;
                    itemHeight = itemWidgets[k].getSpanY();
                }
            }
            if (layoutMode != 0) {
                itemIconWidths[k] = iconWidth;
            }
            int itemWidth = 0;
            // Option items reserve a right-hand block as wide as the widest option icon and the
            // widest option string, each with 16 pixels of padding.
            if (itemTypes[k] == 5) {
                int optionIconWidth = 0;
                Image[] optionImages;
                if ((optionImages = itemOptionImages[k]) != null) {
                    for (int n = 0; n < optionImages.length; n++) {
                        if (optionImages[n] != null) {
                            optionIconWidth = Math.max(optionIconWidth, optionImages[n].getWidth() + 16);
                        }
                    }
                }
                Animator optionWidget;
                if ((optionWidget = itemOptionWidgets[k]) != null) {
                    for (int n = 0; n < optionWidget.getSetCount(); n++) {
                        optionWidget.setFrame(n, -2, true);
                        optionIconWidth = Math.max(optionIconWidth, optionWidget.getSpanX() + 16);
                    }
                }
                itemOptionIconWidths[k] = optionIconWidth;
                int optionTextWidth = 0;
                if (itemOptions[k] != null) {
                    for (int n = 0; n < itemOptions[k].length; n++) {
                        String option;
                        if ((option = itemOptions[k][n]) != null) {
                            optionTextWidth = Math.max(optionTextWidth, font.stringWidth(option));
                        }
                    }
                    optionTextWidth += 16;
                }
                itemOptionTextWidths[k] = optionTextWidth;
                itemWidth = optionIconWidth + optionTextWidth;
            } else if (itemTypes[k] == 4) {
                // Four 12-pixel bars at a 13-pixel pitch span 51 pixels, so a count of 5 gives 12
                // + 3 * 13 + 16 = 67 including 8 pixels of padding per side.
                int sliderWidth = 12 + (itemOptionCounts[k] - 2) * 13 + 16;
                itemOptionIconWidths[k] = sliderWidth;
                itemOptionTextWidths[k] = 0;
                itemWidth = sliderWidth;
            }
            int wrapIndent = 0;
            int indentedLines = 0;
            if (layoutMode == 1) {
                if (itemImages[k] != null) {
                    wrapIndent = itemImages[k][0].getWidth() + 16;
                    int imageHeight = itemImages[k][0].getHeight();
                    // Number of text lines the icon covers, rounded up: a 30-pixel image with
                    // 14-pixel lines gives 29 / 14 + 1 = 3.
                    indentedLines = (imageHeight - 1) / (textFontHeight + 2) + 1;
                }
                if (itemWidgets[k] != null) {
                    wrapIndent = itemWidgets[k].getSpanX() + 16;
                    int widgetHeight = itemWidgets[k].getSpanY();
                    indentedLines = (widgetHeight - 1) / (textFontHeight + 2) + 1;
                }
                itemIconLines[k] = indentedLines;
            }
            String[] lines = itemLines[k];
            String label;
            if ((label = itemLabels[k]) != null) {
                // Row labels stay on one line. Text labels are wrapped to the content width less
                // the padding and any value block.
                if (layoutMode == 0) {
                    lines = new String[]{label};
                } else {
                    int wrapWidth = contentWidth - 16 - itemWidth;
                    // This branch runs only in text mode, so the wrapper measures with textFont.
                    measureFont = layoutMode == 0 ? font : textFont;
                    lines = wrapText(label, wrapWidth, wrapIndent, indentedLines);
                }
            }
            if (lines != null) {
                int textWidth = 0;
                for (int n = 0; n < lines.length; n++) {
                    String line = lines[n];
                    int lineWidth;
                    if (layoutMode == 0) {
                        lineWidth = font.stringWidth(line);
                    } else {
                        lineWidth = textFont.stringWidth(line);
                    }
                    // The first indentedLines lines sit beside the icon, so their width includes
                    // the indent.
                    if (n < indentedLines) {
                        lineWidth += wrapIndent;
                    }
                    textWidth = Math.max(textWidth, lineWidth);
                }
                int clampedWidth = Math.min(textWidth, contentWidth - itemWidth - 16);
                itemTextWidths[k] = clampedWidth + 16;
                itemWidth += itemTextWidths[k];
                int textHeight;
                if (layoutMode == 0) {
                    textHeight = fontHeight + 12;
                } else {
                    // Each text line takes its font height plus 2 pixels of leading.
                    textHeight = textFontHeight * lines.length + 2 * lines.length;
                }
                itemHeight = Math.max(itemHeight, textHeight);
                if (layoutMode == 0) {
                    itemHeight += 8;
                }
                // Labels are dropped only after a real layout, which leaves dry measurement calls
                // repeatable.
                if (!measureOnly) {
                    itemLabels[k] = null;
                }
                itemLines[k] = lines;
            } else if (itemImages[k] == null && itemWidgets[k] == null) {
                itemHeight = 0;
            }
            if (layoutMode == 1 && lines == null) {
                itemWidth += iconWidth;
            }
            // In a real layout value items span the whole column, which pushes their value block
            // to the right edge.
            if (!measureOnly && (itemTypes[k] == 5 || itemTypes[k] == 4)) {
                itemWidth = contentWidth;
            }
            // Every visible row gets the same height, so row positions are multiples of rowHeight.
            if (layoutMode == 0 && itemHeight > 0) {
                itemHeight = rowHeight;
            }
            itemBounds[(k << 2) + 2] = itemWidth;
            itemBounds[(k << 2) + 3] = itemHeight;
        }
        for (int k = 0; k < itemCount; k++) {
            // Items are centred in row mode or when bit 1 is set; otherwise they stay at x = 0.
            if (layoutMode == 0 || (alignFlags & 1) != 0) {
                itemBounds[k << 2] = contentWidth - itemBounds[(k << 2) + 2] >> 1;
            }
        }
        // second pass reserves room for the scroll arrows
        boolean paged = false;
        // The first pass uses the full view. If the content overflows, or allowPaging finds room
        // for at least three rows or lines, a second pass runs with arrow space reserved. That
        // second pass clears the flag, so the loop runs at most twice.
        do {
            if (paged) {
                contentY = headerHeight + upArrowSpace;
                viewHeight = pagedViewHeight;
                arrowCenterX = width >> 1;
                arrowUpY = contentY - upArrowSpace + (upArrowSpace >> 1);
                arrowDownY = contentY + viewHeight + (downArrowSpace >> 1);
            } else {
                viewHeight = maxViewHeight;
            }
            if (layoutMode == 1) {
                // Text mode keeps 6 pixels of padding above and below. A real layout then snaps
                // the view to whole lines and centres the remainder: 100 pixels with 14-pixel
                // lines leaves 2 over, so contentY moves down by 1 and the height becomes 98.
                contentY += 6;
                viewHeight -= 12;
                if (!measureOnly) {
                    boolean hasLines = false;
                    int k = this.itemCount;
                    while (--k >= 0) {
                        hasLines = hasLines || itemLines[k] != null;
                    }
                    if (hasLines) {
                        int lineHeight = textFontHeight + 2;
                        contentY += viewHeight % lineHeight >> 1;
                        viewHeight = viewHeight / lineHeight * lineHeight;
                    }
                }
                pageStep = viewHeight / (textFontHeight + 2) * (textFontHeight + 2);
            }
            int offset = 0;
            for (int k = 0; k < itemCount; k++) {
                // Stacks the items top to bottom. Text mode rounds each running total up to a
                // whole line, so 20 pixels with 14-pixel lines becomes 28.
                itemBounds[(k << 2) + 1] = offset;
                offset += itemBounds[(k << 2) + 3];
                if (layoutMode == 1 && offset != 0) {
                    offset = ((offset - 1) / (textFontHeight + 2) + 1) * (textFontHeight + 2);
                }
            }
            if (itemCount > 0) {
                contentHeight = itemBounds[(itemCount - 1 << 2) + 1] + itemBounds[(itemCount - 1 << 2) + 3];
            }
            if (paged) {
                paged = false;
            } else if (contentHeight > viewHeight) {
                paged = true;
            } else if (allowPaging) {
                if (layoutMode == 0 && pagedViewHeight / rowHeight >= 3) {
                    paged = true;
                } else if (layoutMode == 1 && pagedViewHeight / (textFontHeight + 2) >= 3) {
                    paged = true;
                }
            }
        } while (paged);
        // A dry layout stops here, before focus, scrolling and pages change.
        if (measureOnly) {
            return;
        }
        if (layoutMode == 0) {
            // When the view scrolls, the spare pixels below the last whole row are split above and
            // below. With a height of 100 and 30-pixel rows, 3 rows fit and contentY moves down by
            // 5.
            visibleRows = viewHeight / rowHeight;
            if (viewHeight < contentHeight) {
                contentY += viewHeight - visibleRows * rowHeight >> 1;
            }
        } else if (layoutMode == 1 && viewHeight < contentHeight) {
            contentY += viewHeight - pageStep >> 1;
        }
        // Walking back and then forward settles focus on the first focusable item at or after the
        // current index, wrapping around. With items 1 and 3 focusable, a start of 0 gives 1 and a
        // start of 3 stays 3.
        if (focusIndex == -1) {
            focusIndex = 0;
        }
        focusIndex = previousFocusable(focusIndex);
        if (focusIndex != -1) {
            focusIndex = nextFocusable(focusIndex);
        }
        scrollPos = 0;
        this.pageIndex = 0;
        if (focusIndex != -1) {
            setFocus(focusIndex);
        }
        if (layoutMode == 1) {
            // page breaks avoid splitting the lines beside an icon
            Vector pages = new Vector();
            int pageStart = 0;
            int item = 0;
            // Each pass records a page start, skips the items that end before the page end, and
            // then checks the item that crosses it.
            while (pageStart < contentHeight) {
                pages.addElement(new Integer(pageStart));
                int pageEnd = pageStart + pageStep;
                for (; item < this.itemCount && itemBounds[(item << 2) + 1] + itemBounds[(item << 2) + 3] < pageEnd; item++) {}
                if (item == this.itemCount) {
                    break;
                }
                int itemTop = itemBounds[(item << 2) + 1];
                // A type 1 item whose icon lines would be cut moves the break to the item's top.
                // For example, a page end of 98, an item top of 84 and 14-pixel lines leave 1
                // line, which is fewer than 3 icon lines, so the page ends at 84.
                if (itemTypes[item] == 1 && (pageEnd - itemTop) / (this.textFontHeight + 2) < itemIconLines[item]) {
                    pageEnd = itemTop;
                }
                // If moving the break would give an empty page, a full page step is taken instead,
                // so the loop always advances.
                if (pageEnd <= pageStart) {
                    pageStart += pageStep;
                    continue;
                }
                pageStart = pageEnd;
            }
            pageStarts = new int[pages.size()];
            for (int n = 0; n < pageStarts.length; n++) {
                pageStarts[n] = ((Integer) pages.elementAt(n)).intValue();
            }
        }
        // Marks the paint origin as unknown until the next paint or setBounds records one.
        lastPaintX = Integer.MAX_VALUE;
        lastPaintY = Integer.MAX_VALUE;
    }

    public final void setBounds(int x, int y, int w, int h) {
        // The origins are zeroed while layout runs and then set to the requested position, so
        // paint and pointer hit tests use x and y.
        savedX = 0;
        savedY = 0;
        lastPaintX = 0;
        lastPaintY = 0;
        layout(w, h, false);
        savedX = x;
        savedY = y;
        lastPaintX = x;
        lastPaintY = y;
    }

    public final void activate() {
        refreshCommands();
        pendingScroll = 0;
        // The title marquee waits 2000 delta units before it moves; advanceMarquee counts this
        // down.
        titleScrollTimer = 2000;
        titleScrollOffset = 0;
        frameCounter = 0;
        // Both arrows restart their idle animation 0.
        upArrow.setFrame(0, -1, true);
        downArrow.setFrame(0, -1, true);
    }

    public final int[] update(int delta) {
        frameCounter += delta;
        frameCounter &= 0xfffffff;
        // Queued page moves apply only when the content overflows. A value of 2 goes back a page,
        // stopping at the first, and 1 goes forward, stopping at the last.
        if (pendingScroll != 0 && contentHeight > viewHeight) {
            if (pendingScroll == 2) {
                this.pageIndex = Math.max(0, this.pageIndex - 1);
            } else if (pendingScroll == 1) {
                this.pageIndex = Math.min(pageStarts.length - 1, this.pageIndex + 1);
            }
            scrollPos = pageStarts[this.pageIndex];
            pendingScroll = 0;
        }
        if (hasTitle) {
            if (titleWidget != null) {
                titleWidget.advance(delta);
            }
            String[] lines = null;
            if (titleLines != null) {
                lines = titleLines;
            }
            // advanceMarquee works on the shared scratch fields, so the title state is copied in
            // and then copied back out.
            if (lines != null) {
                marqueeTimer = titleScrollTimer;
                marqueeOffset = titleScrollOffset;
                marqueeDirection = titleScrollDirection;
                advanceMarquee(delta, titleFont.stringWidth(lines[0]), titleTextWidth - 16);
                titleScrollOffset = marqueeOffset;
                titleScrollDirection = marqueeDirection;
                titleScrollTimer = marqueeTimer;
            }
        }
        for (int k = 0; k < itemCount; k++) {
            if (itemWidgets[k] != null) {
                itemWidgets[k].advance(delta);
            }
            if (itemOptionWidgets != null && itemOptionWidgets[k] != null) {
                itemOptionWidgets[k].advance(delta);
            }
            // Only the focused item's label scrolls; other items keep their offsets.
            if (k == focusIndex && itemLines[k] != null) {
                marqueeTimer = itemScrollTimer;
                String[] lines;
                if ((lines = itemLines[k]) != null) {
                    marqueeOffset = itemScrollOffset;
                    marqueeDirection = itemScrollDirection;
                    advanceMarquee(delta, getItemFont(k).stringWidth(lines[0]), itemTextWidths[k] - 16);
                    itemScrollOffset = marqueeOffset;
                    itemScrollDirection = marqueeDirection;
                }
                itemScrollTimer = marqueeTimer;
            }
        }
        upArrow.advance(delta);
        downArrow.advance(delta);
        // Text mode shows animation 2 on an arrow while a scroll toward it is queued, and
        // animation 0 otherwise. setFrame is called only when the index changes, so a running
        // animation is not restarted.
        if (layoutMode == 1) {
            int upAnimation;
            if ((upAnimation = pendingScroll == 2 ? 2 : 0) != upArrow.indexOfCurrent()) {
                upArrow.setFrame(upAnimation, -1, true);
            }
            int downAnimation;
            if ((downAnimation = pendingScroll == 1 ? 2 : 0) != downArrow.indexOfCurrent()) {
                downArrow.setFrame(downAnimation, -1, true);
            }
        } else {
            // In row mode a key press plays a one-off animation 1, and the arrow falls back to
            // animation 0 once it reports finished.
            if (upArrow.isFinished()) {
                upArrow.setFrame(0, -1, true);
            }
            if (downArrow.isFinished()) {
                downArrow.setFrame(0, -1, true);
            }
        }
        if (hasPendingEvent) {
            hasPendingEvent = false;
            // Returns the shared array itself, so the caller must read it before a later key event
            // overwrites it.
            return pendingEvent;
        }
        return null;
    }

    private boolean canScrollUp() {
        // The up arrow shows when the view is below the top, or while its press animation 1 is
        // still playing after the top has been reached.
        if (contentHeight > viewHeight) {
            if (!(scrollPos > 0) && upArrow.indexOfCurrent() != 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean canScrollDown() {
        // Mirror of canScrollUp for the bottom edge and the down arrow.
        if (contentHeight > viewHeight) {
            if (!(scrollPos + viewHeight < contentHeight) && downArrow.indexOfCurrent() != 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the title, background, items and arrows with (x, y) as the panel origin, and restores
     * the caller's clip at the end.
     */
    public final void paint(Graphics graphics, int x, int y) {
        // Skips the 4-pixel border that layout reserved.
        if (bordered) {
            x += 4;
            y += 4;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int barX = 0;
        int barY = 0;
        int barWidth = 0;
        int barHeight = 0;
        int bodyX = x;
        int bodyY = y;
        int bodyWidth = width;
        int bodyHeight = height;
        if (hasTitle) {
            // A top title spans the whole screen from the screen origin; otherwise the bar sits at
            // the panel origin, as wide as the panel.
            if (titleAtTop) {
                barX = 0;
                barY = 0;
                barWidth = screenWidth;
            } else {
                barX = x;
                barY = y;
                barWidth = width;
            }
            barHeight = titleBarHeight;
        }
        // A gradient title is part of the panel, so the background starts below it.
        if (hasTitle && gradientTitle) {
            graphics.setClip(barX, barY, barWidth, barHeight);
            fillGradient(graphics, barX, barY, barWidth, barHeight, titleColorTop, titleColorBottom, 2);
            bodyY += barHeight;
            bodyHeight -= barHeight;
        }
        if (drawBackground) {
            graphics.setClip(bodyX, bodyY, bodyWidth, bodyHeight);
            // Once GameController.fontsLoaded is set, only text layout draws a framed panel
            // background, while rows draw their own frames below; otherwise the body gets a
            // gradient fill.
            if (GameController.fontsLoaded) {
                if (isTextLayout()) {
                    Geometry.drawPanel(graphics, GameController.panelFrame, bodyX, bodyY, bodyWidth, bodyHeight);
                }
            } else {
                fillGradient(graphics, bodyX, bodyY, bodyWidth, bodyHeight, bgColorTop, bgColorBottom, 1);
            }
        }
        int listY = y;
        if (hasTitle) {
            int titleLeft = barX + titleX;
            graphics.setClip(titleLeft, barY, barWidth, titleBarHeight);
            paintIcon(graphics, -2, titleLeft, barY, titleIconWidth, barHeight);
            paintText(graphics, -2, titleLeft + titleIconWidth, barY, titleTextWidth, barHeight);
            listY += titleBarHeight;
        }
        // Later item drawing is clipped to the area below the title bar.
        graphics.setClip(x, listY, width, height - titleBarHeight);
        // Content shorter than the view moves down by half the gap when bit 2 is set, or by the
        // whole gap when bit 8 is set.
        if (contentHeight < viewHeight) {
            if ((alignFlags & 2) != 0) {
                y += viewHeight - contentHeight >> 1;
            } else if ((alignFlags & 8) != 0) {
                y += viewHeight - contentHeight;
            }
        }
        if (layoutMode == 0) {
            int focusCenterX = 0;
            int focusCenterY = 0;
            int focusHeight = 0;
            contentInset = 0;
            // With no alignment flags the rows are centred: the spare height is halved and never
            // goes below 0.
            if (alignFlags == 0) {
                for (int k = 0; k < itemCount; k++) {
                    contentInset += itemBounds[(k << 2) + 3];
                }
                contentInset = (viewHeight - contentInset) / 2;
                if (contentInset < 0) {
                    contentInset = 0;
                }
            }
            for (int k = 0; k < itemCount; k++) {
                int itemX = x + contentX + itemBounds[k << 2];
                int itemTop = itemBounds[(k << 2) + 1] - scrollPos;
                int itemWidth = itemBounds[(k << 2) + 2];
                int itemHeight = itemBounds[(k << 2) + 3];
                // Only rows lying wholly inside the view are drawn, so a row is never cut in half.
                if (itemTop >= 0 && itemTop + itemHeight <= viewHeight) {
                    int itemY = itemTop + (y + contentY);
                    if (itemLines[k] != null) {
                        String line = itemLines[k][0];
                        boolean focused = k == focusIndex;
                        int frameY = itemY + contentInset + 2;
                        int frameHeight = itemHeight - 4;
                        if (line != null) {
                            if (GameController.panelFrame != null) {
                                Geometry.drawPanel(graphics, focused ? GameController.focusedPanelFrame : GameController.panelFrame,
                                        contentX, frameY, contentWidth, frameHeight);
                            } else if (Globals.plainItemFrames) {
                                Geometry.drawPanel(graphics, null, contentX, frameY, contentWidth, frameHeight);
                            }
                        }
                        graphics.setClip(x + contentX, y + contentY + contentInset, contentWidth, viewHeight);
                        if (GameController.currentScreenId != 0 && GameController.currentScreenId != 1 && GameController.currentScreenId != 3
                                && GameController.currentScreenId != 9 && GameController.currentScreenId != 19) {
                            paintItem(graphics, k, itemX, itemY + contentInset, itemWidth, itemHeight, x);
                        } else {
                            paintItem(graphics, k, itemX, itemY + contentInset, itemWidth, itemHeight, x);
                        }
                        // Saves the centre and height of the focused row's frame for the corner
                        // sprites drawn after the loop.
                        if (k == focusIndex) {
                            focusHeight = itemHeight - 4;
                            focusCenterX = contentX + (contentWidth >> 1);
                            focusCenterY = itemY + (focusHeight >> 1) + contentInset + 2;
                        }
                    }
                }
            }
            // Corner sprites are drawn with the full-screen clip at the four corners of the
            // focused frame, half the content width and half the frame height from its centre.
            if (GameController.focusCorners != null) {
                graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                GameController.focusCorners[0].draw(graphics, focusCenterX - (contentWidth >> 1), focusCenterY - (focusHeight >> 1));
                GameController.focusCorners[1].draw(graphics, focusCenterX + (contentWidth >> 1), focusCenterY - (focusHeight >> 1));
                GameController.focusCorners[2].draw(graphics, focusCenterX - (contentWidth >> 1), focusCenterY + (focusHeight >> 1));
                GameController.focusCorners[3].draw(graphics, focusCenterX + (contentWidth >> 1), focusCenterY + (focusHeight >> 1));
            }
        } else if (layoutMode == 1) {
            for (int k = 0; k < itemCount; k++) {
                int itemX = contentX + itemBounds[k << 2];
                int itemY = contentY + itemBounds[(k << 2) + 1] - scrollPos;
                int itemWidth = itemBounds[(k << 2) + 2];
                int itemHeight = itemBounds[(k << 2) + 3];
                // Text items that overlap the view at all are drawn; paintItem then clips them to
                // the current page.
                if (itemY + itemHeight >= contentY && itemY < contentY + viewHeight) {
                    graphics.setClip(x + contentX, y + contentY, contentWidth, viewHeight);
                    paintItem(graphics, k, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }
        }
        if (canScrollUp()) {
            int arrowX = x + arrowCenterX;
            int arrowY = y + arrowUpY;
            int left = arrowX - (upArrow.getSpanX() >> 1);
            int top = arrowY - (upArrow.getSpanY() >> 1);
            // Arrows are drawn with the caller's clip, because they lie in the reserved space
            // outside the view.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            upArrow.draw(graphics, left + upArrow.getOffsetX(), top + upArrow.getOffsetY());
        }
        if (canScrollDown()) {
            int arrowX = x + arrowCenterX;
            int arrowY = y + arrowDownY;
            int left = arrowX - (downArrow.getSpanX() >> 1);
            int top = arrowY - (downArrow.getSpanY() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.draw(graphics, left + downArrow.getOffsetX(), top + downArrow.getOffsetY());
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Records the origin that handlePointer uses to convert screen coordinates.
        lastPaintX = x;
        lastPaintY = y;
    }

    public final void paint(Graphics graphics) {
        paint(graphics, savedX, savedY);
    }

    public final void handleKey(int keyCode, int eventType) {
        int result = -1;
        // Input is ignored until update has handed out the pending event.
        if (!hasPendingEvent) {
            switch (eventType) {
                case 0:
                    {
                        int key = GameCanvas.mapGameKey(keyCode);
                        // Left and right change the value of an enabled focused slider or option
                        // item. Sliders clamp to the range from 0 to count - 1, and options wrap:
                        // with three options, 0 - 1 becomes (-1 + 3) % 3 = 2.
                        if (layoutMode == 0 && focusIndex != -1
                                && (itemTypes[focusIndex] == 4 || itemTypes[focusIndex] == 5)
                                && itemStates[focusIndex] != 1) {
                            int previousValue = itemSelections[focusIndex];
                            if (key == Canvas.KEY_NUM4) {
                                itemSelections[focusIndex]--;
                            } else if (key == Canvas.KEY_NUM6) {
                                itemSelections[focusIndex]++;
                            }
                            if (itemTypes[focusIndex] == 4) {
                                itemSelections[focusIndex] = Math.max(
                                        Math.min(itemSelections[focusIndex], itemOptionCounts[focusIndex] - 1), 0);
                            } else {
                                itemSelections[focusIndex] = (itemSelections[focusIndex] + itemOptionCounts[focusIndex])
                                        % itemOptionCounts[focusIndex];
                            }
                            if (itemSelections[focusIndex] != previousValue) {
                                result = 1;
                            }
                        }
                        // Fire in row mode activates a type 0 item, or cycles a value item forward
                        // with wrap, so a slider at its maximum returns to 0. In text mode fire is
                        // reported as the primary action key.
                        if (key == Canvas.KEY_NUM5) {
                            if (layoutMode == 0) {
                                if (focusIndex != -1 && itemStates[focusIndex] != 1) {
                                    if (itemTypes[focusIndex] == 0) {
                                        result = 1;
                                        break;
                                    }
                                    if (itemTypes[focusIndex] != 5 && itemTypes[focusIndex] != 4) {
                                        break;
                                    }
                                    itemSelections[focusIndex] = (itemSelections[focusIndex] + 1)
                                            % itemOptionCounts[focusIndex];
                                    result = 1;
                                }
                                break;
                            }
                            result = 0;
                            keyCode = actionKeys[0];
                            break;
                        }
                        // Up and down move focus in row mode and flash the arrow if scrolling is
                        // still possible; in text mode they queue a page move for update.
                        if (key == Canvas.KEY_NUM2) {
                            if (layoutMode == 0) {
                                int previous;
                                if ((previous = previousFocusable(focusIndex)) != -1) {
                                    setFocus(previous);
                                    if (canScrollUp()) {
                                        upArrow.setFrame(1, 1, true);
                                    }
                                    refreshCommands();
                                }
                                break;
                            }
                            if (layoutMode == 1) {
                                pendingScroll = 2;
                            }
                            break;
                        }
                        if (key == Canvas.KEY_NUM8) {
                            if (layoutMode == 0) {
                                int next;
                                if ((next = nextFocusable(focusIndex)) != -1) {
                                    setFocus(next);
                                    if (canScrollDown()) {
                                        downArrow.setFrame(1, 1, true);
                                    }
                                    refreshCommands();
                                }
                                break;
                            }
                            if (layoutMode == 1) {
                                pendingScroll = 1;
                            }
                        }
                        break;
                    }
                case 3:
                    // Raw key codes are matched against actionKeys here. The primary key on an
                    // enabled focused item also cycles a value item. When both action keys share a
                    // code, the item result overrides the key result.
                    if (layoutMode == 0) {
                        if (keyCode == actionKeys[1]) {
                            result = 0;
                        }
                        if (focusIndex != -1 && itemStates[focusIndex] != 1 && keyCode == actionKeys[0]) {
                            if (itemTypes[focusIndex] == 4 || itemTypes[focusIndex] == 5) {
                                itemSelections[focusIndex] = (itemSelections[focusIndex] + 1)
                                        % itemOptionCounts[focusIndex];
                            }
                            result = 1;
                        }
                        break;
                    }
                    // In text mode any key of this kind is reported with its own code.
                    result = 0;
                    break;
                default:
                    break;
            }
        }
        if (result != -1) {
            hasPendingEvent = true;
            pendingEvent[0] = result;
            // Item results carry the focused item's action id; key results carry the key code,
            // which fire in text mode has replaced with actionKeys[0].
            if (result == 1) {
                pendingEvent[1] = itemActionIds[focusIndex];
                return;
            }
            pendingEvent[1] = keyCode;
        }
    }

    /**
     * A press (eventType 0) hits the arrows first and then the rows; a release (eventType 1)
     * cancels any queued page move.
     */
    public final void handlePointer(int x, int y, int eventType) {
        int localX = x - lastPaintX;
        int localY = y - lastPaintY;
        if (eventType == 0) {
            if (contentHeight > viewHeight) {
                // The arrow hit box reaches one full sprite span either side of the arrow centre,
                // twice the drawn size. It responds only when there is content in that direction.
                if (scrollPos > 0 && localX >= arrowCenterX - upArrow.getSpanX()
                        && localX < arrowCenterX + upArrow.getSpanX()
                        && localY >= arrowUpY - upArrow.getSpanY()
                        && localY < arrowUpY + upArrow.getSpanY()) {
                    // Row mode steps focus like the up key. Text mode queues a page move instead.
                    if (layoutMode == 0) {
                        int previous;
                        if ((previous = previousFocusable(focusIndex)) != -1) {
                            setFocus(previous);
                            if (canScrollUp()) {
                                upArrow.setFrame(1, 1, true);
                            }
                            refreshCommands();
                            return;
                        }
                    } else {
                        pendingScroll = 2;
                    }
                    return;
                }
                if (scrollPos + viewHeight < contentHeight && localX >= arrowCenterX - downArrow.getSpanX()
                        && localX < arrowCenterX + downArrow.getSpanX()
                        && localY >= arrowDownY - downArrow.getSpanY()
                        && localY < arrowDownY + downArrow.getSpanY()) {
                    if (layoutMode == 0) {
                        int next;
                        if ((next = nextFocusable(focusIndex)) != -1) {
                            setFocus(next);
                            if (canScrollDown()) {
                                downArrow.setFrame(1, 1, true);
                            }
                            refreshCommands();
                            return;
                        }
                    } else {
                        pendingScroll = 1;
                    }
                    return;
                }
            }
            if (layoutMode == 0) {
                // Only the rows currently visible can be hit.
                int listHeight = visibleRows * rowHeight;
                if (localX >= contentX && localX < contentX + contentWidth && localY >= contentY
                        && localY < contentY + listHeight) {
                    for (int k = 0; k < itemCount; k++) {
                        // Uses the same inset that the last paint applied, so taps match the drawn
                        // rows.
                        int itemTop = contentY + itemBounds[(k << 2) + 1] - scrollPos + contentInset;
                        int itemHeight = itemBounds[(k << 2) + 3];
                        if (localY >= itemTop && localY < itemTop + itemHeight) {
                            // Tapping the focused, enabled item activates it like fire, cycling
                            // value items; tapping any other item only moves focus to it.
                            if (focusIndex == k) {
                                if (itemStates[focusIndex] != 1) {
                                    boolean activated = false;
                                    if (itemTypes[k] == 0) {
                                        activated = true;
                                    } else if (itemTypes[k] == 5 || itemTypes[k] == 4) {
                                        itemSelections[k] = (itemSelections[k] + 1) % itemOptionCounts[k];
                                        activated = true;
                                    }
                                    if (activated) {
                                        // This writes the event directly, without the
                                        // pending-event check that handleKey makes.
                                        hasPendingEvent = true;
                                        pendingEvent[0] = 1;
                                        pendingEvent[1] = itemActionIds[k];
                                        return;
                                    }
                                }
                            } else {
                                setFocus(k);
                                refreshCommands();
                            }
                            return;
                        }
                    }
                }
            }
        } else if (eventType == 1) {
            pendingScroll = 0;
        }
    }

    /**
     * Focuses index, or the next focusable item after it with wrap, and scrolls so the row is near
     * the middle of the view.
     */
    public final void setFocus(int index) {
        focusIndex = nextFocusable(index - 1);
        if (focusIndex == -1) {
            return;
        }
        itemScrollTimer = 0;
        itemScrollOffset = 0;
        // A direction of 0 moves the marquee offset down first, to -25, and paintText ignores
        // negative offsets, which makes a pause before the text starts moving.
        itemScrollDirection = 0;
        if (contentHeight > viewHeight) {
            int firstRow = scrollPos / rowHeight;
            int rowCount = contentHeight / rowHeight;
            int itemRow = itemBounds[(focusIndex << 2) + 1] / rowHeight;
            // Clamps the first visible row to keep the focused row in the middle and within the
            // content. With 3 visible rows, 10 rows in total and focus on row 5, the first row is
            // 4 and scrollPos is 120. With focus on row 9, the clamp to 10 - 3 gives 7, so
            // scrollPos is 210.
            scrollPos = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (visibleRows >> 1)),
                    itemRow - (visibleRows - 1 >> 1)), 0), rowCount - visibleRows) * rowHeight;
        } else {
            scrollPos = 0;
        }
        itemScrollDirection = 0;
        itemScrollOffset = 0;
    }

    /**
     * Fills the rectangle in bands of step rows, each band's color linearly interpolated from
     * colorTop at the first row to colorBottom at the last.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int w, int h, int colorTop, int colorBottom,
            int step) {
        if (colorTop != colorBottom) {
            int red = colorTop >> 16 & 0xff;
            int green = colorTop >> 8 & 0xff;
            int blue = colorTop & 0xff;
            int redDelta = (colorBottom >> 16 & 0xff) - red;
            int greenDelta = (colorBottom >> 8 & 0xff) - green;
            int blueDelta = (colorBottom & 0xff) - blue;
            for (int row = 0; row < h; row += step) {
                // The last band is shortened so the fill never passes the bottom edge.
                if (row + step > h) {
                    step = h - row;
                }
                // Each channel moves row / (h - 1) of the way: with h = 11, a red channel going
                // from 0 to 100 is 50 at row 5.
                graphics.setColor(red + row * redDelta / (h - 1), green + row * greenDelta / (h - 1),
                        blue + row * blueDelta / (h - 1));
                graphics.fillRect(x, y + row, w, step);
            }
        } else {
            graphics.setColor(colorTop);
            graphics.fillRect(x, y, w, h);
        }
    }

    /**
     * Public entry for wrapping with no icon indent; it sets the shared measuring font that the
     * private wrapper reads.
     */
    public static String[] wrapText(String text, BitmapFont font, int maxWidth) {
        measureFont = font;
        return wrapText(text, maxWidth, 0, 0);
    }

    private BitmapFont getItemFont(int index) {
        if (itemFonts != null && itemFonts[index] != null) {
            return itemFonts[index];
        }
        return itemFont;
    }

    // ping-pongs the marquee offset of text wider than its box
    private void advanceMarquee(int delta, int textWidth, int visibleWidth) {
        int range;
        if ((range = textWidth - visibleWidth) <= 0) {
            marqueeOffset = 0;
            return;
        }
        // The extra 25 pixels, together with the floor at -25, make pauses at both ends, because
        // paintText clamps the shift to the real overflow. For example, a text 150 wide in a
        // 100-wide box has an overflow of 50, so the offset swings between -25 and 75.
        range += 25;
        marqueeTimer -= delta;
        // Each 40 units of accumulated time moves the offset by 1 pixel, and large deltas take
        // several steps at once.
        while (marqueeTimer < 0) {
            if (marqueeDirection == 1) {
                marqueeOffset++;
            } else {
                marqueeOffset--;
            }
            if (marqueeOffset > range) {
                marqueeOffset = range;
                marqueeDirection = 0;
            } else if (marqueeOffset < -25) {
                marqueeOffset = -25;
                marqueeDirection = 1;
            }
            marqueeTimer += 40;
        }
    }

    private void paintItem(Graphics graphics, int index, int x, int y, int w, int h, int originX) {
        if (layoutMode == 1) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // In text mode the clip stops at the next page start, so lines that belong to the next
            // page are not shown. With pages starting at 0 and 84 and scrollPos at 0, the clip is
            // 84 pixels tall even when the view is 98.
            int scrolledY = y + scrollPos;
            int pageEnd = this.contentHeight;
            if (this.pageIndex < pageStarts.length - 1) {
                pageEnd = pageStarts[this.pageIndex + 1];
            }
            graphics.setClip(clipX, clipY, clipWidth, Math.min(clipHeight, pageEnd - (scrolledY - y)));
        }
        int textWidth = itemTextWidths[index];
        int textOffset = itemIconWidths[index];
        // Text items indent line by line in paintText, so their text starts at the item's left
        // edge.
        if (layoutMode == 1 && textWidth > 0) {
            textOffset = 0;
        } else if (layoutMode == 0 && index == focusIndex && !GameController.fontsLoaded) {
            graphics.setColor(highlightColor);
            graphics.fillRect(originX + contentX, y, contentWidth, h);
        }
        // odd phases of the blink pattern hide the item
        boolean hidden = false;
        int[] pattern;
        if (itemBlinkPattern != null && (pattern = itemBlinkPattern[index]) != null) {
            // The pattern repeats with a period equal to the sum of its entries. With 300 and 100,
            // a frameCounter of 350 gives phase 350, which falls in the second entry, so the item
            // is hidden.
            int total = 0;
            for (int n = 0; n < pattern.length; n++) {
                total += pattern[n];
            }
            int phase = frameCounter % total;
            int sum = 0;
            for (int n = 0; n < pattern.length; n++) {
                sum += pattern[n];
                if (phase < sum) {
                    hidden = (n & 1) == 1;
                    break;
                }
            }
        }
        if (hidden) {
            return;
        }
        // Row mode draws no item icons; its icon width stays 0.
        if (layoutMode != 0) {
            paintIcon(graphics, index, x, y, itemIconWidths[index], h);
        }
        paintText(graphics, index, x + textOffset, y, textWidth, h);
        if (itemTypes[index] == 5) {
            int optionTextWidth = itemOptionTextWidths[index];
            int optionIconWidth = itemOptionIconWidths[index];
            // The option block is right-aligned inside the item box, with the icon column first
            // and the text after it.
            int optionX = x + w - optionTextWidth - optionIconWidth;
            int selection = itemSelections[index];
            Image image;
            if (itemOptionImages[index] != null && (image = itemOptionImages[index][selection]) != null) {
                graphics.drawImage(image, optionX + (optionIconWidth >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            if (itemOptionWidgets[index] != null) {
                Animator widget = itemOptionWidgets[index];
                // The option widget's animation set follows the selection and is switched only
                // when they differ.
                if (selection != widget.indexOfCurrent()) {
                    widget.setFrame(selection, -2, true);
                }
                widget.draw(graphics, optionX + widget.getOffsetX() + (optionIconWidth - widget.getSpanX() >> 1),
                        y + widget.getOffsetY() + (h - widget.getSpanY() >> 1));
            }
            if (itemOptions[index] != null) {
                BitmapFont font;
                int fontHeight = (font = getItemFont(index)).getHeight();
                String option;
                if ((option = itemOptions[index][selection]) != null) {
                    // Option text starts 8 pixels into its padded column and is centred vertically
                    // in the row.
                    font.drawString(graphics, option, optionX + optionIconWidth + 8, y + (h - fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        if (itemTypes[index] == 4) {
            // Draws steps bars that grow from the bottom. Bar n is n / steps of the font height
            // minus 4, so 4 steps and a 12-pixel maximum give 3, 6, 9 and 12. Bars up to the value
            // use one color and the rest another.
            int sliderX = x + w - itemOptionTextWidths[index] - itemOptionIconWidths[index];
            int steps = itemOptionCounts[index] - 1;
            int value = itemSelections[index];
            int maxBarHeight = getItemFont(index).getHeight() - 4;
            for (int n = 1; n <= steps; n++) {
                int barX = sliderX + (n - 1) * 13 + 8;
                int barBottom = y + (h + maxBarHeight >> 1);
                int barHeight = maxBarHeight * n / steps;
                if (value >= n) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(barX, barBottom - barHeight, 12, barHeight);
            }
        }
    }

    // index -2 paints the title icon
    private void paintIcon(Graphics graphics, int index, int x, int y, int w, int h) {
        boolean isTitle;
        int frame;
        // Row items choose frame 0, 1 when focused, 2 when in a non-zero state, or 3 for a value
        // item at 0. The title and text items always use frame 0.
        if (!(isTitle = index == -2) && layoutMode != 1) {
            if (itemStates[index] == 0) {
                frame = focusIndex == index ? 1 : 0;
            } else {
                frame = 2;
            }
            if ((itemTypes[index] == 5 || itemTypes[index] == 4) && itemSelections[index] == 0) {
                frame = 3;
            }
        } else {
            frame = 0;
        }
        Image image = null;
        if (isTitle) {
            image = titleIcon;
        } else if (itemImages[index] != null) {
            image = itemImages[index][frame];
        }
        if (image != null) {
            int imageX = x + (w - image.getWidth() >> 1);
            int imageY = y;
            // In text mode an icon whose text continues below it is centred on the lines it
            // covers. Three 14-pixel lines give a 40-pixel block, so a 30-pixel image moves down
            // 5. An image taller than the block gets the 2 pixels of trailing leading added to the
            // block.
            if (!isTitle && layoutMode != 0) {
                if (itemLines[index] != null && itemLines[index].length > itemIconLines[index]) {
                    int blockHeight = itemIconLines[index] * (textFontHeight + 2) - 2;
                    if (image.getHeight() > blockHeight) {
                        blockHeight += 2;
                    }
                    imageY += blockHeight - image.getHeight() >> 1;
                }
            } else {
                // Title and row icons are centred vertically in the box.
                imageY += h - image.getHeight() >> 1;
            }
            graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        }
        Animator widget;
        if (isTitle) {
            widget = this.titleWidget;
        } else {
            widget = itemWidgets[index];
        }
        if (widget != null) {
            // setFrame runs only when the frame changes, so the widget keeps animating between
            // paints.
            if (frame != widget.indexOfCurrent()) {
                widget.setFrame(frame, -2, true);
            }
            int widgetX = x + (w - widget.getSpanX() >> 1);
            int widgetY = y;
            if (!isTitle && layoutMode != 0) {
                if (itemLines[index] != null && itemLines[index].length > itemIconLines[index]) {
                    int blockHeight = itemIconLines[index] * (textFontHeight + 2) - 2;
                    if (widget.getSpanY() > blockHeight) {
                        blockHeight += 2;
                    }
                    widgetY += blockHeight - widget.getSpanY() >> 1;
                }
            } else {
                widgetY += h - widget.getSpanY() >> 1;
            }
            if (GameController.currentScreenId == 0 || GameController.currentScreenId == 1 || GameController.currentScreenId == 3 || GameController.currentScreenId == 9) {
                widget.draw(graphics, widgetX + widget.getOffsetX(), widgetY + widget.getOffsetY());
                return;
            }
            widget.draw(graphics, widgetX + widget.getOffsetX(), widgetY + widget.getOffsetY());
        }
    }

    // index -2 paints the title text
    private void paintText(Graphics graphics, int index, int x, int y, int w, int h) {
        String[] lines;
        if (index == -2) {
            lines = this.titleLines;
        } else {
            lines = itemLines[index];
        }
        if (lines != null) {
            // Text starts 8 pixels in, half of the 16 pixels of padding added in layout.
            x += 8;
            int fontHeight = this.textFontHeight;
            BitmapFont font = this.textFont;
            if (index == -2) {
                fontHeight = titleFontHeight;
                font = titleFont;
            } else if (layoutMode == 0) {
                fontHeight = (font = getItemFont(index)).getHeight();
            }
            if (index != -2 && layoutMode == 1) {
                int lineHeight = fontHeight + 2;
                int top = y;
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                int firstLine = 0;
                if (top < clipY) {
                    firstLine = (clipY - top) / lineHeight;
                }
                int remaining;
                int lastLine = Math.min(firstLine + ((remaining = clipY + clipHeight - (top + firstLine * lineHeight)) == 0
                        ? 0 : (remaining - 1) / lineHeight + 1), itemLines[index].length);
                int indent = 0;
                int indentedLines = 0;
                if (layoutMode == 1) {
                    indent = itemIconWidths[index];
                    indentedLines = itemIconLines[index];
                }
                for (int n = firstLine; n < lastLine; n++) {
                    String line = itemLines[index][n];
                    int lineX = x;
                    int lineY = top + lineHeight * n;
                    // Lines beside the icon shift by its width. With bit 1 set, the others are
                    // centred, and subtracting 8 cancels the padding already added.
                    if (n < indentedLines) {
                        lineX += indent;
                    } else if ((alignFlags & 1) != 0) {
                        lineX += (w - font.stringWidth(line) >> 1) - 8;
                    }
                    font.drawString(graphics, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Single-line text is centred vertically. When it is wider than its box it is
                // clipped to the box less 16 pixels and shifted left by the marquee offset. Only
                // the title and the focused item scroll, and the shift never exceeds the overflow.
                int textY = y + (h - fontHeight >> 1);
                int textWidth;
                boolean fits = (textWidth = font.stringWidth(lines[0])) <= w - 16;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                if (!fits) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int left = Math.max(clipX, x);
                    int top = Math.max(clipY, y);
                    graphics.setClip(left, top, Math.max(left, Math.min(clipRight, x + (w - 16))) - left,
                            Math.max(top, Math.min(clipBottom, y + h)) - top);
                    if (index == -2) {
                        if (titleScrollOffset >= 0) {
                            x -= Math.min(textWidth - (titleTextWidth - 16), titleScrollOffset);
                        }
                    } else if (index == focusIndex && itemScrollOffset >= 0) {
                        x -= Math.min(textWidth - (itemTextWidths[index] - 16), itemScrollOffset);
                    }
                }
                font.drawString(graphics, lines[0], x, textY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    private void refreshCommands() {
        // Rebuilds the command selection: the primary key only when the focused item is not
        // disabled, and the secondary key whenever it is set.
        GameCanvas.clearSelection();
        int state = 0;
        if (itemStates != null && focusIndex < itemStates.length && focusIndex != -1) {
            state = itemStates[focusIndex];
        }
        if (actionKeys[0] != -1 && state != 1) {
            GameCanvas.selectCommand(actionKeys[0], 0);
        }
        if (actionKeys[1] != -1) {
            GameCanvas.selectCommand(actionKeys[1], 0);
        }
        // Text mode returns to the first page whenever the commands are refreshed.
        if (layoutMode == 1) {
            scrollPos = 0;
            this.pageIndex = 0;
        }
        // Zeroing the timer makes the focused label's marquee start stepping on the next update.
        itemScrollTimer = 0;
    }

    /**
     * Cyclic search starting just after index. Every slot is checked once, the starting slot last,
     * so a lone focusable item finds itself; -1 means none. Passing -1 starts the search at item
     * 0.
     */
    private int nextFocusable(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        int remaining = this.itemCount;
        do {
            index = (index + 1) % this.itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!isFocusable(index));
        return index;
    }

    private int previousFocusable(int index) {
        if (this.itemCount == 0) {
            return -1;
        }
        // -1 is treated as 0, so the search starts from the last item.
        if (index == -1) {
            index = 0;
        }
        int remaining = this.itemCount;
        do {
            index = (index + this.itemCount - 1) % this.itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!isFocusable(index));
        return index;
    }

    private boolean isFocusable(int index) {
        if (itemTypes[index] != 0 && itemTypes[index] != 4 && itemTypes[index] != 5) {
            return false;
        }
        return true;
    }

    // splits on the two-character sequence "\n" and wraps at spaces, '.' or '/'
    private static String[] wrapText(String text, int maxWidth, int indent, int indentedLines) {
        char[] breakChars = {'.', '/'};
        BitmapFont font = measureFont;
        // Outlined fonts give up 2 pixels of width.
        int widthLimit = maxWidth - (font.hasOutline ? 2 : 0);
        int start = 0;
        int end = 0;
        int length = text.length();
        Vector lines = new Vector();
        int lineCount = 0;
        // Empty text yields one empty line, because the loop below never runs.
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (end < length) {
            if ((end = text.indexOf("\\n", start)) == -1) {
                end = length;
            }
            boolean paragraphDone = false;
            while (!paragraphDone) {
                int pos = start;
                int lineWidth = 0;
                int lastSpace = -1;
                int limit = widthLimit;
                if (lineCount < indentedLines) {
                    limit -= indent;
                }
                // Adds character widths until the line is over the limit or the paragraph ends,
                // remembering the position after the last space.
                while (lineWidth <= limit && pos < end) {
                    char ch = text.charAt(pos);
                    lineWidth += measureFont.font.charWidth(ch);
                    pos++;
                    if (ch == ' ') {
                        lastSpace = pos;
                    }
                }
                if (pos == end && lineWidth <= limit) {
                    paragraphDone = true;
                } else if (lastSpace != -1) {
                    pos = lastSpace - 1;
                } else {
                    // Without a space, the line ends after the last '.' or '/' that follows its
                    // first character. Failing that, it ends before the character that overflowed.
                    pos--;
                    boolean found = false;
                    for (int n = pos; n > start && !found; n--) {
                        char ch = text.charAt(n);
                        int k = breakChars.length;
                        while (--k >= 0 && !found) {
                            if (ch == breakChars[k]) {
                                pos = n + 1;
                                found = true;
                            }
                        }
                    }
                }
                lines.addElement(text.substring(start, pos));
                lineCount++;
                // A finished paragraph skips its two-character separator before the next one
                // begins.
                if (paragraphDone && pos < length) {
                    pos += 2;
                } else if (lastSpace != -1) {
                    pos++;
                }
                start = pos;
            }
        }
        String[] result = new String[lines.size()];
        for (int n = 0; n < result.length; n++) {
            result[n] = (String) lines.elementAt(n);
        }
        // The shared font is cleared, so each caller must set it again before the next wrap.
        measureFont = null;
        return result;
    }

    /**
     * Empties every slot, releasing the item and option widgets, and releases the title widget;
     * the arrow copies are left as they are.
     */
    public final void release() {
        if (itemTypes != null) {
            for (int k = 0; k < itemCount; k++) {
                removeItem(k);
            }
        }
        if (titleWidget != null) {
            titleWidget.release();
        }
    }

    public final boolean isTextLayout() {
        if (layoutMode == 1) {
            return true;
        }
        return false;
    }
}

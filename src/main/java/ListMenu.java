/*
 * A scrollable menu drawn with MIDP Graphics. init sizes the per-slot arrays, and the setItem
 * family and setTitle fill those slots. resize then runs computeLayout, which measures and places
 * the title and items and picks the cursor. After that, each frame calls updateAnimation(elapsed)
 * to advance scrolling and sprites and paint to draw everything. handleKeyEvent moves the cursor
 * or changes option values and queues a two-int result, which the next updateAnimation call
 * returns once. Static sprites and default fonts are shared by all instances and must be assigned
 * before init. The static wrapFont passes the current font into wrapLines, which clears it again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-item data lives in parallel arrays indexed by slot number. The title reuses the item paint
 * routines with the special index -2.
 */
public final class ListMenu {
    /** Source sprites for the scroll arrows, copied by each menu */
    static Sprite arrowUpSource;
    static Sprite arrowDownSource;
    /**
     * Static, so each init replaces the copies for every instance; updateAnimation, reset and
     * paintAt all animate and draw these shared copies.
     */
    private static Sprite upArrow;
    private static Sprite downArrow;
    /** Space reserved above and below the list for the scroll arrows */
    static int paddingX;
    /**
     * computeLayout uses paddingX as the band reserved above the list for the up arrow and
     * paddingY as the band below it for the down arrow; both are vertical distances.
     */
    static int paddingY;
    /** Direction in which to constantly scroll (1 = down, 2 = up, 0 = static) */
    private int scrollDirection;
    /** Current scroll position */
    private int scrollOffset;
    /** Milliseconds not yet turned into scroll movement */
    private int scrollAccum;
    /** Height of all items combined */
    int contentHeight;
    /** X position of the up and down scroll arrows */
    private int arrowCenterX;
    /** Y position of the up and down scroll arrows */
    private int upArrowY;
    /**
     * These are relative to the menu origin; paintAt adds its y, including any vertical centering
     * shift, before drawing the arrows.
     */
    private int downArrowY;
    /** Key state of the continuous scroll (0 = pressed, 1 = scrolled, 2 = released) */
    private int scrollPhase;
    /** Offset of the label currently being scrolled */
    private int scrollAnimPos;
    /** Direction to scroll the label currently being scrolled */
    private int scrollAnimDir;
    /** Number of milliseconds to wait until the next label scroll increment */
    private int scrollAnimTimer;
    /** Padding around the list when it is bordered */
    int borderWidth = 4;
    /**
     * init copies the three defaults, together with their text heights, into each instance only
     * when they are non-null, so they must be set before init.
     */
    static TextStyle defaultHeaderFont;
    static TextStyle defaultListFont;
    static TextStyle defaultTextFont;
    /**
     * The header font draws title text and, through textWidth, limits the title's measured width.
     */
    private TextStyle headerFont;
    /**
     * Cached result of headerFont.textHeight(); used for the title bar height and for vertical
     * centering of title text.
     */
    private int headerFontHeight;
    /** Font for item text in multi-line layout */
    private TextStyle listFont;
    /** Height of list font */
    int listFontHeight;
    /** Font for item text in single-line layout */
    private TextStyle textFont;
    /**
     * Cached text height of textFont; mode 0 row height is at least this plus 8.
     */
    private int textFontHeight;
    /** Font used while wrapping text */
    private static TextStyle wrapFont;
    /** ID of the style applied to the list menu */
    int styleId;
    /** Whether to draw a background gradient */
    private boolean drawBackground;
    /** Whether to draw a border around the entire list */
    boolean bordered;
    /** Whether to draw the title at the top of the screen */
    boolean titleAtTop;
    /** Whether the title bar is drawn with tiles or a gradient */
    private boolean headerTiled;
    /** Background gradient start color */
    private int backgroundTop;
    /** Background gradient end color */
    private int backgroundBottom;
    /** Title bar gradient start color */
    private int headerGradientTop;
    /** Title bar gradient end color */
    private int headerGradientBottom;
    /** Cursor color */
    private int cursorColor;
    /** Whether to reserve room for the scroll arrows when there is enough space */
    private boolean autoScroll;
    /** Horizontal margin of the list content area */
    private int innerMarginX;
    /** Vertical margin of the list content area */
    private int innerMarginY;
    /** Width of the screen */
    private int screenWidth;
    /** Height of the screen */
    private int screenHeight;
    /** Bottom reserved space */
    private int bottomReserve;
    /** Layout mode (0 = one line per item, 1 = wrapped text) */
    int layoutMode;
    /** Anchor position on the screen */
    private int anchorX;
    /** Anchor position on the screen */
    private int anchorY;
    /** Width of this menu */
    int width;
    /** Height of this menu */
    int height;
    /** Number of items in this menu */
    int itemCount;
    /** Whether a key event has produced a result that was not yet returned */
    private boolean hasPendingResult;
    /** Result of key handling */
    private final int[] pendingResult = new int[2];
    /** Key codes of the left and right soft keys */
    final int[] softKeyCodes = new int[2];
    /** Whether a title is set for this menu */
    boolean hasTitle;
    /** Title justification */
    private int titleFlags;
    /** Scroll offset of the title text */
    private int savedTitleX;
    /** Scroll direction of the title text */
    private int savedTitleDir;
    /** Number of milliseconds remaining until the next title scroll step */
    private int savedTitleStep;
    /** Title text */
    private String title;
    /** Title text (formatted) */
    private String[] titleLines;
    /** Title image, or null if the title is text-only */
    private Image titleImage;
    /** Title sprite, or null if the title doesn't have an animated sprite */
    Sprite titleSprite;
    /** Title bounds and measurements */
    private int titleOffsetX;
    /**
     * titleTextX is the leftmost x allowed for centered title text, never less than the width of
     * the first box of frameSprites[7]; titleHeight is the larger of font and icon height plus 8;
     * titleTextWidth is capped to the bar; titleIconWidth is the icon width plus 10, or 0.
     */
    private int titleTextX;
    private int titleHeight;
    int titleTextWidth;
    int titleIconWidth;
    /** Content (items) bounds and measurements */
    private int contentOffsetX;
    /**
     * contentOffsetY is the distance from the menu top to the first item row, including any title,
     * margin and arrow band.
     */
    private int contentOffsetY;
    /**
     * viewWidth and viewHeight are the size of the clipped area in which items are drawn and
     * scrolled.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Bit 1 centers item rows and wrapped lines horizontally; bit 2 makes paintAt center content
     * that is shorter than the view vertically.
     */
    private int layoutFlags;
    /** Type of each item, or -1 for an empty slot */
    private int[] itemTypes;
    /** X, Y, width and height of each item */
    int[] itemLayout;
    /** Number of text lines next to each item's image */
    private int[] itemImageRows;
    /** Width of each item's text */
    private int[] itemTextWidth;
    /** Width of each item's image or sprite */
    private int[] itemLabelWidth;
    /** Images for each item, or null if an item doesn't have an image */
    private Image[][] itemImages;
    /**
     * Animated icon per item. It is drawn after the image at the same spot, and removeItem
     * releases it.
     */
    Sprite[] itemSprites;
    /** Labels of each item, or null if an item doesn't have a label */
    private String[] itemLabels;
    /** Labels of each item (formatted) */
    String[][] itemLines;
    /** Index of the currently selected item, or -1 if no item is selected */
    int cursorIndex;
    /**
     * Per-item style read by paint and key handling. With 0, the icon frame depends on the cursor.
     * With 1, activation and the left soft key registration are blocked. Any value other than 0
     * uses icon frame 2.
     */
    int[] itemStyles;
    /** Value reported when each item is chosen */
    private int[] itemResults;
    /**
     * Number of whole rows that fit in viewHeight; scrollToItem uses it to center the cursor row.
     */
    private int pageItemCount;
    /**
     * Mode 0 uses the larger of the tallest icon and text height plus 8; mode 1 uses
     * listFontHeight + 1, one wrapped line.
     */
    int rowHeight;
    /** Scroll offset of the selected item's label */
    private int itemScrollX;
    /** Scroll direction of the selected item's label */
    private int itemScrollY;
    /** Number of milliseconds remaining until the next item label scroll step */
    private int savedItemScroll;
    /** Widths of the labels of option type items */
    private int[] labelWidths;
    /** Widths of the icons of option type items */
    private int[] iconWidths;
    /** Indices of the currently selected options */
    int[] selectedIndexes;
    /**
     * For option items this is the number of options. For level items it is maxLevel + 1, so the
     * selection runs from 0 to maxLevel.
     */
    int[] optionCounts;
    /** Labels of available options for option type items, or null if they don't have one */
    private String[][] optionLabels;
    /** Images of available options for option type items, or null if they don't have one */
    private Image[][] optionImages;
    /**
     * Sprite per option item. paintItem sets its animation index to the selected option.
     */
    Sprite[] optionSprites;
    /** Frames used to draw title bars and item bars */
    static Sprite[] frameSprites;
    /**
     * Switches the background to one fixed color and the border to focusBorderSprites.
     */
    boolean highContrast = false;
    /** Frames for the border around the list */
    static Sprite[] borderSprites;
    /** Frames for the border around the list in high-contrast mode */
    static Sprite[] focusBorderSprites;

    /**
     * Must be called before anything else. It allocates every per-slot array with count entries,
     * marks each slot empty, copies the shared arrow sprites and takes the default fonts. It then
     * applies style 2 and reads the screen size from Device. mode chooses one line per item (0) or
     * wrapped text (1), and flags seeds both layoutFlags and titleFlags.
     */
    public final void init(int mode, int count, int flags) {
        this.layoutMode = mode;
        cursorIndex = -1;
        scrollOffset = 0;
        scrollDirection = 0;
        layoutFlags = flags;
        scrollAccum = 0;
        titleFlags = flags;
        itemTypes = new int[count];
        for (int index = 0; index < count; index++) {
            // -1 marks an empty slot; isSelectable rejects it, so the cursor skips unfilled slots.
            itemTypes[index] = -1;
        }
        itemLabels = new String[count];
        itemLines = new String[count][];
        itemResults = new int[count];
        itemStyles = new int[count];
        itemImages = new Image[count][];
        itemSprites = new Sprite[count];
        // arrowUpSource and arrowDownSource must already be assigned here, since copy() is called
        // on them without a null check.
        upArrow = arrowUpSource.copy();
        downArrow = arrowDownSource.copy();
        this.itemCount = count;
        // Direction 1 makes the title scroll start by increasing its offset in animateScroll.
        savedTitleDir = 1;
        hasTitle = false;
        itemScrollY = 1;
        // -1 means no soft key is bound; releaseKeys skips registering such entries.
        softKeyCodes[0] = -1;
        softKeyCodes[1] = -1;
        if (defaultHeaderFont != null) {
            headerFont = defaultHeaderFont;
            headerFontHeight = defaultHeaderFont.textHeight();
        }
        if (defaultListFont != null) {
            listFont = defaultListFont;
            listFontHeight = defaultListFont.textHeight();
        }
        if (defaultTextFont != null) {
            textFont = defaultTextFont;
            textFontHeight = defaultTextFont.textHeight();
        }
        // Applies the default style after the fonts are set; callers may change it afterwards with
        // setStyle, before layout.
        this.setStyle(2);
        screenWidth = Device.getWidth();
        screenHeight = Device.getHeight();
        // The bottom reserve is subtracted from the screen height when computeLayout limits the
        // view height.
        bottomReserve = Device.getBottomReserve();
    }

    /**
     * Unknown ids fall through the default case. They keep the previous flags and colors but still
     * recompute the inner margins and store the id. Styles 2, 5 and 1 leave the header gradient
     * colors as they were.
     */
    public final void setStyle(int style) {
        switch (style) {
            default: {
                break;
            }
            case 2: {
                drawBackground = false;
                titleAtTop = true;
                headerTiled = true;
                cursorColor = 6653369;
                bordered = false;
                autoScroll = true;
                break;
            }
            case 4: {
                drawBackground = true;
                backgroundBottom = 16768233;
                backgroundTop = 14169222;
                titleAtTop = true;
                headerTiled = true;
                headerGradientBottom = 10066431;
                headerGradientTop = 13421823;
                cursorColor = 6653369;
                bordered = true;
                autoScroll = false;
                break;
            }
            case 3: {
                drawBackground = true;
                backgroundBottom = 16768233;
                backgroundTop = 14169222;
                titleAtTop = false;
                headerTiled = true;
                headerGradientBottom = 10066431;
                headerGradientTop = 13421823;
                cursorColor = 6653369;
                bordered = false;
                autoScroll = true;
                break;
            }
            case 5: {
                drawBackground = true;
                backgroundBottom = 16768233;
                backgroundTop = 14169222;
                titleAtTop = false;
                headerTiled = true;
                cursorColor = 6653369;
                bordered = true;
                autoScroll = false;
                break;
            }
            // As the last case, it needs no break; the margin step below runs for every style.
            case 1: {
                drawBackground = true;
                backgroundBottom = 16777215;
                backgroundTop = 16777215;
                titleAtTop = false;
                headerTiled = false;
                cursorColor = 9486550;
                bordered = false;
                autoScroll = true;
            }
        }
        // Bordered menus already lose borderWidth on each side in computeLayout, so only a 1 px
        // margin is added; unbordered menus use 9 px sides and 5 px top and bottom.
        if (bordered) {
            innerMarginX = 1;
            innerMarginY = 1;
        } else {
            innerMarginX = 9;
            innerMarginY = 5;
        }
        styleId = style;
    }

    /**
     * hasTitle becomes true only for a non-null text or image; a titleSprite alone does not enable
     * the title. The text becomes titleLines at the next computeLayout, so call this before
     * resize.
     */
    public final void setTitle(String text, Image image, int flags) {
        this.hasTitle = text != null || image != null;
        this.title = text;
        this.titleImage = image;
        this.titleFlags = flags;
    }

    /**
     * Fills slot index, which must be below the count given to init. An occupied slot is cleared
     * first through removeItem, which releases its sprites and moves the cursor off it. Types 0, 4
     * and 5 are selectable; other types are shown but skipped by the cursor.
     */
    public final void setItem(int index, int type, String label, Image[] images, int result) {
        if (itemTypes[index] != -1) {
            removeItem(index);
        }
        itemTypes[index] = type;
        itemResults[index] = result;
        itemImages[index] = images;
        itemLabels[index] = label;
    }

    public final void setSpriteItem(int index, int type, String label, Sprite sprite, int result) {
        // setItem runs first because it may clear the slot; assigning the sprite afterwards keeps
        // removeItem from releasing the new sprite.
        setItem(index, type, label, null, result);
        itemSprites[index] = sprite;
    }

    /**
     * Adds an item whose value is chosen from a list of options
     */
    public final void setOptionItem(int index, String label, Image[] images, String[] labels, Image[] icons, int result) {
        // Type 5 marks an option item; it is selectable and cycles through its options.
        setItem(index, 5, label, images, result);
        // The selection and count arrays are allocated lazily with itemCount entries and shared
        // with level items, so whichever kind comes first creates them.
        if (selectedIndexes == null) {
            selectedIndexes = new int[itemCount];
            optionCounts = new int[itemCount];
        }
        selectedIndexes[index] = 0;
        optionCounts[index] = labels != null ? labels.length : 0;
        if (optionLabels == null) {
            optionLabels = new String[itemCount][];
        }
        optionLabels[index] = labels;
        // The option count is the longer of the label and icon arrays, so an item may have labels
        // only, icons only or both.
        optionCounts[index] = Math.max(optionCounts[index], icons != null ? icons.length : 0);
        if (optionImages == null) {
            optionImages = new Image[itemCount][];
        }
        optionImages[index] = icons;
        // Allocated so paintItem and updateAnimation can index it; the slot for this item starts
        // null.
        if (optionSprites == null) {
            optionSprites = new Sprite[itemCount];
        }
    }

    /**
     * Adds an item whose value is a level shown as a row of bars
     */
    public final void setLevelItem(int index, String label, Image[] images, int level, int maxLevel, int result) {
        // Type 4 marks a level item, drawn in paintItem as a row of bars.
        setItem(index, 4, label, images, result);
        if (selectedIndexes == null) {
            selectedIndexes = new int[itemCount];
            optionCounts = new int[itemCount];
        }
        selectedIndexes[index] = level;
        // With maxLevel 4 there are 5 values, 0 to 4. paintItem draws 4 bars, and level 0 fills
        // none of them.
        optionCounts[index] = maxLevel + 1;
    }

    /**
     * Clears one slot and releases its sprites. If the cursor sits on that slot, it first moves to
     * the next selectable item. If that search wraps to a lower index, it takes the previous one
     * instead: with items 0 to 4 selectable and the cursor on 4, next gives 0, so previous gives
     * 3.
     */
    private void removeItem(int index) {
        if (itemTypes[index] != -1 && cursorIndex == index) {
            cursorIndex = findNextItem(index);
            if (cursorIndex < index) {
                cursorIndex = findPreviousItem(index);
            }
        }
        if (itemImages != null) {
            itemImages[index] = null;
        }
        if (optionImages != null) {
            optionImages[index] = null;
        }
        if (itemSprites != null && itemSprites[index] != null) {
            // Sprites are released as well as dropped, so a sprite must not be shared with another
            // slot that is still in use.
            itemSprites[index].release();
            itemSprites[index] = null;
        }
        if (optionSprites != null && optionSprites[index] != null) {
            optionSprites[index].release();
            optionSprites[index] = null;
        }
        itemLabels[index] = null;
        itemLines[index] = null;
        itemTypes[index] = -1;
        if (optionLabels != null) {
            optionLabels[index] = null;
        }
    }

    /**
     * Measures the title and items; when measureOnly is false the source texts are dropped and the cursor is placed
     */
    final void computeLayout(int menuWidth, int menuHeight, boolean measureOnly) {
        // The border takes borderWidth from each side: a 240 x 320 menu with a border of 4 lays
        // out as 232 x 312.
        if (bordered) {
            menuWidth -= borderWidth << 1;
            menuHeight -= borderWidth << 1;
        }
        this.width = menuWidth;
        this.height = menuHeight;
        this.contentOffsetX = this.innerMarginX;
        // With margin 9 on a 240 px menu, the item area is 240 - 18 = 222 px wide.
        this.viewWidth = menuWidth - (this.innerMarginX << 1);
        if (this.hasTitle) {
            int iconWidth = 0;
            int iconHeight = 0;
            if (titleImage != null) {
                // An icon reserves its width plus 10 px. A sprite replaces the image's
                // measurements when both are set.
                iconWidth = titleImage.getWidth() + 10;
                iconHeight = titleImage.getHeight();
            }
            if (titleSprite != null) {
                iconWidth = titleSprite.getWidth() + 10;
                iconHeight = titleSprite.getHeight();
            }
            titleIconWidth = iconWidth;
            // With a 14 px font and a 20 px icon, the title bar is 28 px high.
            titleHeight = Math.max(headerFontHeight, iconHeight) + 8;
            int usedWidth = iconWidth;
            // A title at the top spans the whole screen width, otherwise only the menu width.
            int barWidth = titleAtTop ? screenWidth : this.width;
            if (title != null) {
                // The title is kept as a single line; it is not wrapped, and overlong text scrolls
                // instead.
                titleLines = new String[] { title };
            }
            int textWidth = 0;
            boolean hasText = false;
            if (titleLines != null) {
                for (int line = 0; line < titleLines.length; line++) {
                    textWidth = Math.max(textWidth, headerFont.textWidth(titleLines[line]));
                }
                hasText = true;
                // A measure-only pass keeps the source text so the layout can run again; the final
                // pass drops it and keeps titleLines.
                if (!measureOnly) {
                    title = null;
                }
            }
            if (hasText) {
                // Text is capped to the bar minus the icon and 10 px. On a 240 px bar with a 30 px
                // icon, at most 200 px is used.
                titleTextWidth = Math.min(textWidth, barWidth - usedWidth - 10);
                usedWidth += titleTextWidth;
            } else {
                titleTextWidth = 0;
            }
            titleOffsetX = 0;
            titleTextX = 0;
            // Title flag bit 1 centers icon and text. With bar 240 and 130 px used, titleOffsetX
            // is 55. The text start is raised to the left cap's width when the offset is smaller.
            if ((titleFlags & 1) != 0) {
                titleOffsetX = barWidth - usedWidth >> 1;
                if (titleOffsetX < frameSprites[7].getBox(0).width) {
                    titleTextX = frameSprites[7].getBox(0).width;
                } else {
                    titleTextX = titleOffsetX;
                }
            }
        } else {
            titleHeight = 0;
        }
        // Items start below the title bar, plus the vertical margin when the title sits at the
        // screen top; without a title, only the margin applies.
        int top;
        if (hasTitle) {
            top = titleHeight;
            if (titleAtTop) {
                top += innerMarginY;
            }
        } else {
            top = innerMarginY;
        }
        contentOffsetY = top;
        // Screen space usable for the list, excluding the device's bottom reserve.
        int available = 0 + screenHeight - bottomReserve;
        // The plain view height is limited both by the menu height and by the screen space below
        // the content top.
        int fullViewHeight = Math.min(this.height - contentOffsetY - innerMarginY, available - contentOffsetY);
        // The view height with arrows leaves paddingX above and paddingY below for the scroll
        // arrows.
        int arrowViewHeight = Math.min(this.height - innerMarginY - paddingY, available) - contentOffsetY - paddingX;
        int maxIconWidth = 0;
        int maxIconHeight = 0;
        boolean hasOptions = false;
        // In mode 0 all rows share one icon column and one height. The maxima are gathered over
        // every image and every sprite animation of every item, including option icons.
        if (layoutMode == 0) {
            for (int index = 0; index < itemCount; index++) {
                Image[] images = itemImages[index];
                if (images != null) {
                    for (int frame = 0; frame < images.length; frame++) {
                        if (images[frame] != null) {
                            maxIconWidth = Math.max(maxIconWidth, images[frame].getWidth() + 10);
                            maxIconHeight = Math.max(maxIconHeight, images[frame].getHeight() + 8);
                        }
                    }
                }
                Sprite sprite = itemSprites[index];
                if (sprite != null) {
                    for (int anim = 0; anim < sprite.getAnimationCount(); anim++) {
                        // Each animation is selected in turn to measure its frame. The sprite is
                        // left on its last animation until paintItemIcon or paintItem picks the
                        // wanted one.
                        sprite.setAnimation(anim, -2, true);
                        maxIconWidth = Math.max(maxIconWidth, sprite.getWidth() + 10);
                        maxIconHeight = Math.max(maxIconHeight, sprite.getHeight() + 8);
                    }
                }
                // Gathered only in mode 0; it decides below whether the option width arrays are
                // allocated.
                hasOptions = hasOptions || itemTypes[index] == 4 || itemTypes[index] == 5;
                if (itemTypes[index] == 5) {
                    Image[] icons = optionImages[index];
                    if (icons != null) {
                        for (int frame = 0; frame < icons.length; frame++) {
                            if (icons[frame] != null) {
                                maxIconHeight = Math.max(maxIconHeight, icons[frame].getHeight() + 8);
                            }
                        }
                    }
                    Sprite optionSprite = optionSprites[index];
                    if (optionSprite != null) {
                        for (int anim = 0; anim < optionSprite.getAnimationCount(); anim++) {
                            optionSprite.setAnimation(anim, -2, true);
                            maxIconHeight = Math.max(maxIconHeight, optionSprite.getHeight() + 8);
                        }
                    }
                }
            }
        }
        // Four ints per item at index*4: x, y, width and height. x stays 0 unless centering is
        // set.
        itemLayout = new int[itemCount << 2];
        itemLabelWidth = new int[itemCount];
        itemTextWidth = new int[itemCount];
        if (layoutMode == 1) {
            itemImageRows = new int[itemCount];
        }
        if (hasOptions) {
            iconWidths = new int[itemCount];
            labelWidths = new int[itemCount];
        }
        if (layoutMode == 0) {
            // With a tallest icon of 28 and a 14 px text font, rowHeight is max(28, 22) = 28.
            rowHeight = Math.max(maxIconHeight, textFontHeight + 8);
        } else {
            rowHeight = listFontHeight + 1;
        }
        for (int index = 0; index < itemCount; index++) {
            int iconWidth = 0;
            int iconHeight = 0;
            // Mode 0 gives every item the shared icon column; mode 1 uses the item's own first
            // image or sprite.
            if (layoutMode == 0) {
                iconWidth = maxIconWidth;
                iconHeight = maxIconHeight;
            } else {
                if (itemImages[index] != null) {
                    iconWidth = itemImages[index][0].getWidth() + 10;
                    iconHeight = itemImages[index][0].getHeight();
                }
                if (itemSprites[index] != null) {
                    iconWidth = itemSprites[index].getWidth() + 10;
                    iconHeight = itemSprites[index].getHeight();
                }
            }
            itemLabelWidth[index] = iconWidth;
            int itemWidth = 0;
            int itemHeight = iconHeight;
            // Option items reserve the widest option icon plus 10 and the widest option label plus
            // 10; the label part is 0 when there are no labels.
            if (itemTypes[index] == 5) {
                int optionIconWidth = 0;
                Image[] icons = optionImages[index];
                if (icons != null) {
                    for (int frame = 0; frame < icons.length; frame++) {
                        if (icons[frame] != null) {
                            optionIconWidth = Math.max(optionIconWidth, icons[frame].getWidth() + 10);
                        }
                    }
                }
                Sprite optionSprite = optionSprites[index];
                if (optionSprite != null) {
                    for (int anim = 0; anim < optionSprite.getAnimationCount(); anim++) {
                        optionSprite.setAnimation(anim, -2, true);
                        optionIconWidth = Math.max(optionIconWidth, optionSprite.getWidth() + 10);
                    }
                }
                iconWidths[index] = optionIconWidth;
                int optionLabelWidth = 0;
                if (optionLabels[index] != null) {
                    for (int option = 0; option < optionLabels[index].length; option++) {
                        String label = optionLabels[index][option];
                        if (label != null) {
                            optionLabelWidth = Math.max(optionLabelWidth, textFont.textWidth(label));
                        }
                    }
                    optionLabelWidth += 10;
                }
                labelWidths[index] = optionLabelWidth;
                itemWidth = 0 + (optionIconWidth + optionLabelWidth);
            }
            if (itemTypes[index] == 4) {
                // With optionCounts 5, the bars take 9 + 3*10 + 10 = 49 px. That covers the 4 bars
                // paintItem draws at 10 px steps.
                int barsWidth = 9 + (optionCounts[index] - 2) * 10 + 10;
                iconWidths[index] = barsWidth;
                labelWidths[index] = 0;
                itemWidth += barsWidth;
            }
            int wrapIndent = 0;
            int wrapRows = 0;
            // In mode 1 an image indents the first lines beside it. The row count rounds the image
            // height up to whole lines: a 30 px image with listFontHeight 13 gives 29/14 + 1 = 3
            // rows.
            if (layoutMode == 1) {
                if (itemImages[index] != null) {
                    wrapIndent = itemImages[index][0].getWidth() + 10;
                    wrapRows = (itemImages[index][0].getHeight() - 1) / (listFontHeight + 1) + 1;
                }
                if (itemSprites[index] != null) {
                    wrapIndent = itemSprites[index].getWidth() + 10;
                    wrapRows = (itemSprites[index].getHeight() - 1) / (listFontHeight + 1) + 1;
                }
                itemImageRows[index] = wrapRows;
            }
            if (layoutMode == 0) {
                // Mode 0 adds the shared icon column width to every item.
                itemWidth += iconWidth;
            }
            String[] lines = itemLines[index];
            String label = itemLabels[index];
            // Lines are rebuilt only while the source label exists. After a final layout the label
            // is null, and the cached itemLines are measured again as they are.
            if (label != null) {
                if (layoutMode == 0) {
                    lines = new String[] { label };
                } else {
                    // Wrapping leaves 10 px text padding and any option or level width; the first
                    // wrapRows lines lose a further wrapIndent inside wrapLines.
                    int wrapWidth = viewWidth - 10 - itemWidth;
                    // wrapLines reads the static wrapFont and clears it afterwards, so it is set
                    // before every call. In this branch it is listFont.
                    wrapFont = layoutMode == 0 ? textFont : listFont;
                    lines = wrapLines(label, wrapWidth, wrapIndent, wrapRows);
                }
            }
            if (lines != null) {
                int textWidth = 0;
                for (int line = 0; line < lines.length; line++) {
                    String text = lines[line];
                    int lineWidth;
                    if (layoutMode == 0) {
                        lineWidth = textFont.textWidth(text);
                    } else {
                        lineWidth = listFont.textWidth(text);
                    }
                    // Lines beside the image count the indent in their width.
                    if (line < wrapRows) {
                        lineWidth += wrapIndent;
                    }
                    textWidth = Math.max(textWidth, lineWidth);
                }
                // Text width is capped to what is left of the view, and 10 px padding is added. On
                // a 222 px view with a 49 px level control, text gets at most 163 + 10 px.
                int min = Math.min(textWidth, viewWidth - itemWidth - 10);
                itemTextWidth[index] = min + 10;
                itemWidth += itemTextWidth[index];
                int textHeight;
                if (layoutMode == 0) {
                    textHeight = textFontHeight + 8;
                } else {
                    // Wrapped items are one line height of listFontHeight + 1 per line; three
                    // lines at 13 px give 42.
                    textHeight = listFontHeight * lines.length + 1 * lines.length;
                }
                itemHeight = Math.max(itemHeight, textHeight);
                if (!measureOnly) {
                    itemLabels[index] = null;
                }
                itemLines[index] = lines;
            } else if (itemImages[index] == null && itemSprites[index] == null) {
                itemHeight = 0;
            }
            // A mode 1 item with only an image is as wide as that image plus 10.
            if (layoutMode == 1 && lines == null) {
                itemWidth += iconWidth;
            }
            // In the final pass option and level items span the whole view width, so paintItem
            // right-aligns their controls at the view edge.
            if (!measureOnly && (itemTypes[index] == 5 || itemTypes[index] == 4)) {
                itemWidth = viewWidth;
            }
            // Every visible mode 0 item is exactly one row high, which scrollToItem relies on when
            // it divides by rowHeight.
            if (layoutMode == 0 && itemHeight > 0) {
                itemHeight = rowHeight;
            }
            itemLayout[(index << 2) + 2] = itemWidth;
            itemLayout[(index << 2) + 3] = itemHeight;
        }
        // With layout flag bit 1, each item is centered in the view: an 80 px item in a 222 px
        // view gets x = 71.
        for (int index = 0; index < itemCount; index++) {
            if ((layoutFlags & 1) != 0) {
                itemLayout[index << 2] = viewWidth - itemLayout[(index << 2) + 2] >> 1;
            }
        }
        // Lay out without arrows first, then again with room for the scroll arrows if needed
        boolean withArrows = false;
        do {
            if (withArrows) {
                // With arrows, the content moves down by paddingX. The up arrow is centered in
                // that band and the down arrow in the paddingY band below the view; with top 30
                // and paddingX 12, contentOffsetY is 42 and upArrowY is 36.
                contentOffsetY = top + paddingX;
                viewHeight = arrowViewHeight;
                arrowCenterX = this.width >> 1;
                upArrowY = contentOffsetY - paddingX + (paddingX >> 1);
                downArrowY = contentOffsetY + viewHeight + (paddingY >> 1);
            } else {
                viewHeight = fullViewHeight;
            }
            if (layoutMode == 1) {
                // Wrapped text is inset 4 px at top and bottom.
                contentOffsetY += 4;
                viewHeight -= 8;
                if (!measureOnly) {
                    boolean hasLines = false;
                    int index = itemCount;
                    while (--index >= 0) {
                        hasLines = hasLines || itemLines[index] != null;
                    }
                    // The view height is snapped to whole lines and the leftover is split above:
                    // with viewHeight 200 and 14 px lines, the offset grows by 2 and the height
                    // becomes 196.
                    if (hasLines) {
                        int lineHeight = listFontHeight + 1;
                        contentOffsetY += viewHeight % lineHeight >> 1;
                        viewHeight = viewHeight / lineHeight * lineHeight;
                    }
                }
            }
            int itemY = 0;
            for (int index = 0; index < itemCount; index++) {
                // Items are stacked from y 0. In mode 1 the running y is rounded up to whole
                // lines, so with 14 px lines an item ending at 30 moves the next one to 42.
                itemLayout[(index << 2) + 1] = itemY;
                itemY += itemLayout[(index << 2) + 3];
                if (layoutMode == 1 && itemY != 0) {
                    itemY = ((itemY - 1) / (listFontHeight + 1) + 1) * (listFontHeight + 1);
                }
            }
            if (itemCount > 0) {
                // Content height is the bottom edge of the last slot, which may be a 0-height
                // empty slot.
                contentHeight = itemLayout[(itemCount - 1 << 2) + 1] + itemLayout[(itemCount - 1 << 2) + 3];
            }
            if (withArrows) {
                withArrows = false;
            } else if (contentHeight > viewHeight) {
                withArrows = true;
            } else if (autoScroll) {
                if (layoutMode == 0 && arrowViewHeight / rowHeight >= 3) {
                    withArrows = true;
                } else if (layoutMode == 1 && arrowViewHeight / (listFontHeight + 1) >= 3) {
                    withArrows = true;
                }
            }
        } while (withArrows);
        if (measureOnly) {
            return;
        }
        // Whole rows visible, using the final view height.
        this.pageItemCount = this.viewHeight / this.rowHeight;
        if (this.layoutMode == 0) {
            // When mode 0 content must scroll, the part of the view below the last whole row is
            // split so the rows sit centered.
            if (this.viewHeight < this.contentHeight) {
                this.contentOffsetY += this.viewHeight - this.pageItemCount * this.rowHeight >> 1;
            }
        }
        // Placement: find the next selectable item after the cursor, then step back to the
        // previous selectable one. A selectable cursor stays put; with only items 2 and 4
        // selectable and the cursor at 0, next is 2 and previous wraps to 4.
        if (this.cursorIndex == -1) {
            this.cursorIndex = 0;
        }
        this.cursorIndex = this.findNextItem(this.cursorIndex);
        if (this.cursorIndex != -1) {
            this.cursorIndex = this.findPreviousItem(this.cursorIndex);
        }
        // Scrolling restarts from the top, then scrollToItem brings the cursor into view.
        this.scrollOffset = 0;
        if (this.cursorIndex != -1) {
            this.scrollToItem(this.cursorIndex);
        }
    }

    /**
     * Runs the final layout for the given size and stores x and y as the anchor that paint draws
     * at.
     */
    public final void resize(int x, int y, int menuWidth, int menuHeight) {
        this.anchorX = 0;
        this.anchorY = 0;
        computeLayout(menuWidth, menuHeight, false);
        this.anchorX = x;
        this.anchorY = y;
    }

    /**
     * Stops continuous scrolling, restarts the title scroll timer and returns both arrows to
     * animation 0. releaseKeys also re-registers the soft keys.
     */
    public final void reset() {
        releaseKeys();
        scrollDirection = 0;
        savedTitleStep = 0;
        upArrow.setAnimation(0, -1, true);
        downArrow.setAnimation(0, -1, true);
    }

    /**
     * Advances scrolling and animations; returns the pending key result, or null if there is none
     */
    public final int[] updateAnimation(int elapsed) {
        // Continuous scrolling only happens when the content is taller than the view.
        if (scrollDirection != 0 && this.contentHeight > this.viewHeight) {
            scrollAccum += elapsed;
            // Speed is one line height per 300 ms, and the unused time stays in scrollAccum. With
            // listFontHeight 13 and 50 ms: 50*14/300 = 2 px, and the accumulator keeps 50 -
            // 2*300/14 = 8 ms.
            int step = scrollAccum * (this.listFontHeight + 1) / 300;
            scrollAccum -= step * 300 / (this.listFontHeight + 1);
            if (scrollDirection == 2) {
                scrollOffset -= step;
            } else if (scrollDirection == 1) {
                scrollOffset += step;
            }
            // A key released before any step (phase 2) still moves once and then stops. Otherwise
            // the phase becomes 1, so a later release in handleKeyEvent stops the scroll at once.
            if (scrollPhase == 2) {
                scrollDirection = 0;
            } else {
                scrollPhase = 1;
            }
            // The offset is clamped to between 0 and contentHeight - viewHeight.
            scrollOffset = Math.max(scrollOffset, 0);
            this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewHeight);
        }
        if (this.hasTitle) {
            if (this.titleSprite != null) {
                titleSprite.update(elapsed);
            }
            String[] lines = null;
            if (titleLines != null) {
                lines = titleLines;
            }
            if (lines != null) {
                // The title and the selected item share animateScroll's working fields, so each
                // copies its own offset, direction and timer in and back out around the call.
                scrollAnimTimer = savedTitleStep;
                scrollAnimPos = savedTitleX;
                scrollAnimDir = savedTitleDir;
                // The visible title width is the smaller of the screen width minus both end caps
                // and the measured title width.
                animateScroll(elapsed, headerFont.textWidth(lines[0]), Math.min(screenWidth - frameSprites[7].getBox(0).width - frameSprites[8].getBox(0).width, titleTextWidth));
                savedTitleX = scrollAnimPos;
                savedTitleDir = scrollAnimDir;
                savedTitleStep = scrollAnimTimer;
            }
        }
        for (int index = 0; index < this.itemCount; index++) {
            if (itemSprites[index] != null) {
                itemSprites[index].update(elapsed);
            }
            if (optionSprites != null && optionSprites[index] != null) {
                optionSprites[index].update(elapsed);
            }
            // The shared frame sprites advance once per frame, during the cursor item's pass; with
            // no cursor they do not animate.
            if (index == cursorIndex) {
                for (int frame = 0; frame < frameSprites.length; frame++) {
                    if (frameSprites[frame] != null) {
                        frameSprites[frame].update(elapsed);
                    }
                }
            }
            if (index == cursorIndex && itemLines[index] != null) {
                scrollAnimTimer = savedItemScroll;
                String[] lines = itemLines[index];
                if (lines != null) {
                    scrollAnimPos = itemScrollX;
                    scrollAnimDir = itemScrollY;
                    // The selected label may scroll over its text width minus the 10 px padding;
                    // this width is measured with textFont in both modes.
                    animateScroll(elapsed, textFont.textWidth(lines[0]), itemTextWidth[index] - 10);
                    itemScrollX = scrollAnimPos;
                    itemScrollY = scrollAnimDir;
                }
                savedItemScroll = scrollAnimTimer;
            }
        }
        upArrow.update(elapsed);
        downArrow.update(elapsed);
        // In mode 1 each arrow shows animation 2 while scrolling its way and 0 otherwise. In mode
        // 0, handleKeyEvent starts animation 1 on a move, and it returns to 0 once finished.
        if (this.layoutMode == 1) {
            int animation;
            if ((animation = scrollDirection == 2 ? 2 : 0) != upArrow.getAnimation()) {
                upArrow.setAnimation(animation, -1, true);
            }
            if ((animation = scrollDirection == 1 ? 2 : 0) != downArrow.getAnimation()) {
                downArrow.setAnimation(animation, -1, true);
            }
        } else {
            if (upArrow.isFinished()) {
                upArrow.setAnimation(0, -1, true);
            }
            if (downArrow.isFinished()) {
                downArrow.setAnimation(0, -1, true);
            }
        }
        // A queued key result is handed out once and then cleared. The same array is reused, so
        // its values change with the next result.
        if (hasPendingResult) {
            hasPendingResult = false;
            return pendingResult;
        }
        return null;
    }

    /**
     * Draws the menu with its top-left at x, y, inset by borderWidth when bordered. The order is
     * title bar, background, border, title content, visible items, then arrows. Each part sets its
     * own clip, and the caller's clip is restored at the end.
     */
    public final void paintAt(Graphics graphics, int x, int y) {
        if (bordered) {
            x += borderWidth;
            y += borderWidth;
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
        int bodyWidth = this.width;
        int bodyHeight = this.height;
        // A title at the top is drawn across the screen at 0, 0; otherwise it sits at the menu
        // origin with the menu width.
        if (this.hasTitle) {
            if (this.titleAtTop) {
                barX = 0;
                barY = 0;
                barWidth = this.screenWidth;
            } else {
                barX = x;
                barY = y;
                barWidth = this.width;
            }
            barHeight = this.titleHeight;
        }
        // Only a text-only title gets the tiled bar: frame 6 repeats between caps 7 and 8. Without
        // frame sprites, a two-row-step gradient fills the bar.
        if (this.hasTitle && this.headerTiled && this.titleSprite == null && this.titleImage == null) {
            graphics.setClip(barX, barY, barWidth, barHeight);
            if (frameSprites != null) {
                int tileY = barY + (barHeight - frameSprites[6].getHeight()) / 2;
                int tileX = barX;
                int savedClipX = graphics.getClipX();
                int savedClipY = graphics.getClipY();
                int savedClipWidth = graphics.getClipWidth();
                int savedClipHeight = graphics.getClipHeight();
                // The tiles are clipped to the span between the caps so they do not overdraw
                // either end piece.
                graphics.setClip(barX + frameSprites[7].getWidth(), barY, barWidth - frameSprites[7].getWidth() - frameSprites[8].getWidth(), barHeight);
                while (tileX < barX + barWidth) {
                    frameSprites[6].draw(graphics, tileX, tileY);
                    tileX += frameSprites[6].getWidth();
                }
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                frameSprites[7].draw(graphics, barX, tileY);
                frameSprites[8].draw(graphics, barX + barWidth, tileY);
            } else {
                fillVerticalGradient(graphics, barX, barY, barWidth, barHeight, headerGradientTop, headerGradientBottom, 2);
            }
            // The background starts below the title bar, even when the bar was drawn at the screen
            // top.
            bodyY += barHeight;
            bodyHeight -= barHeight;
        }
        if (this.drawBackground) {
            graphics.setClip(bodyX, bodyY, bodyWidth, bodyHeight);
            if (highContrast) {
                // High contrast uses one fixed color; equal colors make fillVerticalGradient do a
                // single fill.
                fillVerticalGradient(graphics, bodyX, bodyY, bodyWidth, bodyHeight, 16777214, 16777214, 1);
            } else {
                fillVerticalGradient(graphics, bodyX, bodyY, bodyWidth, bodyHeight, backgroundTop, backgroundBottom, 1);
            }
        }
        if (this.bordered) {
            // When the title sits inside the menu, the border grows back up to enclose the title
            // bar too.
            if (!this.titleAtTop && this.headerTiled && this.titleSprite == null && this.titleImage == null) {
                bodyY -= barHeight;
                bodyHeight += barHeight;
            }
            int frameX = bodyX - this.borderWidth;
            int frameY = bodyY - this.borderWidth;
            int frameWidth = bodyWidth + (this.borderWidth << 1);
            int frameHeight = bodyHeight + (this.borderWidth << 1);
            int savedClipX = graphics.getClipX();
            int savedClipY = graphics.getClipY();
            int savedClipWidth = graphics.getClipWidth();
            int savedClipHeight = graphics.getClipHeight();
            // The sprite set is picked by highContrast. Indices 0 and 3 tile the top and bottom
            // edges, 6 and 7 the left and right edges, and 1, 2, 4 and 5 are the corners. A
            // missing set falls back to drawn rectangles.
            if ((!highContrast || focusBorderSprites != null) && (highContrast || borderSprites != null)) {
                if (highContrast) {
                    // Edge tiles are clipped to the frame's column or row so they do not run past
                    // the corners.
                    graphics.setClip(frameX, 0, frameWidth, Device.getHeight());
                    for (int tileX = frameX; tileX < frameX + frameWidth; tileX += focusBorderSprites[0].getWidth()) {
                        focusBorderSprites[0].draw(graphics, tileX, frameY);
                        focusBorderSprites[3].draw(graphics, tileX, frameY + frameHeight);
                    }
                    graphics.setClip(0, frameY, Device.getWidth(), frameHeight);
                    for (int tileY = frameY; tileY < frameY + frameHeight; tileY += focusBorderSprites[6].getHeight()) {
                        focusBorderSprites[6].draw(graphics, frameX, tileY);
                        focusBorderSprites[7].draw(graphics, frameX + frameWidth, tileY);
                    }
                    graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
                    focusBorderSprites[4].draw(graphics, frameX, frameY + frameHeight);
                    focusBorderSprites[5].draw(graphics, frameX + frameWidth, frameY + frameHeight);
                    focusBorderSprites[1].draw(graphics, frameX, frameY);
                    focusBorderSprites[2].draw(graphics, frameX + frameWidth, frameY);
                } else {
                    graphics.setClip(frameX, 0, frameWidth, Device.getHeight());
                    for (int tileX = frameX; tileX < frameX + frameWidth; tileX += borderSprites[0].getWidth()) {
                        borderSprites[0].draw(graphics, tileX, frameY);
                        borderSprites[3].draw(graphics, tileX, frameY + frameHeight);
                    }
                    graphics.setClip(0, frameY, Device.getWidth(), frameHeight);
                    for (int tileY = frameY; tileY < frameY + frameHeight; tileY += borderSprites[6].getHeight()) {
                        borderSprites[6].draw(graphics, frameX, tileY);
                        borderSprites[7].draw(graphics, frameX + frameWidth, tileY);
                    }
                    graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
                    borderSprites[4].draw(graphics, frameX, frameY + frameHeight);
                    borderSprites[5].draw(graphics, frameX + frameWidth, frameY + frameHeight);
                    borderSprites[1].draw(graphics, frameX, frameY);
                    borderSprites[2].draw(graphics, frameX + frameWidth, frameY);
                }
            } else {
                // Fallback frame: three nested rectangles in color 255 with a rectangle in the
                // background start color at inset 2.
                graphics.setClip(frameX, frameY, frameWidth, frameHeight);
                graphics.setColor(255);
                graphics.drawRect(frameX, frameY, frameWidth - 1, frameHeight - 1);
                graphics.drawRect(frameX + 1, frameY + 1, frameWidth - 3, frameHeight - 3);
                graphics.drawRect(frameX + 3, frameY + 3, frameWidth - 7, frameHeight - 7);
                graphics.setColor(backgroundTop);
                graphics.drawRect(frameX + 2, frameY + 2, frameWidth - 5, frameHeight - 5);
            }
            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        int listY = y;
        if (this.hasTitle) {
            // Index -2 makes the icon and text painters draw the title instead of an item.
            int titleX = barX + this.titleOffsetX;
            graphics.setClip(titleX, barY, barWidth, this.titleHeight);
            int textWidth = this.titleTextWidth;
            int iconWidth = this.titleIconWidth;
            paintItemIcon(graphics, -2, titleX, barY, iconWidth, barHeight);
            // paintItemText adds 5 px, so 5 is taken off the start here and 10 added to the width.
            // The text start is at least titleTextX and at least the end of the icon.
            paintItemText(graphics, -2, Math.max(this.titleTextX, titleX + iconWidth) - 5, barY,
                    Math.min(this.screenWidth - frameSprites[7].getBox(0).width - frameSprites[8].getBox(0).width, textWidth) + 10, barHeight);
            listY += this.titleHeight;
        }
        graphics.setClip(x, listY, this.width, this.height - this.titleHeight);
        // With layout flag bit 2, short content is centered vertically: a 120 px list in a 200 px
        // view moves down 40.
        if ((this.layoutFlags & 2) != 0 && this.contentHeight < this.viewHeight) {
            y += this.viewHeight - this.contentHeight >> 1;
        }
        if (this.layoutMode == 0) {
            for (int index = 0; index < this.itemCount; index++) {
                int itemX = x + this.contentOffsetX + this.itemLayout[index << 2];
                int itemY = this.itemLayout[(index << 2) + 1] - this.scrollOffset;
                int itemWidth = this.itemLayout[(index << 2) + 2];
                int itemHeight = this.itemLayout[(index << 2) + 3];
                // Mode 0 draws only rows that fit completely inside the view; partial rows at the
                // edges are skipped.
                if (itemY >= 0 && itemY + itemHeight <= this.viewHeight) {
                    int drawY = itemY + (y + this.contentOffsetY);
                    graphics.setClip(x + this.contentOffsetX, y + this.contentOffsetY, this.viewWidth, this.viewHeight);
                    this.paintItem(graphics, index, itemX, drawY, itemWidth, itemHeight, x);
                }
            }
        } else if (this.layoutMode == 1) {
            for (int index = 0; index < this.itemCount; index++) {
                int itemX = this.contentOffsetX + this.itemLayout[index << 2];
                int itemY = this.contentOffsetY + this.itemLayout[(index << 2) + 1] - this.scrollOffset;
                int itemWidth = this.itemLayout[(index << 2) + 2];
                int itemHeight = this.itemLayout[(index << 2) + 3];
                // Mode 1 draws any item overlapping the view and lets the clip cut partial lines.
                if (itemY + itemHeight >= this.contentOffsetY && itemY < this.contentOffsetY + this.viewHeight) {
                    graphics.setClip(x + this.contentOffsetX, y + this.contentOffsetY, this.viewWidth, this.viewHeight);
                    this.paintItem(graphics, index, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }
        }
        // An arrow shows while there is more content in its direction, or while it plays animation
        // 1 after a cursor move.
        boolean canScrollUp = this.scrollOffset > 0;
        boolean canScrollDown = this.scrollOffset + this.viewHeight < this.contentHeight;
        boolean showUpArrow = canScrollUp || upArrow.getAnimation() == 1;
        boolean showDownArrow = canScrollDown || downArrow.getAnimation() == 1;
        if (showUpArrow) {
            int arrowX = x + this.arrowCenterX;
            int arrowY = y + this.upArrowY;
            int left = arrowX - (upArrow.getWidth() >> 1);
            int top = arrowY - (upArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            upArrow.draw(graphics, left + upArrow.getOffsetX(), top + upArrow.getOffsetY());
        }
        if (showDownArrow) {
            int arrowX = x + this.arrowCenterX;
            int arrowY = y + this.downArrowY;
            int left = arrowX - (downArrow.getWidth() >> 1);
            int top = arrowY - (downArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.draw(graphics, left + downArrow.getOffsetX(), top + downArrow.getOffsetY());
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws at the anchor stored by resize.
     */
    public final void paint(Graphics graphics) {
        this.paintAt(graphics, this.anchorX, this.anchorY);
    }

    /**
     * Handles a key event (0 = pressed, 1 = released, 3 = soft key)
     */
    public final void handleKeyEvent(int keyCode, int eventType) {
        int result = -1;
        if (!hasPendingResult) {
            switch (eventType) {
                // In mode 0 the second soft key gives 0. The first soft key on an item whose style
                // is not 1 advances an option or level and gives 1. In mode 1 any soft key event
                // gives 0.
                case 3: {
                    if (this.layoutMode == 0) {
                        if (keyCode == this.softKeyCodes[1]) {
                            result = 0;
                        }
                        if (this.cursorIndex != -1 && this.itemStyles[this.cursorIndex] != 1 && keyCode == this.softKeyCodes[0]) {
                            if (this.itemTypes[this.cursorIndex] == 4 || this.itemTypes[this.cursorIndex] == 5) {
                                // The modulo wraps: an option item with 3 values at index 2 goes
                                // back to 0, and a level item at its maximum returns to 0.
                                this.selectedIndexes[this.cursorIndex] = (this.selectedIndexes[this.cursorIndex] + 1) % this.optionCounts[this.cursorIndex];
                            }
                            result = 1;
                        }
                        break;
                    }
                    result = 0;
                    break;
                }
                case 1: {
                    // Release stops a scroll that has already moved; if no step has happened yet,
                    // it marks the release so updateAnimation moves once before stopping.
                    if (this.scrollPhase == 1) {
                        this.scrollDirection = 0;
                        break;
                    }
                    this.scrollPhase = 2;
                    break;
                }
                case 0: {
                    // Actions 52 and 54 step the selected option or level down or up. Levels are
                    // clamped to 0 to count - 1, and options wrap: with 3 options, 0 - 1 becomes
                    // (-1 + 3) % 3 = 2.
                    int action = Device.getKeyAction(keyCode);
                    if (this.layoutMode == 0 && this.cursorIndex != -1 && (this.itemTypes[this.cursorIndex] == 4 || this.itemTypes[this.cursorIndex] == 5) && this.itemStyles[this.cursorIndex] != 1) {
                        int previous = this.selectedIndexes[this.cursorIndex];
                        if (action == 52) {
                            this.selectedIndexes[this.cursorIndex]--;
                        } else if (action == 54) {
                            this.selectedIndexes[this.cursorIndex]++;
                        }
                        if (this.itemTypes[this.cursorIndex] == 4) {
                            this.selectedIndexes[this.cursorIndex] = Math.max(Math.min(this.selectedIndexes[this.cursorIndex], this.optionCounts[this.cursorIndex] - 1), 0);
                        } else {
                            this.selectedIndexes[this.cursorIndex] = (this.selectedIndexes[this.cursorIndex] + this.optionCounts[this.cursorIndex]) % this.optionCounts[this.cursorIndex];
                        }
                        if (this.selectedIndexes[this.cursorIndex] != previous) {
                            result = 1;
                        }
                    }
                    // Action 53 gives 1 on a type 0 item and advances an option or level item. In
                    // mode 1 it reports 0 with the first soft key's code, as if that key were
                    // pressed.
                    if (action == 53) {
                        if (this.layoutMode == 0) {
                            if (this.cursorIndex != -1 && this.itemStyles[this.cursorIndex] != 1) {
                                if (this.itemTypes[this.cursorIndex] == 0) {
                                    result = 1;
                                    break;
                                }
                                if (this.itemTypes[this.cursorIndex] != 5 && this.itemTypes[this.cursorIndex] != 4) break;
                                this.selectedIndexes[this.cursorIndex] = (this.selectedIndexes[this.cursorIndex] + 1) % this.optionCounts[this.cursorIndex];
                                result = 1;
                            }
                            break;
                        }
                        result = 0;
                        keyCode = this.softKeyCodes[0];
                        break;
                    }
                    if (action == 50) {
                        if (this.layoutMode == 0) {
                            // findPreviousItem wraps, so from the first selectable item the cursor
                            // goes to the last. The arrow animation plays only while content
                            // remains above, and releaseKeys re-registers soft keys for the new
                            // item.
                            int previous = this.findPreviousItem(this.cursorIndex);
                            if (previous != -1) {
                                this.scrollToItem(previous);
                                if (this.scrollOffset > 0) {
                                    upArrow.setAnimation(1, 1, true);
                                }
                                this.releaseKeys();
                            }
                            break;
                        }
                        if (this.layoutMode == 1) {
                            // Mode 1 has no cursor; pressing starts a continuous upward scroll,
                            // which updateAnimation drives until release.
                            this.scrollDirection = 2;
                            this.scrollPhase = 0;
                        }
                        break;
                    }
                    if (action == 56) {
                        if (this.layoutMode == 0) {
                            // Mirror of the previous-item case: the cursor wraps from the last
                            // selectable item to the first, and the down arrow animates while
                            // content remains below.
                            int next = this.findNextItem(this.cursorIndex);
                            if (next != -1) {
                                this.scrollToItem(next);
                                if (this.scrollOffset + this.viewHeight < this.contentHeight) {
                                    downArrow.setAnimation(1, 1, true);
                                }
                                this.releaseKeys();
                            }
                            break;
                        }
                        if (this.layoutMode == 1) {
                            this.scrollDirection = 1;
                            this.scrollPhase = 0;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (result != -1) {
            hasPendingResult = true;
            pendingResult[0] = result;
            if (result == 1) {
                // A result of 1 reports the cursor item's stored result value; any other result
                // reports the key code.
                pendingResult[1] = this.itemResults[this.cursorIndex];
                return;
            }
            pendingResult[1] = keyCode;
        }
    }

    /**
     * Moves the cursor to the first selectable item at or after index and resets its label scroll.
     * It then scrolls by whole rows so the item sits near the middle of the page. If no item is
     * selectable, the cursor becomes -1 and the scroll is left alone.
     */
    public final void scrollToItem(int index) {
        this.cursorIndex = this.findNextItem(index - 1);
        if (this.cursorIndex == -1) {
            return;
        }
        this.savedItemScroll = 0;
        this.itemScrollX = 0;
        this.itemScrollY = 0;
        if (this.contentHeight > this.viewHeight) {
            int firstRow = this.scrollOffset / this.rowHeight;
            int totalRows = this.contentHeight / this.rowHeight;
            int itemRow = this.itemLayout[(index << 2) + 1] / this.rowHeight;
            // With 5 rows per page, the item on row 10 and the view at row 0: max(0, 10 - 2) = 8,
            // min(8, 10 - 2) = 8. It is then clamped to 0 to totalRows - 5, giving offset 8 *
            // rowHeight.
            int row = Math.max(firstRow, itemRow - (this.pageItemCount >> 1));
            row = Math.min(row, itemRow - (this.pageItemCount - 1 >> 1));
            row = Math.max(row, 0);
            row = Math.min(row, totalRows - this.pageItemCount);
            this.scrollOffset = row * this.rowHeight;
        } else {
            this.scrollOffset = 0;
        }
        this.itemScrollY = 0;
        this.itemScrollX = 0;
    }

    /**
     * Fills in strips of step rows. Each strip's color is interpolated with offset / (height - 1),
     * so the first strip gets topColor. With height 5, step 2 and red channels 0 to 200, the
     * strips at offsets 0, 2 and 4 get 0, 100 and 200, and the last strip is one row. When the
     * colors differ, height must be above 1.
     */
    public static void fillVerticalGradient(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor, int step) {
        if (topColor != bottomColor) {
            int red = topColor >> 16 & 255;
            int green = topColor >> 8 & 255;
            int blue = topColor & 255;
            int redDelta = (bottomColor >> 16 & 255) - red;
            int greenDelta = (bottomColor >> 8 & 255) - green;
            int blueDelta = (bottomColor & 255) - blue;
            int offset = 0;
            while (offset < height) {
                if (offset + step > height) {
                    // The last strip is shortened so the fill ends exactly at height.
                    step = height - offset;
                }
                graphics.setColor(red + offset * redDelta / (height - 1), green + offset * greenDelta / (height - 1), blue + offset * blueDelta / (height - 1));
                graphics.fillRect(x, y + offset, width, step);
                offset += step;
            }
        } else {
            graphics.setColor(topColor);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Same as fillVerticalGradient, but with strips of step columns interpolated over width - 1
     * from left to right.
     */
    public static void fillHorizontalGradient(Graphics graphics, int x, int y, int width, int height, int leftColor, int rightColor, int step) {
        if (leftColor != rightColor) {
            int red = leftColor >> 16 & 255;
            int green = leftColor >> 8 & 255;
            int blue = leftColor & 255;
            int redDelta = (rightColor >> 16 & 255) - red;
            int greenDelta = (rightColor >> 8 & 255) - green;
            int blueDelta = (rightColor & 255) - blue;
            int offset = 0;
            while (offset < width) {
                if (offset + step > width) {
                    step = width - offset;
                }
                graphics.setColor(red + offset * redDelta / (width - 1), green + offset * greenDelta / (width - 1), blue + offset * blueDelta / (width - 1));
                graphics.fillRect(x + offset, y, step, height);
                offset += step;
            }
        } else {
            graphics.setColor(leftColor);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Word-wraps text with the given font
     */
    public static String[] wrapText(String text, TextStyle font, int maxWidth) {
        wrapFont = font;
        return wrapLines(text, maxWidth, 0, 0);
    }

    /**
     * Animates the scroll position for a line
     * @param elapsed Number of milliseconds that have passed since the last frame
     * @param textWidth Total width of the string being animated
     * @param visibleWidth Width visible onscreen
     */
    private void animateScroll(int elapsed, int textWidth, int visibleWidth) {
        int overflow = textWidth - visibleWidth;
        if (overflow <= 0) {
            this.scrollAnimPos = 0;
            return;
        }
        overflow += 25;
        this.scrollAnimTimer -= elapsed;
        while (this.scrollAnimTimer < 0) {
            if (this.scrollAnimDir == 1) {
                ++this.scrollAnimPos;
            } else {
                --this.scrollAnimPos;
            }
            if (this.scrollAnimPos > overflow) {
                this.scrollAnimPos = overflow;
                this.scrollAnimDir = 0;
            } else if (this.scrollAnimPos < -25) {
                this.scrollAnimPos = -25;
                this.scrollAnimDir = 1;
            }
            this.scrollAnimTimer += 40;
        }
    }

    /**
     * Paints an item
     * @param index Item index
     * @param x X position
     * @param y Y position
     * @param itemWidth Item width
     * @param itemHeight Item height
     * @param originX Horizontal position of the menu
     */
    private void paintItem(Graphics g, int index, int x, int y, int itemWidth, int itemHeight, int originX) {
        int textWidth = itemTextWidth[index];
        int labelWidth = itemLabelWidth[index];
        // Mode 1 text items indent their lines beside the image in paintItemText, so the text
        // starts at x.
        if (layoutMode == 1 && textWidth > 0) {
            labelWidth = 0;
        } else if (layoutMode == 0 && index == cursorIndex) {
            // Cursor bar
            if (frameSprites != null) {
                // The cursor bar tiles frame 0 across the full view width between caps 1 and 2;
                // without frame sprites it is a solid rectangle in cursorColor.
                int tileX = originX + contentOffsetX;
                int clipY = g.getClipY();
                int clipH = g.getClipHeight();
                g.setClip(tileX + frameSprites[1].getWidth(), clipY,
                        viewWidth - frameSprites[1].getWidth() - frameSprites[2].getWidth(), clipH);
                while (tileX < originX + contentOffsetX + viewWidth) {
                    frameSprites[0].draw(g, tileX, y);
                    tileX += frameSprites[0].getWidth();
                }
                // The clip is widened horizontally to the screen so the caps at both ends can draw
                // outside the tiled span.
                g.setClip(0, clipY, Device.getWidth(), clipH);
                frameSprites[1].draw(g, originX + contentOffsetX, y);
                frameSprites[2].draw(g, originX + contentOffsetX + viewWidth, y);
            } else {
                g.setColor(cursorColor);
                g.fillRect(originX + contentOffsetX, y, viewWidth, itemHeight);
            }
        } else if (layoutMode == 0 && textWidth > 0 && frameSprites != null) {
            // Bar behind unselected items with text
            int tileX = originX + contentOffsetX;
            // Unselected text items use frames 3 to 5 in the same tile-and-cap pattern as the
            // cursor bar.
            int clipY = g.getClipY();
            int clipH = g.getClipHeight();
            g.setClip(tileX + frameSprites[4].getWidth(), clipY,
                    viewWidth - frameSprites[4].getWidth() - frameSprites[5].getWidth(), clipH);
            while (tileX < originX + contentOffsetX + viewWidth) {
                frameSprites[3].draw(g, tileX, y);
                tileX += frameSprites[3].getWidth();
            }
            g.setClip(0, clipY, Device.getWidth(), clipH);
            frameSprites[4].draw(g, originX + contentOffsetX, y);
            frameSprites[5].draw(g, originX + contentOffsetX + viewWidth, y);
        }
        // The icon uses the item's own icon width even in mode 1, while the text offset uses
        // labelWidth.
        paintItemIcon(g, index, x, y, itemLabelWidth[index], itemHeight);
        paintItemText(g, index, x + labelWidth, y, textWidth, itemHeight);

        if (itemTypes[index] == 5) {
            int optionLabelWidth = labelWidths[index];
            int iconWidth = iconWidths[index];
            // Option controls are right-aligned: the icon column and then the label end at x +
            // itemWidth.
            int optionX = x + itemWidth - optionLabelWidth - iconWidth;
            int selectedIndex = selectedIndexes[index];
            Image optionImage;
            if (optionImages[index] != null && (optionImage = optionImages[index][selectedIndex]) != null) {
                // Anchor 3 is HCENTER | VCENTER, so the icon is centered in its column and in the
                // row.
                g.drawImage(optionImage, optionX + (iconWidth >> 1), y + (itemHeight >> 1), 3);
            }
            if (optionSprites[index] != null) {
                Sprite optionSprite = optionSprites[index];
                if (selectedIndex != optionSprite.getAnimation()) {
                    optionSprite.setAnimation(selectedIndex, -2, true);
                }
                optionSprite.draw(g, optionX + optionSprite.getOffsetX() + (iconWidth - optionSprite.getWidth() >> 1), y + optionSprite.getOffsetY() + (itemHeight - optionSprite.getHeight() >> 1));
            }
            String optionLabel;
            if (optionLabels[index] != null && (optionLabel = optionLabels[index][selectedIndex]) != null) {
                // The label starts 5 px after the icon column and is centered vertically; anchor
                // 20 is TOP | LEFT.
                int labelX = optionX + iconWidth + 5;
                int labelY = y + (itemHeight - textFontHeight >> 1);
                textFont.drawText(g, optionLabel, labelX, labelY, 20);
            }
            return;
        }
        if (itemTypes[index] == 4) {
            // Level shown as bars of rising height, filled up to the selected level
            int barsX = x + itemWidth - labelWidths[index] - iconWidths[index];
            int levels = optionCounts[index] - 1;
            int level = selectedIndexes[index];
            // Bar b starts at barsX + (b - 1)*10 + 3 and is (textFontHeight - 4)*b/levels high.
            // With font 14 and 4 levels, the heights are 2, 5, 7 and 10. Bars up to the selected
            // level use the first color and the rest use 0.
            for (int bar = 1; bar <= levels; bar++) {
                int barX = barsX + (bar - 1) * 10 + 5 - 2;
                int baseY = y + (itemHeight + textFontHeight >> 1) - 2;
                int barHeight = (textFontHeight - 4) * bar / levels;
                if (level >= bar) {
                    g.setColor(16711680);
                } else {
                    g.setColor(0);
                }
                g.fillRect(barX, baseY - barHeight, 9, barHeight);
            }
        }
    }

    /**
     * Paints the image and sprite of an item, or of the title when index is -2
     */
    private void paintItemIcon(Graphics g, int index, int x, int y, int w, int h) {
        boolean isTitle = index == -2;
        int frame;
        if (!isTitle && layoutMode != 1) {
            if (itemStyles[index] == 0) {
                frame = cursorIndex == index ? 1 : 0;
            } else {
                frame = 2;
            }
            if ((itemTypes[index] == 5 || itemTypes[index] == 4) && selectedIndexes[index] == 0) {
                frame = 3;
            }
        } else {
            frame = 0;
        }
        Image icon = null;
        if (isTitle) {
            icon = titleImage;
        } else if (itemImages[index] != null) {
            icon = itemImages[index][frame];
        }
        if (icon != null) {
            int iconX = x + (w - icon.getWidth() >> 1);
            int iconY = y;
            // When a mode 1 item has more lines than image rows, the image is centered in its rows
            // block. With 3 rows of 14 px the block is 41, so a 30 px image moves down 5.
            // Otherwise it stays at the top.
            if (!isTitle && layoutMode != 0) {
                if (itemLines[index] != null && itemLines[index].length > itemImageRows[index]) {
                    int cellHeight = itemImageRows[index] * (listFontHeight + 1) - 1;
                    if (icon.getHeight() > cellHeight) {
                        ++cellHeight;
                    }
                    iconY += cellHeight - icon.getHeight() >> 1;
                }
            } else {
                // The title and mode 0 icons are centered in the row height.
                iconY += h - icon.getHeight() >> 1;
            }
            g.drawImage(icon, iconX, iconY, 20);
        }
        Sprite sprite;
        if (isTitle) {
            sprite = titleSprite;
        } else {
            sprite = itemSprites[index];
        }
        if (sprite != null) {
            // The animation is switched only when it differs, so a running animation is not
            // restarted every frame.
            if (frame != sprite.getAnimation()) {
                sprite.setAnimation(frame, -2, true);
            }
            int spriteX = x + (w - sprite.getWidth() >> 1);
            int spriteY = y;
            if (!isTitle && layoutMode != 0) {
                if (itemLines[index] != null && itemLines[index].length > itemImageRows[index]) {
                    int cellHeight = itemImageRows[index] * (listFontHeight + 1) - 1;
                    if (sprite.getHeight() > cellHeight) {
                        ++cellHeight;
                    }
                    spriteY += cellHeight - sprite.getHeight() >> 1;
                }
            } else {
                spriteY += h - sprite.getHeight() >> 1;
            }
            sprite.draw(g, spriteX + sprite.getOffsetX(), spriteY + sprite.getOffsetY());
        }
    }

    /**
     * Paints the text for an item, or for the title when index is -2
     */
    private void paintItemText(Graphics g, int index, int x, int y, int w, int h) {
        String[] lines;
        if (index == -2) {
            lines = titleLines;
        } else {
            lines = itemLines[index];
        }
        if (lines != null) {
            int textX = x + 5;
            int fontHeight = listFontHeight;
            TextStyle font = listFont;
            if (index == -2) {
                fontHeight = headerFontHeight;
                font = headerFont;
            } else if (layoutMode == 0) {
                fontHeight = textFontHeight;
                font = textFont;
            }
            if (index != -2 && layoutMode == 1) {
                int lineSpacing = fontHeight + 1;
                int drawY = y;
                int clipY = g.getClipY();
                int clipH = g.getClipHeight();
                // Only the lines inside the clip area are drawn
                int startLine = 0;
                if (drawY < clipY) {
                    startLine = (clipY - drawY) / lineSpacing;
                }
                int remaining = clipY + clipH - (drawY + startLine * lineSpacing);
                int endLine = Math.min(startLine + (remaining == 0 ? 0 : (remaining - 1) / lineSpacing + 1), itemLines[index].length);
                int imageWidth = 0;
                int imageLines = 0;
                if (layoutMode == 1) {
                    imageWidth = itemLabelWidth[index];
                    imageLines = itemImageRows[index];
                }
                for (int l = startLine; l < endLine; ++l) {
                    String label = itemLines[index][l];
                    int x2 = textX;
                    int y2 = drawY + lineSpacing * l;
                    // Lines beside the image move right by the image width. With flag bit 1, other
                    // lines are centered, and the -5 cancels the 5 px text padding.
                    if (l < imageLines) {
                        x2 += imageWidth;
                    } else if ((layoutFlags & 1) != 0) {
                        x2 += (w - font.textWidth(label) >> 1) - 5;
                    }
                    font.drawText(g, label, x2, y2, 20);
                }
            } else {
                int ty = y + (h - fontHeight >> 1);
                int textWidth = font.textWidth(lines[0]);
                // The line fits if it is within w minus the 10 px padding; otherwise it is clipped
                // and scrolled.
                boolean fits = textWidth <= w - 10;
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                if (!fits) {
                    // Clip to the text area and shift by the scroll offset
                    int ex = cx + cw;
                    int ey = cy + ch;
                    // The new clip is the current clip intersected with the text box. The max
                    // terms keep the width and height from going negative when they do not
                    // overlap.
                    int ltx = Math.max(cx, textX);
                    int lty = Math.max(cy, y);
                    g.setClip(ltx, lty, Math.max(ltx, Math.min(ex, textX + (w - 10))) - ltx,
                            Math.max(lty, Math.min(ey, y + h)) - lty);
                    if (index == -2) {
                        if (savedTitleX >= 0) {
                            // The title shift is capped at the overflow against the screen width
                            // minus both caps.
                            textX -= Math.min(textWidth - (screenWidth - frameSprites[7].getBox(0).width - frameSprites[8].getBox(0).width), savedTitleX);
                        }
                    } else if (index == cursorIndex && itemScrollX >= 0) {
                        // Only the cursor item's label scrolls, capped at its overflow beyond
                        // itemTextWidth - 10.
                        textX -= Math.min(textWidth - (itemTextWidth[index] - 10), itemScrollX);
                    }
                }
                if (FlowHandler.lastScreenId == 0 && index == 4) {
                    // On screen 0 the fifth item is drawn in red
                    try {
                        // A small monospace font is created on each draw. If drawing throws, the
                        // trace is printed and the line is not drawn.
                        Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        TextStyle redStyle = new TextStyle(smallFont, 0, 16711680);
                        redStyle.drawText(g, lines[0], textX, ty, 20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    font.drawText(g, lines[0], textX, ty, 20);
                }
                // Restores the clip saved before the scroll clipping.
                g.setClip(cx, cy, cw, ch);
            }
        }
    }

    /**
     * Releases the soft keys and resets label scrolling
     */
    private void releaseKeys() {
        Device.reset();
        int style = 0;
        if (itemStyles != null && cursorIndex < itemStyles.length && cursorIndex != -1) {
            style = itemStyles[cursorIndex];
        }
        if (softKeyCodes[0] != -1 && style != 1) {
            Device.setOption(softKeyCodes[0], 0);
        }
        if (softKeyCodes[1] != -1) {
            Device.setOption(softKeyCodes[1], 0);
        }
        if (this.layoutMode == 1) {
            this.scrollOffset = 0;
        }
        this.savedItemScroll = 0;
    }

    /**
     * Returns the next selectable item, wrapping around if the index exceeds the item count
     */
    private int findNextItem(int i) {
        if (itemCount == 0) {
            return -1;
        }
        int checked = itemCount;
        while (checked-- > 0) {
            if (this.isSelectable(i = (i + 1) % this.itemCount)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the previous selectable item, wrapping around if the index falls below zero
     */
    private int findPreviousItem(int i) {
        if (itemCount == 0) {
            return -1;
        }
        if (i == -1) {
            i = 0;
        }
        int checked = itemCount;
        while (checked-- > 0) {
            if (this.isSelectable(i = (i + this.itemCount - 1) % this.itemCount)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns whether an item can be selected by the cursor
     */
    private boolean isSelectable(int x) {
        if (itemTypes[x] != 0 && itemTypes[x] != 4 && itemTypes[x] != 5) {
            return false;
        }
        return true;
    }

    /**
     * Word-wraps text to fit within a certain width using wrapFont
     * @param text Text to wrap
     * @param w Maximum line width, in pixels
     * @param lineShift Number of pixels to subtract from the first lines (leaves room for icons)
     * @param shiftedLines Number of lines to subtract the shift from
     * @return Lines of text
     */
    private static String[] wrapLines(String text, int w, int lineShift, int shiftedLines) {
        // Break characters are used only when a line has no space; the break comes right after
        // them.
        char[] extendedLineBreaks = new char[]{'.', '/'};
        // Fonts with a border lose 2 px of line width.
        int available = w - (ListMenu.wrapFont.hasBorder ? 2 : 0);
        int textEnd = 0;
        int end = 0;
        int textLength = text.length();
        Vector lines = new Vector();
        int lineCount = 0;
        // Empty text yields a single empty line, because the loop below does not run.
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (end < textLength) {
            // Text is split into segments at the two-character sequence backslash then n (the
            // literal is an escaped backslash, not a newline), and each segment is wrapped on its
            // own.
            if ((end = text.indexOf("\\n", textEnd)) == -1) {
                end = textLength;
            }
            boolean foundLast = false;
            while (!foundLast) {
                int c = textEnd;
                int lineWidth = 0;
                int lastSpaceIndex = -1;
                int pixelsLeft = available;
                // The first shiftedLines lines are narrower by lineShift to leave room for the
                // image beside them.
                if (lineCount < shiftedLines) {
                    pixelsLeft -= lineShift;
                }
                // Characters are added until the width passes the limit, so c ends one past the
                // first character that overflows.
                while (lineWidth <= pixelsLeft && c < end) {
                    char ch = text.charAt(c);
                    lineWidth += ListMenu.wrapFont.font.charWidth(ch);
                    ++c;
                    if (ch == ' ') {
                        lastSpaceIndex = c;
                    }
                }
                if (c == end && lineWidth <= pixelsLeft) {
                    foundLast = true;
                } else if (lastSpaceIndex != -1) {
                    // lastSpaceIndex is one past the space, so the line ends just before it; the
                    // space is skipped below.
                    c = lastSpaceIndex - 1;
                } else {
                    // No space: break after a '.' or '/' if there is one
                    --c;
                    boolean found = false;
                    for (int pos = c; pos > textEnd && !found; pos--) {
                        char ch = text.charAt(pos);
                        int breakIndex = extendedLineBreaks.length;
                        while (--breakIndex >= 0 && !found) {
                            if (ch == extendedLineBreaks[breakIndex]) {
                                c = pos + 1;
                                found = true;
                            }
                        }
                    }
                }
                lines.addElement(text.substring(textEnd, c));
                ++lineCount;
                // At the end of a segment, the two characters of the break sequence are skipped.
                if (foundLast && c < textLength) {
                    c += 2;
                } else if (lastSpaceIndex != -1) {
                    ++c;
                }
                textEnd = c;
            }
        }
        String[] finalLines = new String[lines.size()];
        for (int line = 0; line < finalLines.length; line++) {
            finalLines[line] = (String) lines.elementAt(line);
        }
        // Cleared after each call, so callers must assign wrapFont before every wrap.
        wrapFont = null;
        return finalLines;
    }

    /**
     * Clears every slot through removeItem, which releases the item and option sprites, then
     * releases the title sprite. The shared static arrows are left as they are.
     */
    public final void dispose() {
        if (this.itemTypes != null) {
            for (int index = 0; index < this.itemCount; index++) {
                this.removeItem(index);
            }
        }
        if (this.titleSprite != null) {
            this.titleSprite.release();
        }
    }
}

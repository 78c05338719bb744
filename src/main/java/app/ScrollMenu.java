/*
 * Draws a vertical text menu on a MIDP Graphics canvas and tracks which entry is selected or
 * focused, with three paint methods reading the same item data. The constructor breaks each item
 * into display lines in the lines Vector, indexed per item by lineStarts and lineCounts. In text
 * mode it instead flattens all parts into lineArray for a page-scrolled text view. paint draws a
 * plain, compact or wrapped list or the text view; paintScrolling draws the wrapped list around
 * focusIndex and moves topIndex while drawing; paintCentered centres every item on screen.
 * selectNext and selectPrevious move selected (or firstLine in text mode), moveFocusUp and
 * moveFocusDown move focusIndex and topIndex, and the paint calls advance animation counters, so
 * each call is one frame.
 */
package app;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is public or package-private and read directly by the paint methods, so a field
 * changed between two paints takes effect on the next frame.
 */
public final class ScrollMenu {
    /**
     * Raw item strings; the list views draw the text FontRenderer.translate returns and fall back
     * to the raw string when that result trims to empty.
     */
    public String[] items = null;
    /**
     * Optional per-item suffix, appended after two spaces when both the entry and its translated
     * form are non-empty; no method here assigns it except release, which clears it.
     */
    String[] hints = null;
    /**
     * Index drawn as selected by paint and paintCentered; selectNext and selectPrevious keep it in
     * 0 to items.length - 1 by wrapping at both ends.
     */
    public int selected = 0;
    public String leftLabel = "";
    public String rightLabel = "";
    public Image background;
    public Image tile;
    public Image arrowUp;
    public Image arrowDown;
    public Image textBar;
    public Image lightOn;
    public Image lightRed;
    /**
     * Switches paint to the layout centred on clipWidth / 4 - 4, with sliding text bars and light
     * images, and leaves out the rounded panel.
     */
    public boolean compact = false;
    public boolean numbered = false;
    public boolean fixedSpacing = false;
    public boolean plainCursor = false;
    public boolean wrapped = false;
    /**
     * 0 while the text bars slide in, 1 once they rest; resetPhase puts it back to 0 so the slide
     * plays again.
     */
    public int animPhase = 0;
    /**
     * x of the top sliding bar, raised by 10 on each compact paint in phase 0; it starts at -100
     * and is set back to -100 when a slide ends.
     */
    public short animX = (short)-100;
    /**
     * Vertical shift applied to the four decorative arrows; it takes the values 0, 39 and 78 and
     * returns to 0 on reaching 117.
     */
    short arrowOffset = 0;
    /**
     * Frame counter for the arrows; arrowOffset only changes on frames where it is a multiple of
     * 10.
     */
    short arrowTick = 0;
    /**
     * With split in paintScrolling or centeredLayout in paintCentered, mode 1 replaces the text of
     * item 2 with FontRenderer.getString(87).
     */
    public int mode;
    /**
     * When set, paintScrolling applies no row limit and never changes topIndex or visibleCount;
     * moveFocusUp also places topIndex one item higher when wrapping.
     */
    public boolean split = false;
    /**
     * Added to originY by every paint and paintCentered call, and to the drawing base in
     * paintScrolling; it starts at 0 and no method here changes it.
     */
    int offsetY = 0;
    /**
     * Character limit passed to FontRenderer.wrapText; the constructor wraps any translated item
     * at least this long.
     */
    int wrapWidth;
    /**
     * Drives the pulse of the selection markers; it advances once per selected line drawn, not
     * once per frame.
     */
    int tickCounter = 0;
    /**
     * Set true by the constructor and cleared by no method here; gates the footer labels in all
     * three paint methods.
     */
    boolean showFooter;
    /**
     * Number of items the wrapped views try to show from topIndex; paintScrolling lowers it below
     * baseVisible when multi-line items use up rows.
     */
    int visibleCount = 0;
    /**
     * The visibleCount given to the constructor, kept so paintScrolling can restore and reduce
     * from it.
     */
    int baseVisible = 0;
    /**
     * y of the first item row; titles and the up arrow are placed relative to it.
     */
    public int originY;
    /**
     * Despite the name, true makes the focus moves stop at the first and last items, and false
     * makes them wrap to the other end.
     */
    boolean wrapAround = false;
    /**
     * Item that paintScrolling highlights; changed only by setFocusIndex, reset and the two focus
     * moves.
     */
    int focusIndex = 0;
    /**
     * Index stepped over by the list and focus moves; the constructor sets it to items.length + 2,
     * which none of them reaches, so nothing is skipped until it is reassigned.
     */
    public int skipIndex;
    public int lineHeight;
    /**
     * For each item, the position of its first display line in lines; with lineCounts it lets the
     * wrapped views draw one item's lines as a block.
     */
    public int[] lineStarts;
    public int[] lineCounts;
    /**
     * First item drawn by the wrapped views; it only changes through paintScrolling and the focus
     * moves.
     */
    int topIndex;
    public Vector lines;
    /**
     * Temporary list of all wrapped parts in text mode, copied into lineArray at the end of the
     * constructor.
     */
    Vector itemLines = null;
    /**
     * Text-mode lines, one per wrapped part; the text view shows pageSize of them starting at
     * firstLine.
     */
    public String[] lineArray;
    /**
     * Lines per page in text mode; paint lowers it to lineArray.length when fewer lines exist.
     */
    public int pageSize = 0;
    /**
     * First text-mode line on screen, moved by selectNext and selectPrevious.
     */
    public int firstLine = 0;
    String upImagePath = null;
    String downImagePath = null;
    boolean textMode = false;
    /**
     * Loaded once by the constructor for paintScrolling; the text view in paint loads its own copy
     * from the path each frame instead.
     */
    Image upImage = null;
    Image downImage = null;
    public String title = "";
    /**
     * Makes paintCentered keep the caller's originY instead of centring the block vertically, and
     * enables the mode 1 text swap there.
     */
    public boolean centeredLayout = false;

    /**
     * Builds the line tables once; items must be non-null because its length sizes the arrays.
     * Example without text mode and with wrapWidth above 4: items {"Play", a text wrapped into two
     * parts} gives three entries in lines, lineStarts {0, 1} and lineCounts {1, 2}.
     */
    public ScrollMenu(String[] items, Image background, String leftLabel, String rightLabel, int originY, int visibleCount, int lineHeight, String upImagePath, String downImagePath, boolean textMode, int pageSize, int wrapWidth) {
        this.items = items;
        this.showFooter = true;
        this.background = background;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.lines = new Vector();
        this.pageSize = pageSize;
        this.firstLine = 0;
        this.originY = originY;
        this.wrapWidth = wrapWidth;
        this.visibleCount = this.baseVisible = visibleCount;
        this.skipIndex = this.items.length + 2;
        this.lineStarts = new int[items.length];
        this.lineCounts = new int[items.length];
        this.lineHeight = lineHeight;
        this.topIndex = 0;
        this.upImagePath = upImagePath;
        this.downImagePath = downImagePath;
        this.textMode = textMode;
        int lineTotal = 0;
        int lineCount = 0;
        int index;
        // Only text mode collects parts here; lineStarts and lineCounts keep their zero defaults
        // in that mode.
        if (textMode) {
            this.itemLines = new Vector();
        }

        // Split every item into display lines no longer than wrapWidth
        for(index = 0; index < items.length; ++index) {
            // lineStarts takes the running total before this item's lines are added, and lineCount
            // restarts per item.
            if (!textMode) {
                this.lineStarts[index] = lineTotal;
                lineCount = 0;
            }

            // The test is length at least wrapWidth, so a translated item exactly wrapWidth
            // characters long also goes through wrapText.
            if (FontRenderer.translate(items[index]).length() >= wrapWidth) {
                String[] parts = FontRenderer.wrapText(FontRenderer.translate(items[index]), wrapWidth);

                // The loop stops at the first part equal to a single space, so that part and every
                // part after it are left out.
                for(int part = 0; part < parts.length && !parts[part].equals(" "); ++part) {
                    if (!textMode) {
                        this.lines.addElement(parts[part]);
                        ++lineTotal;
                        ++lineCount;
                    } else {
                        this.itemLines.addElement(parts[part]);
                    }
                }
            } else if (!textMode) {
                this.lines.addElement(FontRenderer.translate(items[index]));
                ++lineTotal;
                ++lineCount;
            } else {
                this.itemLines.addElement(FontRenderer.translate(items[index]));
            }

            if (!textMode) {
                this.lineCounts[index] = lineCount;
            }
        }

        // Copies the collected parts into a plain array so paint can index them directly.
        if (textMode) {
            this.lineArray = new String[this.itemLines.size()];

            for(index = 0; index < this.lineArray.length; ++index) {
                this.lineArray[index] = (String)this.itemLines.elementAt(index);
            }
        }

        // A failed load prints a message and leaves upImage null; the same holds for downImage
        // below.
        if (upImagePath != null) {
            try {
                this.upImage = Image.createImage(upImagePath);
            } catch (IOException ex) {
                System.out.println("Unable to open image file for up scroller image");
            }
        }

        if (downImagePath != null) {
            try {
                this.downImage = Image.createImage(downImagePath);
            } catch (IOException ex) {
                System.out.println("Unable to open image file for the down scroller image");
            }
        }

    }

    /**
     * Draws one frame, choosing the text view, the plain or compact list, or the wrapped list,
     * then the footer. Each call also adds offsetY to originY and advances arrowTick, animX,
     * animPhase and tickCounter, so calling it twice in one frame doubles the animation speed and
     * the offset.
     */
    public final void paint(Graphics graphics) {
        int clipWidth = graphics.getClipWidth();
        this.originY += this.offsetY;
        // Tiles, background and arrows appear only when background is set; tile, arrowUp and
        // arrowDown are not assigned anywhere in this class, only cleared by release.
        if (this.background != null) {
            short tileY = 0;

            // A grid of three by three tiles, 58 pixels apart across and 107 down, with the
            // background image placed at x 173.
            for(short row = 0; row < 3; ++row) {
                graphics.drawImage(this.tile, 0, tileY, 0);
                graphics.drawImage(this.tile, 58, tileY, 0);
                graphics.drawImage(this.tile, 116, tileY, 0);
                tileY = (short)(tileY + 107);
            }

            graphics.drawImage(this.background, 173, 0, 0);
            // The grey rounded panel and its two-tone outline behind the list are left out in
            // compact mode.
            if (!this.compact) {
                graphics.setColor(181, 189, 189);
                graphics.fillRoundRect(13, 44, 146, 235, 10, 10);
                graphics.setColor(218, 242, 251);
                graphics.drawRoundRect(13, 44, 144, 233, 10, 10);
                graphics.setColor(92, 123, 149);
                graphics.drawRoundRect(13, 44, 146, 235, 10, 10);
                graphics.drawRoundRect(14, 45, 144, 233, 10, 10);
            }

            graphics.drawImage(this.arrowUp, clipWidth - 49, 28 + this.arrowOffset, 0);
            graphics.drawImage(this.arrowDown, clipWidth - 37, 13 + this.arrowOffset, 0);
            graphics.drawImage(this.arrowDown, clipWidth - 37, 302 - this.arrowOffset, 0);
            graphics.drawImage(this.arrowUp, clipWidth - 49, 276 - this.arrowOffset, 0);
            // Traced from tick 0: offset 0 is shown for one frame, 39 for ticks 1 to 10, 78 for
            // ticks 11 to 20, then 0 for ticks 21 to 30 as the cycle repeats; the upper and lower
            // arrow pairs move toward each other as it grows.
            if (this.arrowTick % 10 == 0) {
                this.arrowOffset = (short)(this.arrowOffset + 39);
            }

            ++this.arrowTick;
            if (this.arrowOffset == 117) {
                this.arrowOffset = 0;
            }
        }

        String heading;
        // If the translated title trims to empty, the raw title is drawn instead.
        if ((heading = FontRenderer.translate(this.title)).trim().equals("")) {
            heading = this.title;
        }

        // The title sits charHeight plus three lineHeights above originY, centred on clipWidth / 3
        // + 5, the same centre line as the list text.
        FontRenderer.drawString(heading, clipWidth / 3 + 5 - FontRenderer.measureSmall(heading) / 2, this.originY - (FontRenderer.charHeight + this.lineHeight + this.lineHeight + this.lineHeight), 1, graphics);
        if (this.compact) {
            // Slide the text bars in from the left, then keep them in place
            if (this.animPhase == 0) {
                // Bar k, for k 0 to 5, is drawn at animX - 10k, and only while that x is negative,
                // so lower bars trail the upper ones. animX runs -100, -90, up to 0 over eleven
                // frames; after the frame at 0 it becomes 10, which ends phase 0 and resets animX.
                if (this.animX < 0) {
                    graphics.drawImage(this.textBar, this.animX, 60, 0);
                }

                if (this.animX - 10 < 0) {
                    graphics.drawImage(this.textBar, this.animX - 10, 95, 0);
                }

                if (this.animX - 20 < 0) {
                    graphics.drawImage(this.textBar, this.animX - 20, 130, 0);
                }

                if (this.animX - 30 < 0) {
                    graphics.drawImage(this.textBar, this.animX - 30, 165, 0);
                }

                if (this.animX - 40 < 0) {
                    graphics.drawImage(this.textBar, this.animX - 40, 200, 0);
                }

                if (this.animX - 50 < 0) {
                    graphics.drawImage(this.textBar, this.animX - 50, 235, 0);
                }

                this.animX = (short)(this.animX + 10);
                if (this.animX > 0) {
                    this.animPhase = 1;
                    this.animX = (short)-100;
                }
            } else {
                // After the slide, all six bars rest at x 0, 35 pixels apart from y 60.
                graphics.drawImage(this.textBar, 0, 60, 0);
                graphics.drawImage(this.textBar, 0, 95, 0);
                graphics.drawImage(this.textBar, 0, 130, 0);
                graphics.drawImage(this.textBar, 0, 165, 0);
                graphics.drawImage(this.textBar, 0, 200, 0);
                graphics.drawImage(this.textBar, 0, 235, 0);
            }
        }

        // Text is centred on half the clip width without a background, and on the left panel's
        // centre line with one.
        if (this.textMode) {
            int centerX;
            if (this.background == null) {
                centerX = clipWidth / 2;
            } else {
                centerX = clipWidth / 3 + 5;
            }

            // The up arrow appears once the view has scrolled, drawn at originY with anchor 3,
            // HCENTER | VCENTER, so it is centred on that point.
            if (this.upImagePath != null && this.firstLine > 0) {
                Image upArrow = null;

                try {
                    upArrow = Image.createImage(this.upImagePath);
                } catch (IOException ex) {
                    System.err.println("Unable to open image file for up scroller image");
                }

                graphics.drawImage(upArrow, centerX, this.originY, 3);
            }

            int row = 0;
            // This lowers pageSize for good, keeping the loop below inside lineArray; selectNext
            // uses the lowered value afterwards.
            if (this.lineArray.length < this.pageSize) {
                this.pageSize = this.lineArray.length;
            }

            for(int line = this.firstLine; line < this.firstLine + this.pageSize; ++line) {
                // Lines containing the character with code 42 are drawn 8 pixels left of centre;
                // this test comes before the numbered and fixedSpacing cases.
                if (this.lineArray[line].indexOf(42) >= 0) {
                    FontRenderer.drawString(this.lineArray[line], centerX - FontRenderer.measureSmall(this.lineArray[line]) / 2 - 8, this.originY + 10 + row * 20, 1, graphics);
                } else if (this.numbered) {
                    // Line layout: one digit rank, four characters, then the rest
                    int rank = Integer.parseInt("" + this.lineArray[line].charAt(0)) + 1;
                    // A numbered line needs at least five characters with a digit first, or charAt
                    // or parseInt throws. Example: "0ABCDxyz" draws rank "1" centred 43 pixels
                    // left of centreX, "ABCD" 5 pixels left of it and "xyz" 40 pixels right.
                    String middle = "" + this.lineArray[line].charAt(1);
                    middle = middle + this.lineArray[line].charAt(2);
                    middle = middle + this.lineArray[line].charAt(3);
                    middle = middle + this.lineArray[line].charAt(4);
                    String rest = "";

                    for(int pos = 5; pos < this.lineArray[line].length(); ++pos) {
                        rest = rest + this.lineArray[line].charAt(pos);
                    }

                    FontRenderer.drawString("" + rank, centerX - FontRenderer.measureSmall("" + rank) / 2 - 43, this.originY + 10 + row * 20, 1, graphics);
                    FontRenderer.drawString(middle, centerX - FontRenderer.measureSmall(middle) / 2 - 5, this.originY + 10 + row * 20, 1, graphics);
                    FontRenderer.drawString(rest, centerX - FontRenderer.measureSmall(rest) / 2 + 40, this.originY + 10 + row * 20, 1, graphics);
                } else if (this.fixedSpacing) {
                    // fixedSpacing, numbered and the code-42 lines use a 20-pixel row step; the
                    // default case below uses 23.
                    FontRenderer.drawString(this.lineArray[line], centerX - FontRenderer.measureSmall(this.lineArray[line]) / 2, this.originY + 10 + row * 20, 1, graphics);
                } else {
                    FontRenderer.drawString(this.lineArray[line], centerX - FontRenderer.measureSmall(this.lineArray[line]) / 2, this.originY + 10 + row * 23, 1, graphics);
                }

                ++row;
            }

            // The down arrow shows while lines lie below the page, and always with fixedSpacing;
            // on the last page fixedSpacing draws the string "X" in the row after the page
            // instead.
            if (this.downImagePath != null && (this.firstLine < this.lineArray.length - this.pageSize || this.fixedSpacing)) {
                Image downArrow = null;

                try {
                    downArrow = Image.createImage(this.downImagePath);
                } catch (IOException ex) {
                    System.out.println("Unable to open image file for down scroller image");
                }

                if (this.fixedSpacing) {
                    if (this.firstLine == this.lineArray.length - this.pageSize) {
                        FontRenderer.drawString("X", centerX, this.originY + 10 + row * 20, 1, graphics);
                    } else {
                        graphics.drawImage(downArrow, centerX, this.originY + 20 + row * 20, 3);
                    }
                } else {
                    graphics.drawImage(downArrow, centerX, this.originY + 20 + row * 23, 3);
                }
            }
        } else if (!this.wrapped) {
            // Each item goes at originY plus index times (charHeight + lineHeight), all items at
            // once with no scrolling.
            for(int index = 0; index < this.items.length; ++index) {
                String text;
                if ((text = FontRenderer.translate(this.items[index])).trim().equals("")) {
                    text = this.items[index];
                }

                // A hint is added only when the hint and its translated form are both non-empty.
                if (this.hints != null && this.hints[index] != null && !this.hints[index].equals("") && !FontRenderer.translate(this.hints[index]).equals("")) {
                    text = text + "  " + FontRenderer.translate(this.hints[index]);
                }

                if (this.selected == index) {
                    // The selected entry gets an underscore on its left and a caret on its right,
                    // each pushed out by pulse, which follows tickCounter mod 10 as 0, 1, 2, 3, 4,
                    // 5, 4, 3, 2, 1; tickCounter 17 gives 7, so pulse 3.
                    if (!this.compact) {
                        FontRenderer.drawString(text, clipWidth / 3 + 5 - FontRenderer.measureSmall(text) / 2, this.originY + (FontRenderer.charHeight + this.lineHeight) * index, 1, graphics);
                        ++this.tickCounter;
                        int pulse = this.tickCounter % 10 < 5 ? this.tickCounter % 10 : 10 - this.tickCounter % 10;
                        int leftX = clipWidth / 3 + 5 - FontRenderer.measureSmall(text) / 2 - 15 - pulse;
                        int rightX = clipWidth / 3 + 5 + FontRenderer.measureSmall(text) / 2 + 5 + pulse;
                        FontRenderer.drawString("_", leftX, this.originY + (FontRenderer.charHeight + this.lineHeight) * this.selected - 2, 1, graphics);
                        FontRenderer.drawString("^", rightX, this.originY + (FontRenderer.charHeight + this.lineHeight) * this.selected, 1, graphics);
                    } else {
                        // In compact mode the selection is shown by the two light images at x 113
                        // and 152 instead of markers, and only after the bar slide has finished.
                        FontRenderer.drawString(text, clipWidth / 4 - 4 - FontRenderer.measureSmall(text) / 2, this.originY + (FontRenderer.charHeight + this.lineHeight) * index, 1, graphics);
                        if (this.animPhase != 0) {
                            graphics.drawImage(this.lightOn, 113, this.originY + (FontRenderer.charHeight + this.lineHeight) * index - 1, 0);
                            graphics.drawImage(this.lightRed, 152, this.originY + (FontRenderer.charHeight + this.lineHeight) * index + 4, 0);
                        }
                    }
                } else if (!this.compact) {
                    FontRenderer.drawString(text, clipWidth / 3 + 5 - FontRenderer.measureSmall(text) / 2, this.originY + (FontRenderer.charHeight + this.lineHeight) * index, 1, graphics);
                } else {
                    FontRenderer.drawString(text, clipWidth / 4 - 4 - FontRenderer.measureSmall(text) / 2, this.originY + (FontRenderer.charHeight + this.lineHeight) * index, 1, graphics);
                }
            }
        } else {
            // Draws items from topIndex, each with all its lines, stopping after visibleCount
            // items or the last item. row counts lines rather than items, so a multi-line item
            // pushes the rest down; this branch never changes topIndex.
            int row = 0;

            for(int item = this.topIndex; item < this.topIndex + this.visibleCount; ++item) {
                if (item >= this.lineCounts.length) {
                    break;
                }

                int count = this.lineCounts[item];

                for(int part = 0; part < count; ++part) {
                    String text = (String)this.lines.elementAt(this.lineStarts[item] + part);
                    if (this.selected == item) {
                        FontRenderer.drawString(text, clipWidth / 3 + 5 - FontRenderer.measureSmall(text) / 2, this.originY + (FontRenderer.charHeight + this.lineHeight) * row, 1, graphics);
                        // tickCounter advances once per line of the selected item, so a two-line
                        // selection pulses twice as fast as a one-line one.
                        ++this.tickCounter;
                        int pulse = this.tickCounter % 10 < 5 ? this.tickCounter % 10 : 10 - this.tickCounter % 10;
                        int leftX = clipWidth / 3 + 5 - FontRenderer.measureSmall(FontRenderer.translate(text)) / 2 - 15 - pulse;
                        int rightX = clipWidth / 3 + 5 + FontRenderer.measureSmall(FontRenderer.translate(text)) / 2 + 5 + pulse;
                        // The underscore goes on the item's first line and the caret on its last,
                        // bracketing the whole block.
                        if (part == 0) {
                            FontRenderer.drawString("_", leftX, this.originY + (FontRenderer.charHeight + this.lineHeight) * row - 2, 1, graphics);
                        }

                        if (part == count - 1) {
                            FontRenderer.drawString("^", rightX, this.originY + (FontRenderer.charHeight + this.lineHeight) * row, 1, graphics);
                        }
                    } else {
                        FontRenderer.drawString(text, clipWidth / 3 + 5 - FontRenderer.measureSmall(text) / 2, this.originY + (FontRenderer.charHeight + this.lineHeight) * row, 1, graphics);
                    }

                    ++row;
                }
            }
        }

        // Both labels sit charHeight + lineHeight above the bottom of the clip; the right one ends
        // 80 pixels short of the right edge.
        if (this.showFooter) {
            if (this.leftLabel != null) {
                FontRenderer.drawString(this.leftLabel, 5, graphics.getClipHeight() - (FontRenderer.charHeight + this.lineHeight), 1, graphics);
            }

            if (this.rightLabel != null) {
                FontRenderer.drawString(this.rightLabel, clipWidth - FontRenderer.measureSmall(this.rightLabel) - 80, graphics.getClipHeight() - (FontRenderer.charHeight + this.lineHeight), 1, graphics);
            }
        }

    }

    /**
     * Draws the wrapped list around focusIndex and, unless split is set, adjusts topIndex and
     * visibleCount while drawing, so the view follows the focus over the next frames. Unlike paint
     * it leaves originY unchanged, placing lines from originY + offsetY, and it fills the clip
     * area when there is no background.
     */
    public final void paintScrolling(Graphics graphics) {
        int clipWidth = graphics.getClipWidth();
        int startY = this.originY;
        if (this.background != null) {
            // Only this method checks tile; without it the panel and tiles are left out but the
            // background image is not drawn either.
            if (this.tile != null) {
                short tileY = 0;

                for(short row = 0; row < 3; ++row) {
                    graphics.drawImage(this.tile, 0, tileY, 0);
                    graphics.drawImage(this.tile, 58, tileY, 0);
                    graphics.drawImage(this.tile, 116, tileY, 0);
                    tileY = (short)(tileY + 107);
                }

                graphics.drawImage(this.background, 173, 0, 0);
                graphics.setColor(181, 189, 189);
                graphics.fillRoundRect(13, 44, 146, 235, 10, 10);
                graphics.setColor(218, 242, 251);
                graphics.drawRoundRect(13, 44, 144, 233, 10, 10);
                graphics.setColor(92, 123, 149);
                graphics.drawRoundRect(13, 44, 146, 235, 10, 10);
                graphics.drawRoundRect(14, 45, 144, 233, 10, 10);
            }

            graphics.drawImage(this.arrowUp, clipWidth - 49, 28 + this.arrowOffset, 0);
            graphics.drawImage(this.arrowDown, clipWidth - 37, 13 + this.arrowOffset, 0);
            graphics.drawImage(this.arrowDown, clipWidth - 37, 302 - this.arrowOffset, 0);
            graphics.drawImage(this.arrowUp, clipWidth - 49, 276 - this.arrowOffset, 0);
            if (this.arrowTick % 10 == 0) {
                this.arrowOffset = (short)(this.arrowOffset + 39);
            }

            ++this.arrowTick;
            if (this.arrowOffset == 117) {
                this.arrowOffset = 0;
            }
        } else {
            // Fills with whatever colour the Graphics object currently holds.
            graphics.fillRect(0, 0, clipWidth, graphics.getClipHeight());
        }

        String heading;
        if ((heading = FontRenderer.translate(this.title)).trim().equals("")) {
            heading = this.title;
        }

        FontRenderer.drawString(heading, clipWidth / 3 + 5 - FontRenderer.measureSmall(heading) / 2, this.originY - (FontRenderer.charHeight + this.lineHeight + this.lineHeight + this.lineHeight), 1, graphics);
        // Line positions use baseY, while the title and up arrow stay relative to originY.
        int baseY = startY + this.offsetY;
        int continuationLines = 0;
        int drawnLines = 0;
        int row = 0;

        // The bound reads visibleCount, which the body may lower partway through the loop.
        for(int item = this.topIndex; item < this.topIndex + this.visibleCount && item < this.lineCounts.length; ++item) {
            int count = this.lineCounts[item];

            for(int part = 0; part < count; ++part) {
                if (!this.split) {
                    // continuationLines counts items that reach a second line; each costs one row,
                    // so fewer items fit.
                    if (part == 1) {
                        ++continuationLines;
                    }

                    // Out of room: scroll down if the focused item does not fit
                    if (row > this.baseVisible - 1) {
                        // Example: baseVisible 5 with only item 1 taking two lines fills rows 0 to
                        // 4 with items 0 to 3; item 4 meets row 5, visibleCount drops to 4 and the
                        // loop ends, and if item 4 has focus topIndex rises by one so the next
                        // frame starts at item 1.
                        if (this.focusIndex == item) {
                            ++this.topIndex;
                        }

                        this.visibleCount = this.baseVisible - continuationLines;
                        continue;
                    }

                    // A line that fits restores baseVisible; since row only grows, once one line
                    // is cut off all later ones are too, and the lowered value stands at the end
                    // of the frame.
                    this.visibleCount = this.baseVisible;
                }

                String text;
                if (this.split) {
                    // For mode 1, item 2 is rewrapped from FontRenderer.getString(87) each frame,
                    // yet lineCounts[2] from the stored lines still decides how many parts are
                    // drawn; a one-part result repeats parts[0] on each of them.
                    if (this.mode == 0) {
                        text = (String)this.lines.elementAt(this.lineStarts[item] + part);
                    } else if (this.mode == 1 && item == 2) {
                        String[] parts;
                        if ((parts = FontRenderer.wrapText(FontRenderer.getString(87), this.wrapWidth)).length <= 1) {
                            text = parts[0];
                            parts[0] = null;
                        } else {
                            if (part == 0) {
                                text = parts[0];
                            } else {
                                text = parts[1];
                            }

                            parts[0] = null;
                            parts[1] = null;
                        }
                    } else {
                        text = (String)this.lines.elementAt(this.lineStarts[item] + part);
                    }
                } else {
                    text = (String)this.lines.elementAt(this.lineStarts[item] + part);
                }

                if (this.focusIndex == item) {
                    FontRenderer.drawString(text, clipWidth / 3 + 5 - FontRenderer.measureSmall(text) / 2, baseY + (FontRenderer.charHeight + this.lineHeight) * row, 1, graphics);
                    // plainCursor keeps the markers at fixed offsets and does not advance
                    // tickCounter.
                    if (!this.plainCursor) {
                        ++this.tickCounter;
                        int pulse = this.tickCounter % 10 < 5 ? this.tickCounter % 10 : 10 - this.tickCounter % 10;
                        int leftX = clipWidth / 3 + 5 - FontRenderer.measureSmall(FontRenderer.translate(text)) / 2 - 15 - pulse;
                        int rightX = clipWidth / 3 + 5 + FontRenderer.measureSmall(FontRenderer.translate(text)) / 2 + 5 + pulse;
                        if (part == 0) {
                            FontRenderer.drawString("_", leftX, baseY + (FontRenderer.charHeight + this.lineHeight) * row - 2, 1, graphics);
                        }

                        if (part == count - 1) {
                            FontRenderer.drawString("^", rightX, baseY + (FontRenderer.charHeight + this.lineHeight) * row, 1, graphics);
                        }
                    } else {
                        if (part == 0) {
                            FontRenderer.drawString("_", clipWidth / 3 + 5 - FontRenderer.measureSmall(FontRenderer.translate(text)) / 2 - 15, baseY + (FontRenderer.charHeight + this.lineHeight) * row - 2, 1, graphics);
                        }

                        if (part == count - 1) {
                            FontRenderer.drawString("^", clipWidth / 3 + 5 + FontRenderer.measureSmall(FontRenderer.translate(text)) / 2 + 5, baseY + (FontRenderer.charHeight + this.lineHeight) * row, 1, graphics);
                        }
                    }
                } else {
                    FontRenderer.drawString(text, clipWidth / 3 + 5 - FontRenderer.measureSmall(text) / 2, baseY + (FontRenderer.charHeight + this.lineHeight) * row, 1, graphics);
                }

                ++row;
                ++drawnLines;
            }
        }

        // The up image goes centred above originY by its own height plus 5 pixels once topIndex is
        // past the first item.
        if (this.topIndex > 0 && (this.upImagePath != null || this.downImagePath != null) && this.upImagePath != null) {
            graphics.drawImage(this.upImage, clipWidth / 3 + 5, this.originY - this.upImage.getHeight() - 5, 3);
        }

        // The down image shows while items remain after topIndex + visibleCount; its y uses a
        // fixed 22 pixels per drawn line rather than the row height.
        if (this.topIndex + this.visibleCount < this.lineCounts.length && (this.upImagePath != null || this.downImagePath != null) && this.downImagePath != null) {
            graphics.drawImage(this.downImage, clipWidth / 3 + 5, this.originY + 20 + drawnLines * 22, 3);
        }

        if (this.showFooter) {
            if (this.leftLabel != null) {
                FontRenderer.drawString(this.leftLabel, 5, graphics.getClipHeight() - (FontRenderer.charHeight + this.lineHeight), 1, graphics);
            }

            if (this.rightLabel != null) {
                FontRenderer.drawString(this.rightLabel, clipWidth - FontRenderer.measureSmall(this.rightLabel) - 80, graphics.getClipHeight() - (FontRenderer.charHeight + this.lineHeight), 1, graphics);
            }
        }

    }

    /**
     * Returns -1 after release, when items is null, or when selected lies outside the items.
     */
    public final int getSelectedIndex() {
        if (this.items == null) {
            return -1;
        } else {
            return this.selected >= 0 && this.selected < this.items.length ? this.selected : -1;
        }
    }

    public final int getFocusIndex() {
        return this.focusIndex;
    }

    /**
     * No range check is made; paintScrolling and the focus moves work from whatever value is
     * stored.
     */
    public final void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
    }

    /**
     * Outside text mode, steps selected forward, skips skipIndex and wraps past the end to 0. In
     * text mode it scrolls firstLine down one line, clamped so the last page stays full: 10 lines
     * with pageSize 4 stop at firstLine 6.
     */
    public final void selectNext() {
        if (this.items != null) {
            if (!this.textMode) {
                ++this.selected;
                // The skip check comes before the wrap check, so a skipIndex equal to items.length
                // - 1 steps to items.length and then wraps to 0.
                if (this.selected == this.skipIndex) {
                    ++this.selected;
                }

                if (this.selected >= this.items.length) {
                    this.selected = 0;
                }
            } else {
                ++this.firstLine;
                if (this.firstLine > this.lineArray.length - this.pageSize) {
                    this.firstLine = this.lineArray.length - this.pageSize;
                }
            }

        }
    }

    /**
     * Mirror of selectNext: steps back, skips skipIndex, wraps below 0 to the last item, and in
     * text mode stops firstLine at 0.
     */
    public final void selectPrevious() {
        if (this.items != null) {
            if (!this.textMode) {
                --this.selected;
                if (this.selected == this.skipIndex) {
                    --this.selected;
                }

                if (this.selected < 0) {
                    this.selected = this.items.length - 1;
                }
            } else {
                --this.firstLine;
                if (this.firstLine < 0) {
                    this.firstLine = 0;
                }
            }

        }
    }

    /**
     * Returns selection, focus and scroll to the top; firstLine, animPhase and the animation
     * counters keep their values.
     */
    public final void reset() {
        this.selected = 0;
        this.focusIndex = 0;
        this.topIndex = 0;
    }

    public final void moveFocusUp() {
        --this.focusIndex;
        // Moving above the first drawn item scrolls the view so the focused item becomes the top
        // one.
        if (this.focusIndex < this.topIndex) {
            this.topIndex = this.focusIndex;
        }

        // Below the first item, wrapAround false sends focus to the last item and topIndex to a
        // page ending there, one item later when not split: 6 items with visibleCount 4 give
        // topIndex 3, or 2 in split mode. wrapAround true holds focus and topIndex at 0.
        if (this.focusIndex < 0) {
            if (!this.wrapAround) {
                this.focusIndex = this.lineCounts.length - 1;
                if (!this.split) {
                    this.topIndex = this.lineCounts.length - this.visibleCount + 1;
                } else {
                    this.topIndex = this.lineCounts.length - this.visibleCount;
                }
            } else {
                this.focusIndex = 0;
                this.topIndex = 0;
            }
        }

        // Landing on skipIndex moves one further; that only goes below 0 when skipIndex is 0,
        // where wrapAround sets focus to 1 and otherwise the recursive call wraps to the last
        // item.
        if (this.focusIndex == this.skipIndex) {
            --this.focusIndex;
            if (this.focusIndex < 0) {
                if (this.wrapAround) {
                    this.focusIndex = this.skipIndex + 1;
                } else {
                    this.moveFocusUp();
                }
            }
        }

    }

    /**
     * Steps focus down one item; past the end, wrapAround true holds it on the last item and false
     * returns focus and topIndex to 0.
     */
    public final void moveFocusDown() {
        ++this.focusIndex;
        if (this.focusIndex >= this.lineCounts.length) {
            if (this.wrapAround) {
                this.focusIndex = this.lineCounts.length - 1;
            } else {
                this.focusIndex = 0;
                this.topIndex = 0;
            }
        }

        // topIndex advances whenever focusIndex is at least visibleCount, counted from 0 rather
        // than from topIndex, then drops by one if it passes lineCounts.length - visibleCount.
        // Example with 6 items and visibleCount 4: focus 4 gives topIndex 1 and focus 5 gives 2,
        // the largest allowed.
        if (this.focusIndex >= this.visibleCount) {
            ++this.topIndex;
        }

        if (this.topIndex > this.lineCounts.length - this.visibleCount) {
            --this.topIndex;
        }

        // Landing on skipIndex moves one further; if that runs off the end, wrapAround goes back
        // to the item before skipIndex and otherwise to the top.
        if (this.focusIndex == this.skipIndex) {
            ++this.focusIndex;
            if (this.focusIndex >= this.lineCounts.length) {
                if (this.wrapAround) {
                    this.focusIndex = this.skipIndex - 1;
                } else {
                    this.focusIndex = 0;
                    this.topIndex = 0;
                }
            }
        }

    }

    /**
     * Either label may be null; the footer code skips a null label.
     */
    public final void setLabels(String leftLabel, String rightLabel) {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    /**
     * Draws every item centred at clipWidth / 2, without wrapping or scrolling. Unless
     * centeredLayout is set, originY is recomputed each call to centre the block: a 320-pixel
     * clip, five items and charHeight 12 give (320 - 5 * 22) / 2 = 105.
     */
    public final void paintCentered(Graphics graphics) {
        int clipWidth = graphics.getClipWidth();
        int startY = this.originY;
        if (!this.centeredLayout) {
            this.originY = (graphics.getClipHeight() - this.items.length * (FontRenderer.charHeight + 10)) / 2;
        }

        // A title pushes the items down one line. With centeredLayout, originY is restored at the
        // end of the call, so this and offsetY do not add up across calls.
        if (!this.title.equals("")) {
            this.originY += FontRenderer.charHeight + this.lineHeight;
        }

        this.originY += this.offsetY;
        // Here the background goes at x 126; with neither background nor centeredLayout the clip
        // is filled in the current colour.
        if (this.background != null) {
            graphics.drawImage(this.background, 126, 0, 0);
        } else if (!this.centeredLayout) {
            graphics.fillRect(0, 0, clipWidth, graphics.getClipHeight());
        }

        String text;
        if ((text = FontRenderer.translate(this.title)).trim().equals("")) {
            text = this.title;
        }

        // The title sits two lineHeights plus charHeight above originY, one lineHeight closer than
        // in the other paint methods.
        FontRenderer.drawString(text, (clipWidth - FontRenderer.measureSmall(text)) / 2, this.originY - (FontRenderer.charHeight + this.lineHeight + this.lineHeight), 1, graphics);

        for(int index = 0; index < this.items.length; ++index) {
            // Only centeredLayout with mode 1 swaps in FontRenderer.getString(87) for item 2;
            // every other case draws the translated item.
            if (this.centeredLayout) {
                if (this.mode == 0) {
                    text = FontRenderer.translate(this.items[index]);
                } else if (this.mode == 1 && index == 2) {
                    text = FontRenderer.getString(87);
                } else {
                    text = FontRenderer.translate(this.items[index]);
                }
            } else {
                text = FontRenderer.translate(this.items[index]);
            }

            if (text.trim().equals("")) {
                text = this.items[index];
            }

            if (this.hints != null && this.hints[index] != null && !this.hints[index].equals("") && !FontRenderer.translate(this.hints[index]).equals("")) {
                text = text + "  " + FontRenderer.translate(this.hints[index]);
            }

            // Markers use the same pulse as paint, bracketing the text around clipWidth / 2; the
            // caret sits one pixel higher than in paint.
            if (this.selected == index) {
                FontRenderer.drawString(text, (clipWidth - FontRenderer.measureSmall(text)) / 2, this.originY + (FontRenderer.charHeight + this.lineHeight) * index, 1, graphics);
                ++this.tickCounter;
                int pulse = this.tickCounter % 10 < 5 ? this.tickCounter % 10 : 10 - this.tickCounter % 10;
                int leftX = clipWidth / 2 - FontRenderer.measureSmall(text) / 2 - 15 - pulse;
                int rightX = clipWidth / 2 + FontRenderer.measureSmall(text) / 2 + 5 + pulse;
                FontRenderer.drawString("_", leftX, this.originY + (FontRenderer.charHeight + this.lineHeight) * this.selected - 2, 1, graphics);
                FontRenderer.drawString("^", rightX, this.originY + (FontRenderer.charHeight + this.lineHeight) * this.selected - 1, 1, graphics);
            } else {
                FontRenderer.drawString(text, (clipWidth - FontRenderer.measureSmall(text)) / 2, this.originY + (FontRenderer.charHeight + this.lineHeight) * index, 1, graphics);
            }
        }

        if (this.showFooter) {
            if (this.leftLabel != null) {
                FontRenderer.drawString(this.leftLabel, 5, graphics.getClipHeight() - (FontRenderer.charHeight + this.lineHeight), 1, graphics);
            }

            if (this.rightLabel != null) {
                // The right label ends 5 pixels from the right edge here, against 80 in the other
                // paint methods.
                FontRenderer.drawString(this.rightLabel, clipWidth - FontRenderer.measureSmall(this.rightLabel) - 5, graphics.getClipHeight() - (FontRenderer.charHeight + this.lineHeight), 1, graphics);
            }
        }

        if (this.centeredLayout) {
            this.originY = startY;
        }

    }

    /**
     * Drops references to item text, line tables and images. Afterwards getSelectedIndex returns
     * -1 and selectNext and selectPrevious do nothing, since they check items for null; textBar,
     * lightOn and lightRed are kept.
     */
    public final void release() {
        if (this.items != null) {
            // The constructor stored the caller's array itself, so nulling its entries here
            // empties that array for the caller as well.
            for(int index = 0; index < this.items.length; ++index) {
                this.items[index] = null;
            }

            this.items = null;
        }

        if (this.hints != null) {
            for(int index = 0; index < this.hints.length; ++index) {
                this.hints[index] = null;
            }

            this.hints = null;
        }

        if (this.leftLabel != null) {
            this.leftLabel = null;
        }

        if (this.rightLabel != null) {
            this.rightLabel = null;
        }

        this.background = null;
        this.tile = null;
        this.arrowUp = null;
        this.arrowDown = null;
        if (!this.title.equals(null)) {
            this.title = null;
        }

        this.lineStarts = null;
        this.lineCounts = null;
        if (this.lines != null) {
            this.lines = null;
        }

        if (this.itemLines != null) {
            this.itemLines = null;
        }

        // lineArray exists only in text mode, hence the null check before clearing its entries.
        if (this.lineArray != null) {
            for(int index = 0; index < this.lineArray.length; ++index) {
                this.lineArray[index] = null;
            }

            this.lineArray = null;
        }

        if (this.upImagePath != null) {
            this.upImage = null;
            this.upImagePath = null;
        }

        if (this.downImagePath != null) {
            this.downImage = null;
            this.downImagePath = null;
        }

    }

    /**
     * Loads the three images the compact layout draws; all share one try, so a failed load skips
     * the remaining ones, leaves those fields unchanged and prints the exception.
     */
    public final void loadImages() {
        try {
            this.textBar = Image.createImage("/text bar.png");
            this.lightOn = Image.createImage("/light_on.png");
            this.lightRed = Image.createImage("/redlight_glow.png");
        } catch (Exception ex) {
            System.out.println(" No image found" + ex.toString());
        }
    }

    /**
     * Lets the next compact paint replay the bar slide from the current animX, which holds -100 at
     * construction and after a finished slide.
     */
    public final void resetPhase() {
        this.animPhase = 0;
    }
}

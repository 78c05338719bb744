/*
 * Draws a selectable text menu on a MIDP Graphics in several styles: a plain or compact list, a
 * scroller over flattened lines, and a paged list where long entries wrap over several lines. The
 * constructor translates and wraps every item once. It fills either lines, with rowStart and
 * rowLength per item, or the flat scrollLines array, and the paint methods read those structures
 * on every frame. Navigation comes in two sets with separate state: moveUp and moveDown change
 * selected or scrollTop, while stepUp and stepDown move cursor and topRow for paintPaged.
 * Animation counters such as tick, frameOffset and slideX advance inside the paint calls, so they
 * step once per repaint.
 */
package app;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuList {
    // ---- state ----
    public String[] items = null;      // base menu strings
    /**
     * When set, it must be at least as long as items, because painters index it by item position;
     * a hint whose translation is non-empty is appended after the item text with two spaces.
     */
    String[] hints = null;             // optional hint strings
    /**
     * Index moved by moveUp and moveDown and highlighted by the list painters; setSelected stores
     * any value, and getSelected reports -1 when it falls outside items.
     */
    public int selected = 0;
    public String footerLeft = "";
    public String footerRight = "";

    // ---- assets ----
    public Image background;
    public Image corner;
    public Image scrollBar;
    public Image scrollKnob;
    public Image scrollArrow;
    public Image textBar;               // compact UI slide-in row
    public Image lightOn;               // compact dot ON
    public Image lightRed;              // compact glow ON

    // ---- behavior flags ----
    public boolean compact = false;
    public boolean numbered = false;
    public boolean wideCursor = false;
    public boolean endMarker = false;
    public boolean paged = false;
    /**
     * Page budget for paintPaged, copied from visibleRows in the constructor; paintPaged then
     * rewrites visibleRows from this value on every frame.
     */
    int pageRows = 0;

    // ---- compact UI animation ----
    public int  animState = 0;          // 0 slide-in, 1 static
    /**
     * Offset of the leading bar during the compact slide-in; it rises by 10 per paint from -100
     * and is put back to -100 when the slide ends.
     */
    public short slideX = -100;
    /**
     * Shared by the knob and arrow drawing in both decorated painters; it takes the values 19, 38,
     * then 0, changing on every tenth paint.
     */
    short frameOffset = 0;

    short frameCount = 0;

    /**
     * When wrapped (paged) or centered (list) is set, mode 1 replaces the text of row 2 with
     * FileStore.getString(87); mode 0 and any other value use the item text.
     */
    public int mode;
    public boolean wrapped = false;
    public boolean centered = false;
    public String title = "";                 // header title string
    int yOffset = 0;
    int reservedFirst = 0;

    int reservedSecond = 0;

    int reservedThird = 0;


    // ---- list layout ----
    int wrapWidth;
    int tick = 0;                       // animation tick for cursor wobble
    boolean footerVisible;
    /**
     * Number of item rows paintPaged walks from topRow; stepDown compares cursor against it to
     * decide when to scroll.
     */
    int visibleRows = 0;
    public int baseY;

    // navigation
    boolean wrapCursor = false;         // when true the cursor stops at the ends instead of wrapping

    boolean reservedFlag = false;

    int reservedCounter = 0;

    int reservedStep = 5;

    // ---- paging model (wrapped text support) ----
    int cursor = 0;                     // selected row in paged mode
    public int skipIndex;        // row index that should be skipped on selection

    public int rowGap;                  // vertical gap between rows
    public int[] rowStart;       // starting index in 'lines' for each item row
    public int[] rowLength;      // number of wrapped lines for each item row

    int topRow;                         // first row shown in paged mode
    public Vector lines;         // flattened wrapped lines (paging model)
    Vector wrappedLines = null;         // temp holder used during wrapping
    public String[] scrollLines;        // final array for scroller mode

    int visibleCount = 0;               // number of items visible in scroller
    int scrollTop = 0;                  // top index for scroller
    String upImagePath = null;
    String downImagePath = null;

    boolean scrolling = false;          // scroller mode flag

    Image upImage = null;
    Image downImage = null;

    // last-step direction flags
 protected boolean movedUp ;
    protected boolean movedDown ;

    /**
     * items must be non-null, and rowStart and rowLength get one slot per item. maxWidth is
     * compared with the translated string's length and passed to wrapText. Scrolling chooses
     * whether wrapped text goes into lines with per-row indexes or into the flat scrollLines
     * array.
     */
    public MenuList(String[] items, Image background,
                                String footerLeft, String footerRight,
                                int topPadding, int visibleRows, int rowGap,
                                 String upImagePath, String downImagePath, boolean scrolling, int visibleCount, int maxWidth) {
        this.items = items;
        this.footerVisible = true;
        this.background = background;
        this.footerLeft = footerLeft;
        this.footerRight = footerRight;
        this.lines = new Vector();

        this.visibleCount = visibleCount;
        scrollTop = 0;

        this.baseY = topPadding;
        this.wrapWidth = maxWidth;

        this.visibleRows = visibleRows;
        this.pageRows = this.visibleRows;
        // Starts two past the last index, so selected and cursor cannot match it until
        // setSkipIndex is called. With 5 items it is 7, while selected only reaches 5 before it
        // wraps to 0.
        this.skipIndex = this.items.length+2;

        this.rowStart = new int[items.length];
        this.rowLength = new int[items.length];
        this.rowGap = rowGap;          // vertical gap between text lines
        this.topRow = 0; // start position

        this.upImagePath = upImagePath;
        this.downImagePath = downImagePath;
        this.scrolling = scrolling;

        int linesIndex = 0;
        int wrappedLinesLen = 0;

        // Only the scroller needs the temporary vector; the paged model writes straight into
        // lines.
        if (this.scrolling) wrappedLines = new Vector();

        for (int i = 0; i < items.length; i++) {
            // set row index for lines ahead of this row
            if (!this.scrolling) {
                // Records where this item's first line will land in lines before any of its lines
                // are added.
                rowStart[i] = linesIndex;
                wrappedLinesLen = 0;
            }

            // wrap long entries across several lines
            if (FileStore.translate(items[i]).length() >= maxWidth) {
                String[] wrapped = FileStore.wrapText(FileStore.translate(items[i]), maxWidth);
                for (int j = 0; j < wrapped.length; j++) {
                    // A piece equal to a single space ends this entry, so that piece and any later
                    // ones are dropped and not counted in rowLength.
                    if (wrapped[j].equals(" ")) break;

                    if (!this.scrolling) {
                        lines.addElement(wrapped[j]);
                        linesIndex++;
                        wrappedLinesLen++;
                    }else wrappedLines.addElement(wrapped[j]);
                }
            } else{
                 if (!this.scrolling) {
                        lines.addElement(FileStore.translate(items[i]));
                          linesIndex++;
                          wrappedLinesLen++;
                    }
                else wrappedLines.addElement(FileStore.translate(items[i]));
            }

           // Example: items "Start" and a long entry that wraps into 3 pieces give rowStart {0,
           // 1}, rowLength {1, 3} and 4 strings in lines.
           if (!this.scrolling) rowLength[i] = wrappedLinesLen;
        }

        if (this.scrolling) {
            // Copies the vector into an array so the scroller can index lines directly while
            // painting.
            scrollLines = new String[wrappedLines.size()];
            for (int i = 0; i < scrollLines.length; i++) scrollLines[i] = (String) wrappedLines.elementAt(i);
        }

        // A failed load only prints a message and leaves the image null.
        if (this.upImagePath != null) {
            try {
                upImage = Image.createImage(this.upImagePath);
            } catch (IOException ioe) {
                System.out.println("Unable to open image file for up scroller image");
            }
        }

        if (this.downImagePath != null) {
            try {
                downImage = Image.createImage(this.downImagePath);
            } catch (IOException ioe) {
                System.out.println("Unable to open image file for the down scroller image");
            }
        }
    }


    // ---------------------
    // Rendering (scroller)
    // ---------------------
    public void paintScroller(Graphics g){
       // Paints the decorated background, the title, then one of three bodies: the scroller over
       // scrollLines when scrolling is set, the wrapped paged rows when paged is set, or otherwise
       // the plain or compact list. The footer comes last, so it is drawn over the body.
       int width = g.getClipWidth();
        int i = 0;
        int k = 0;
        int j = 0;
        // The field itself is shifted, so yOffset is added to baseY again on every call.
        baseY+=yOffset;

        int leftUpArrowX = 0;
        int leftUpArrowY = 0;
        int leftDownArrowX = 0;
        int leftDownArrowY = 0;

        String temp="";

        // The corner, scroll bar, knob and arrow decoration and the frame counter are only handled
        // when a background image is set.
        if(background!=null){
        g.drawImage(background, 0, 0, g.TOP | g.LEFT);

        if (corner != null) g.drawImage(corner, 4, 17, g.TOP | g.LEFT);
        if (scrollBar != null) {
            g.drawImage(scrollBar, width - 30, g.getClipHeight()/2-13, g.TOP | g.LEFT);
            // Knobs and arrows are mirrored: the top pair moves down with frameOffset and the
            // bottom pair moves up by the same amount.
            g.drawImage(scrollKnob, width - 26, 15 + frameOffset, g.TOP | g.LEFT);

            g.drawImage(scrollArrow, width - 20, 7  + frameOffset, g.TOP | g.LEFT);

            g.drawImage(scrollArrow, width - 20, 152 - (frameOffset + 2), g.TOP | g.LEFT);
            g.drawImage(scrollKnob, width - 26, 140 - (frameOffset +1), g.TOP | g.LEFT);
        }
        // Trace: frameCount 0 sets frameOffset to 19, frameCount 10 sets 38, and frameCount 20
        // reaches 57, which the next line puts back to 0.
        if ((frameCount) % 10 == 0) frameOffset = (short) (frameOffset + 19);

        frameCount++;

        if (frameOffset == 57) frameOffset = 0;
        }

        String temp3 = FileStore.translate(title);
        // If the translation is blank, the raw title string is shown instead.
        if (temp3.trim().equals("")) temp3 = title;

        // Text in this painter is centred on width/3 + 5, not on the middle of the screen.
        FileStore.drawText(temp3, width / 3 + 5 - FileStore.measureSmall(temp3) / 2, 9, 1, g);

        if(compact){
        if (animState == 0) {
            // slide-in: each bar trails the previous one by 10 pixels
            if (slideX < 0) g.drawImage(textBar, slideX + 1, 7, g.TOP | g.LEFT);
            // Each bar is drawn only while its own offset is still negative, so the lower bars
            // arrive later and stop being drawn one by one as they pass x = 0.
            if (slideX - 10 < 0) g.drawImage(textBar, slideX - 10 + 1, 30, g.TOP | g.LEFT);
            if (slideX - 20 < 0) g.drawImage(textBar, slideX - 20 + 1, 53, g.TOP | g.LEFT);
            if (slideX - 30 < 0) g.drawImage(textBar, slideX - 30 + 1, 76, g.TOP | g.LEFT);
            if (slideX - 40 < 0) g.drawImage(textBar, slideX - 40 + 1, 99, g.TOP | g.LEFT);
            if (slideX - 50< 0) g.drawImage(textBar, slideX - 50 + 1, 122, g.TOP | g.LEFT);

            // From -100, slideX is -90 after the first paint and 0 after the tenth; the eleventh
            // paint pushes it to 10, which ends the slide.
            slideX += 10;

            if (slideX > 0) {
                // Switching to the static state also lets the compact selection lights be drawn.
                animState = 1;
                slideX = -100;
            }
        } else {
            // static bars
            g.drawImage(textBar, 1, 7, g.TOP | g.LEFT);
            g.drawImage(textBar, 1, 30, g.TOP | g.LEFT);
            g.drawImage(textBar, 1, 53, g.TOP | g.LEFT);
            g.drawImage(textBar, 1, 76, g.TOP | g.LEFT);
            g.drawImage(textBar, 1, 99, g.TOP | g.LEFT);
            g.drawImage(textBar, 1, 122, g.TOP | g.LEFT);
        }
        }

        // Scroller body: shows visibleCount entries of scrollLines from scrollTop, with optional
        // up and down images.
        if (scrolling) {
            j = 0;
            int x;

            // Without a background the scroller is centred on the screen; with one it uses the
            // same width/3 + 5 column as the title.
            if (background == null) x = width / 2;
            else x = width / 3 + 5;

            if (upImagePath != null) {
                // The up image is loaded from its path on every paint, and only when the list has
                // been scrolled off its first line.
                if (scrollTop > 0){
                Image img = null;

                try {
                   img = Image.createImage(upImagePath);
                } catch (IOException ioe) {System.err.println("Unable to open image file for up scroller image");}

                g.drawImage(img, x, baseY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }

            k = 0;

           // Shrinks visibleCount permanently when there are fewer lines than slots, which also
           // keeps moveDown's limit of scrollLines.length - visibleCount at or above 0.
           if(scrollLines.length < visibleCount) visibleCount = scrollLines.length;

            x -= 3;

            for (i = scrollTop; i < (scrollTop + visibleCount); i++) {
                if (scrollLines[i].indexOf('*') >= 0) {
                    FileStore.drawText(scrollLines[i], x - FileStore.measureSmall(scrollLines[i])/2-8, baseY + 10 + (j * 20), 1, g);
                } else {
                    if (numbered) {
                        String temp2 = "";
                        // Numbered lines are split into three columns. The first character must be
                        // a digit and is shown plus one, characters 1 to 4 form the middle column,
                        // and the rest forms the third. For example, "0ABCDxyz" is shown as "1",
                        // "ABCD" and "xyz".
                        int temp1 = Integer.parseInt("" + scrollLines[i].charAt(0))+1;

                        String temp4 = "" + scrollLines[i].charAt(1);
                        temp2 = temp4 + scrollLines[i].charAt(2);
                        temp4 = temp2 + scrollLines[i].charAt(3);
                        temp2 = temp4 + scrollLines[i].charAt(4);
                        temp3 = "";

                        for (k = 5; k < scrollLines[i].length(); k++) temp3 += scrollLines[i].charAt(k);

                        FileStore.drawText("" + temp1, x - FileStore.measureSmall("" + temp1)/2 -26, baseY + 10 + (j * 16), 1, g);
                        FileStore.drawText(temp2, x - FileStore.measureSmall(temp2)/2, baseY + 10 + (j * 16), 1, g);
                      FileStore.drawText(temp3, x - FileStore.measureSmall(temp3)/2+27, baseY + 10 + (j * 16), 1, g);

                        temp2 = null;
                        temp3 = null;
                    } else FileStore.drawText(scrollLines[i], x - FileStore.measureSmall(scrollLines[i])/2, baseY + 10 + (j * 17), 1, g);
                }

                j++;
            }

            // The down marker is drawn while lines remain below the view. With endMarker it is
            // also considered at the bottom, where the image is replaced by an "X".
            if (downImagePath != null && ((scrollTop < (scrollLines.length - visibleCount)) || endMarker)){
            Image img = null;

            try {
                           if (endMarker){ if(scrollTop != scrollLines.length - visibleCount) img = Image.createImage(downImagePath); }
                           else img = Image.createImage(downImagePath);
                        } catch (IOException ioe) {System.out.println("Unable to open image file for down scroller image");}

                                if (endMarker){
                                        if(scrollTop != scrollLines.length - visibleCount) g.drawImage(img, x, baseY + 20 + (j * 14), Graphics.VCENTER | Graphics.HCENTER);
                                        else FileStore.drawText("X", x, baseY + 15 + (j * 14), 1, g);
                                }
                            else  g.drawImage(img, x, baseY + 20 + (j * 16), Graphics.VCENTER | Graphics.HCENTER);
            }


        } else {
            // Plain list: every item is drawn at baseY plus (charHeight + rowGap) times its index,
            // with no scrolling.
            if(!paged){
            for (i = 0; i < items.length; i++) {
              temp3 = FileStore.translate(items[i]);
              if (temp3.trim().equals("")) temp3 = items[i];

              if (hints != null && hints[i] != null && !hints[i].equals("") && !FileStore.translate(hints[i]).equals(""))  temp3 += "  " + FileStore.translate(hints[i]);

                if (selected == i) {
                    if (!compact) {
                        FileStore.drawText(temp3, width / 3 + 5 - FileStore.measureSmall(temp3) / 2, baseY + (FileStore.charHeight + rowGap) * i, 1, g);
                        tick++;

                        // Triangle wobble over 10 ticks: offsets 0, 1, 2, 3, 4, 5, 4, 3, 2, 1. For
                        // example, tick 7 gives 10 - 7 = 3.
                        if ((tick % 10) < 5) j = (tick % 10);
                        else j = (10 - (tick % 10));

                        // The "_" bracket sits left of the text and 2 pixels higher, and the "^"
                        // sits right of it. Both move outward by the wobble.
                        leftUpArrowX = width / 3 + 5 - FileStore.measureSmall(temp3) / 2 - 15 - j;
                        leftUpArrowY = baseY + (FileStore.charHeight + rowGap) * selected-2;

                        leftDownArrowX = width / 3 + 5 + FileStore.measureSmall(temp3) / 2 + 5 + j;
                        leftDownArrowY = baseY + (FileStore.charHeight + rowGap) * selected;

                        FileStore.drawText("_", leftUpArrowX, leftUpArrowY, 1, g);
                        FileStore.drawText("^", leftDownArrowX, leftDownArrowY, 1, g);

                    } else {

                        // Compact rows are centred on width/4 - 2 and drop 2 pixels to sit on the
                        // text bars.
                        FileStore.drawText(temp3, width / 4 - 4 - FileStore.measureSmall(temp3) / 2 + 2, baseY + (FileStore.charHeight + rowGap)*i + 2, 1, g);

                        // The lights appear only after the slide-in has finished.
                        if (animState != 0) {
                            g.drawImage(lightOn, 61, baseY + (FileStore.charHeight + rowGap)*i + 2, g.TOP | g.LEFT);
                            g.drawImage(lightRed, 82, baseY + (FileStore.charHeight + rowGap)*i + 4, g.TOP | g.LEFT);
                        }
                    }
                } else {
                    if (!compact) {

                        FileStore.drawText(temp3, width / 3 + 5 - FileStore.measureSmall(temp3) / 2, baseY + (FileStore.charHeight + rowGap)*i, 1, g);
                    } else {
                        FileStore.drawText(temp3, width / 4 - 4 - FileStore.measureSmall(temp3) / 2 + 2, baseY + (FileStore.charHeight + rowGap)*i + 2, 1, g);
                    }
                }

            }

            }
            else{// paged rows, each possibly wrapped over several lines
                 // j counts physical lines, so a wrapped row pushes every later row down by its
                 // extra lines.
                 j = 0;

                // Stops at visibleRows rows from topRow or at the last item, whichever comes
                // first.
                for (i = topRow; i < (topRow + visibleRows) && i < rowLength.length; i++) {
                    int lineCount = rowLength[i];

                    for (k = 0; k < lineCount; k++) {

                        temp3 = (String) lines.elementAt(rowStart[i] + k);

                        // This branch highlights selected, whereas paintPaged highlights cursor.
                        if (selected == i) {
                            FileStore.drawText(temp3, width / 3 + 5 - FileStore.measureSmall(temp3) / 2, baseY + (FileStore.charHeight + rowGap) * j, 1, g);

                            int wobble;
                            tick++;

                            if ((tick % 10) < 5) wobble = (tick % 10);
                            else wobble = (10 - (tick % 10));

                            leftUpArrowX = width / 3 + 5 - FileStore.measureSmall(FileStore.translate(temp3)) / 2 - 15 - wobble;
                            leftDownArrowX = width / 3 + 5 + FileStore.measureSmall(FileStore.translate(temp3)) / 2 + 5 + wobble;

                            // For a wrapped row, the "_" marks only its first line and the "^"
                            // only its last.
                            if (k == 0) FileStore.drawText("_", leftUpArrowX, baseY + (FileStore.charHeight + rowGap) * j-2, 1, g);
                            if (k == lineCount - 1) FileStore.drawText("^", leftDownArrowX, baseY + (FileStore.charHeight + rowGap) * j, 1, g);
                       } else {
                            FileStore.drawText(temp3, width / 3 + 5 - FileStore.measureSmall(temp3) / 2, baseY + (FileStore.charHeight + rowGap) * j, 1, g);
                        }

                        j++;
                    }
                }

          }
        }

        // Footers sit at y 148; the right footer ends 35 pixels before the right edge.
        if (footerVisible) {
            if (footerLeft != null) FileStore.drawText(footerLeft, 3, 148, 1, g);
            if (footerRight != null) FileStore.drawText(footerRight, width - FileStore.measureSmall(footerRight) - 35, 148, 1, g);
        }


    }

    // ---------------------
    // Rendering (paged/wrapped)
    // ---------------------

    public void paintPaged(Graphics g) {

        // Paints the paged, wrapped list highlighted by cursor. Lines are laid out one after
        // another until pageRows lines are used. If the cursor row does not fit, topRow is
        // advanced for the next paint. Without a background the clip is filled with the current
        // colour first.
        int width = g.getClipWidth();

        // x is a local copy of baseY, so adding yOffset below does not change the field.
        int x  = baseY;
        int i = 0;
        int j=0;
        int tempParm1 = 0;
        String temp = "";
        int flg = 0;

        if(background!=null){
        g.drawImage(background, 0, 0, g.TOP | g.LEFT);

        if (corner != null) g.drawImage(corner, 4, 17, g.TOP | g.LEFT);
        if (scrollBar != null) {
            g.drawImage(scrollBar, width - 30, g.getClipHeight()/2-13, g.TOP | g.LEFT);
            g.drawImage(scrollKnob, width - 26, 15 + frameOffset, g.TOP | g.LEFT);

            g.drawImage(scrollArrow, width - 20, 8  + frameOffset, g.TOP | g.LEFT);
            g.drawImage(scrollArrow, width - 20, 152 - (frameOffset +1), g.TOP | g.LEFT);
            g.drawImage(scrollKnob, width - 26, 140 - (frameOffset +1), g.TOP | g.LEFT);
        }
        if ((frameCount) % 10 == 0) frameOffset =(short)( frameOffset + 19);

        frameCount++;

        if (frameOffset == 57) frameOffset = 0;
        }	else g.fillRect(0, 0, width, g.getClipHeight());

        String temp3 = FileStore.translate(title);

        if (temp3.trim().equals("")) temp3 = title;

        FileStore.drawText(temp3, width/3 + 5- FileStore.measureSmall(temp3)/2, 9, 1, g);

        // This pass uses a vertical start offset by yOffset, while the arrow images below are
        // placed from baseY alone.
        x += yOffset;

        int gapCount = 0;
        int lastI = 0;
        int rowCount = 0;

        int leftUpArrowX = 0;
	    int leftUpArrowY = 0;
        int leftDownArrowX = 0;
	    int leftDownArrowY = 0;

        // Walks item rows from topRow; the inner loop draws each wrapped line of a row.
        for (j = topRow; j < (topRow + visibleRows) && j < rowLength.length; j++) {
            int lineCount = rowLength[j];

            for (i = 0; i < lineCount; i++) {
                temp = new String();

                // Counts rows that have a second line, so each wrapped row costs one row of the
                // page budget.
                if (i == 1) gapCount++;

                // Trace with pageRows 4 and rowLength {1, 2, 1, 1}. Rows 0 to 2 use rowCount 0 to
                // 3. Row 3 finds rowCount 4, so it is not drawn; topRow advances if cursor is 3,
                // and visibleRows becomes 4 - 1 = 3.
                if(rowCount > pageRows-1){
                    if(cursor==j) topRow++;
                    visibleRows = pageRows-gapCount;
                }
                else{
                visibleRows = pageRows;
                if(wrapped){
                    // With wrapped set, mode 1 swaps row 2's stored lines for a wrap of string 87.
                    // All other cases read the row's stored lines.
                    if(mode==0 ) temp = (String) lines.elementAt(rowStart[j] + i);
                     else if(mode ==1 && j == 2){
                        String[] wrap = FileStore.wrapText(FileStore.getString(87),wrapWidth);
                        flg = wrap.length;

                        if(flg>1)
                        {
                            if(i==0)  temp = wrap[0];
                            else temp = wrap[1];

                            wrap[0] = null;
                            wrap[1] = null;

                            wrap = null;
                        }else {
                        temp = wrap[0];
                        wrap[0] = null;
                        wrap = null;
                        }
                    }
                    else temp = (String) lines.elementAt(rowStart[j] + i);
                }else
                    temp = (String) lines.elementAt(rowStart[j] + i);

                    // Cursor row: the text gets brackets with the same triangle wobble as the list
                    // painters.
                    if (cursor == j) {
                        FileStore.drawText(temp, width / 3 + 5 - FileStore.measureSmall(temp) / 2, x + (FileStore.charHeight + rowGap) * (rowCount), 1, g);
                        // Without wideCursor the brackets sit 8 and 3 pixels from the text and
                        // wobble. With it they sit a fixed 15 and 5 pixels out.
                        if (!wideCursor) {
	    		    tempParm1 = 0;
                    tick++;

                            if ((tick % 10) < 5) tempParm1 = (tick % 10);
                            else tempParm1 = (10 - (tick % 10));

                            leftUpArrowX = width / 3 + 5 - FileStore.measureSmall(FileStore.translate(temp)) / 2 - 8 - tempParm1;
                            leftUpArrowY = x + (FileStore.charHeight + rowGap) * (rowCount)-2;

                            leftDownArrowX = width / 3 + 5 + FileStore.measureSmall(FileStore.translate(temp)) / 2 + 3 + tempParm1;
                            leftDownArrowY = x + (FileStore.charHeight + rowGap) * (rowCount);

                            if (i == 0) FileStore.drawText("_", leftUpArrowX, leftUpArrowY, 1, g);
                            if (i == lineCount - 1) FileStore.drawText("^", leftDownArrowX, leftDownArrowY, 1, g);
                        } else {
                            if (i == 0) FileStore.drawText("_", width / 3 + 5 - FileStore.measureSmall(FileStore.translate(temp)) / 2 - 15, x + (FileStore.charHeight + rowGap) * (rowCount)-2, 1, g);
                            if (i == lineCount - 1) FileStore.drawText("^", width / 3 + 5 + FileStore.measureSmall(FileStore.translate(temp)) / 2 + 5, x + (FileStore.charHeight + rowGap) * (rowCount), 1, g);
                        }
                    } else {
                       FileStore.drawText(temp, width / 3 + 5 - FileStore.measureSmall(temp) / 2, x + (FileStore.charHeight + rowGap) * (rowCount), 1, g);
                    }

                // rowCount and lastI both count lines actually drawn; lastI places the down arrow.
                rowCount++;
                lastI++;

                }

            }
        }

        // The up image is shown once the page has scrolled past row 0 and an up path is set.
        if ((topRow > 0) && (upImagePath != null || downImagePath != null)){
            if(upImagePath != null) g.drawImage(upImage, width/3 + 5, baseY-upImage.getHeight()-5, Graphics.VCENTER | Graphics.HCENTER);
        }

        // The down image is shown while rows remain past topRow + visibleRows, placed 16 pixels
        // per drawn line below baseY + 20.
        if (((topRow + visibleRows) < rowLength.length) && (upImagePath != null || downImagePath != null)){
            if(downImagePath != null) g.drawImage(downImage, width/3 + 5, baseY + 20 +(lastI*16), Graphics.VCENTER | Graphics.HCENTER);
        }

        if (footerVisible) {
            if (footerLeft != null) FileStore.drawText(footerLeft, 3, 148, 1, g);
            if (footerRight != null) FileStore.drawText(footerRight, width - FileStore.measureSmall(footerRight) - 35, 148, 1, g);
        }
    }

    /**
     * Returns -1 when items is null (for example after release) or when selected is out of range;
     * otherwise it returns selected.
     */
    public int getSelected() {
        if (items == null) return -1;

        if (!(selected < 0 || selected >= items.length)) return selected;

        return -1;
    }

    public int getCursor() {
		return cursor;
	}

    /**
     * Stores the index without checking it; getSelected turns out-of-range values into -1.
     */
    public void setSelected(int index) {
        selected = index;
    }

    public void setCursor(int index) {
		cursor = index;
	}

    /**
     * List mode steps selected forward, jumping over skipIndex and wrapping past the end. For
     * example, with 4 items and skipIndex 3, selected 2 becomes 3, then 4, then 0. Scroller mode
     * moves scrollTop down by one, clamped to the last full view.
     */
    public void moveDown() {
        if (items == null) return;

        if ( !scrolling ) {
            selected++;
            if(selected == skipIndex) selected++;
            if (selected >= items.length) selected = 0; // wrap
        }
        else {
            scrollTop++;

            if ( scrollTop > scrollLines.length - visibleCount ) scrollTop = scrollLines.length - visibleCount;
        }
    }

    /**
     * Mirror of moveDown: with skipIndex 0, selected 1 becomes 0, then -1, then wraps to
     * items.length - 1. Scroller mode clamps scrollTop at 0.
     */
    public void moveUp() {
        if (items == null) return;

        if (!scrolling) {
            selected--;
            if(selected == skipIndex) selected--;
            if (selected < 0) selected = items.length - 1; // wrap
        }
        else {
        scrollTop--;

            if ( scrollTop < 0 ) scrollTop = 0;
         }
    }

    /**
     * scrollTop, tick and the animation counters are left unchanged.
     */
    public void reset() {
        selected = 0;
        cursor = 0;
        topRow = 0;
    }

    /**
     * Moves cursor up one row and drags topRow along when the cursor goes above the view. Below
     * row 0 it either wraps or stops at 0, depending on wrapCursor.
     */
    public void stepUp() {
        cursor--;

        if (cursor < topRow) topRow = cursor;
        if (cursor < 0) {
            if (!wrapCursor){
                cursor = rowLength.length - 1;
                // Wrapping shows the last two rows: with 6 rows, cursor becomes 5 and topRow 4.
                topRow = rowLength.length > 1 ? rowLength.length - 2 : 0;
            }
            else{
               cursor = 0;
               topRow = 0;
            }
        }

        // The skip is applied after the bounds check, so it moves one further in the direction of
        // travel, or down one from row 0.
        if (cursor == skipIndex) cursor = (cursor > 0) ? cursor - 1 : cursor + 1;

        // Only assigned here and in stepDown.
        movedUp = true;
    }

    /**
     * Moves cursor down one row. Past the last row it stops there when wrapCursor is set, or
     * returns to row 0 with topRow 0.
     */
    public void stepDown() {
        movedDown = true;
        cursor++;

        if (cursor >= rowLength.length) {
            if (wrapCursor) cursor = rowLength.length - 1;
            else{
                cursor = 0;
              topRow = 0;
            }
        }

        // Scrolls by one row only once the cursor index reaches visibleRows and rows remain below
        // the view; paintPaged can also advance topRow when a wrapped row does not fit.
        if (cursor >= visibleRows && topRow + visibleRows < rowLength.length) topRow++;
        // The skip moves one further down, or back one when the skipped row is the last.
        if (cursor == skipIndex) cursor = (cursor < rowLength.length - 1) ? cursor + 1 : cursor - 1;
    }

    /**
     * The same index is skipped by both moveUp/moveDown and stepUp/stepDown.
     */
    public void setSkipIndex(int idx) {
        skipIndex = idx;
    }

    public void setFooter(String left, String right) {
        footerLeft = left;
        footerRight = right;
    }

    // ---------------------
    // Rendering (centered list)
    // ---------------------
    public void paintList(Graphics g) {
        // Paints the items centred across the full width with the title and footer. When centered
        // is false, baseY is recomputed each call so that the list sits in the middle of the clip
        // vertically.
        int width = g.getClipWidth();
        int i = 0;
        String temp = "";

        // Uses a fixed 10-pixel gap, not rowGap. For example, a 160-pixel clip, 4 items and
        // charHeight 12 give (160 - 88) / 2 = 36.
        if (!centered) baseY = (g.getClipHeight() - ((items.length) * (FileStore.charHeight + (10)))) / 2;

        // A title pushes the list down one row.
        if (!title.equals("")) baseY += FileStore.charHeight + rowGap;

        baseY+=yOffset;

        // Without a background the clip is cleared only when not centered.
        if(background!=null) g.drawImage(background, 0, 0, g.TOP | g.LEFT);
        else if(!centered) g.fillRect(0, 0, width, g.getClipHeight());

        String temp3 = FileStore.translate(title);
        if (temp3.trim().equals("")) temp3 = title;

        // Unlike the other painters, the title here is centred on the full width.
        FileStore.drawText(temp3, (width-FileStore.measureSmall(temp3))/2, 9, 1, g);

        for (i = 0; i < items.length; i++) {
        // With centered set, mode 1 shows string 87 in place of item 2.
        if(centered){
        if(mode ==0) temp3 = FileStore.translate(items[i]);
        else if(mode ==1 && i ==2)	temp3 = FileStore.getString(87);
        else temp3 = FileStore.translate(items[i]);
        }
        else temp3 = FileStore.translate(items[i]);

        // A blank translation falls back to the raw item string.
        if (temp3.trim().equals("")) temp3 = items[i];

        if (hints != null && hints[i] != null && !hints[i].equals("") && !FileStore.translate(hints[i]).equals("")) temp3 += "  " + FileStore.translate(hints[i]);

            if (selected == i) {
                FileStore.drawText(temp3, (width-FileStore.measureSmall(temp3))/2, baseY + (FileStore.charHeight + rowGap) * i, 1, g);
		        int tempParm1 = 0;
		        tick++;

                        if ((tick % 10) < 5) tempParm1 = (tick % 10);
                        else tempParm1 = (10 - (tick % 10));

                		int leftUpArrowX = 0;
				        int leftDownArrowX = 0;
                		// The brackets are centred on width/2, matching the text here; centered
                		// mode then pulls them 7 and 5 pixels closer in and raises the "_" 1 pixel
                		// instead of 2.
                		leftUpArrowX = width / 2 - FileStore.measureSmall(temp3)/2 - 15 - tempParm1;
                		leftDownArrowX = width / 2 + FileStore.measureSmall(temp3)/2 +5 + tempParm1;

                        if(!centered){
                		FileStore.drawText("_", leftUpArrowX, baseY + (FileStore.charHeight + rowGap) * selected-2, 1, g);
		                FileStore.drawText("^", leftDownArrowX, baseY + (FileStore.charHeight + rowGap) * selected, 1, g);
                        }else
                        {
                        FileStore.drawText("_", leftUpArrowX + 7, baseY + (FileStore.charHeight + rowGap) * selected-1, 1, g);
		                FileStore.drawText("^", leftDownArrowX -5, baseY + (FileStore.charHeight + rowGap) * selected, 1, g);
                        }
            } else FileStore.drawText(temp3, (width-FileStore.measureSmall(temp3))/2, baseY + (FileStore.charHeight + rowGap) * i, 1, g);
        }

        // In centered mode baseY keeps its value between calls, so the title shift added above is
        // taken off again here.
        if (centered && !title.equals("")) baseY -= FileStore.charHeight + rowGap;

        if (footerVisible) {
            if (footerLeft != null) FileStore.drawText(footerLeft, 3, 148, 1, g);
            if (footerRight != null) FileStore.drawText(footerRight, width - FileStore.measureSmall(footerRight) - 35, 148, 1, g);
        }
    }

    /** Drops references to the menu's strings, images and layout data. */
    public void release() {
        int i;

        if (items != null) {
            // The array is the one passed to the constructor, so its entries are cleared for any
            // other holder of it too.
            for (i = 0; i < items.length; i++) items[i] = null;
            items = null;
        }

        if (hints != null) {
            for (i = 0; i < hints.length; i++) hints[i] = null;
            hints = null;
        }

        if (footerLeft != null) footerLeft = null;
        if (footerRight != null) footerRight = null;

        background = null;
        corner = null;
        scrollBar = null;
        scrollKnob = null;
        scrollArrow = null;

        if (title != null) title = null;

        rowStart = null;
        rowLength = null;

        if (lines != null) lines = null;
        if (wrappedLines != null) wrappedLines = null;
        if (scrollLines != null) {
            for (i = 0; i < scrollLines.length; i++) scrollLines[i] = null;
            scrollLines = null;
        }

        if (upImagePath != null) {
            upImage = null;
            upImagePath = null;
        }

        if (downImagePath != null) {
            downImage = null;
            downImagePath = null;
        }
    }

    // ---------------------
    // Load the compact-mode images
    // ---------------------
    public void loadImages() {
        // A single try covers all three loads, so the first failure leaves that image and the ones
        // after it null. Compact painting draws textBar, lightOn and lightRed, so this must run
        // first.
        try {
            textBar = Image.createImage("/text bar.png");

            lightOn = Image.createImage("/light_on.png");
            lightRed = Image.createImage("/redlight_glow.png");
        } catch (Exception e) {
            System.out.println(" No image found" + e.toString());
        }
    }

    // ---------------------
    // Restart the compact slide-in animation
    // ---------------------
    public void resetAnimation() {
        // slideX is already back at -100 once a previous slide has finished, so only the state
        // needs resetting.
        animState = 0;
    }
}

/*
 * Keeps up to seven sections of text labels loaded from FileStore and paints one label at a time
 * through a single-entry MenuList. buildSection must fill a section before paintSection reads from
 * it. The staticLayout and dirty flags decide whether that MenuList is rebuilt on each paint or
 * reused.
 */
package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuPanel {
    class Section {
        String[] labels;
    }

    Section[] sections;
    MenuList menu;
    Canvas canvas;

    boolean
            staticLayout,
            dirty;

    MenuPanel(Canvas canvas) {
        this.canvas = canvas;
        sections = new Section[7];
        dirty = true;
    }

    /**
     * Labels come from consecutive string ids: start 10 with 3 entries loads strings 10, 11 and
     * 12; sectionNum must be 0 to 6.
     */
    public void buildSection(int sectionNum, int start, int entries) {
        sections[sectionNum] = new Section();
        sections[sectionNum].labels = new String[entries];

        for (int i = 0; i < entries; i++)
            sections[sectionNum].labels[i] = FileStore.getString(i + start);
    }

    public void paintSection(int sectionNum, int item,
            int menuSize, int y, int x, int width, int height, Graphics g) {
        String entry[] = new String[1];
        entry[0] = sections[sectionNum].labels[item];

        // Without staticLayout the menu is rebuilt on every paint; with it, the menu is rebuilt
        // only while dirty is true.
        if (!staticLayout || dirty) {
            menu = new MenuList(entry, null, null, null, y + 5, 3, width,
                    "/arrowUp.png", "/arrowDn.png", true, 3, menuSize);
            dirty = false;
            menu.endMarker = true;
        }

        if (menu != null)
            menu.paintScroller(g);

        // Requests another repaint after each paint.
        canvas.repaint();
    }
}

/*
 * Draws a row of labelled tabs above a PagePanel and switches the panel's visible page when a tab
 * is clicked or a page is set by name. Pages are added in order. tabName and tabWidth grow
 * together, so an index means the same page in both, and currentTab indexes into them. Painting
 * and hit testing both walk tabWidth from x = 0 in the same way, so the drawn tabs and the
 * clickable ranges line up.
 */
package jhl.applets.search.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

public class TabCanvas extends Canvas {

    PagePanel body;
    Color high;
    Color field;
    Color low;
    Font tabFont;
    Vector tabName;
    /**
     * Parallel to tabName; a width of 0 marks a page that has no tab.
     */
    Vector tabWidth;
    int totalWidth;
    int maxHeight;
    int taby;
    int texty;
    int currentTab;
    static final int GAP = 8;

    public TabCanvas(PagePanel body,
            Color high, Color field, Color low, Font tabFont) {
        super();
        this.high = high;
        this.field = field;
        this.low = low;        // border colors
        this.body = body;

        this.tabFont = tabFont;
        tabName = new Vector();
        tabWidth = new Vector();

        currentTab = -1;
        totalWidth = 0;

        FontMetrics fm = getFontMetrics(this.tabFont);
        int fontHeight = fm.getHeight();
        // The strip is one and a half font heights tall. With a 12-pixel font, maxHeight is 18 and
        // the text baseline texty is 3 plus the ascent.
        maxHeight = fontHeight * 3 / 2;
        taby = maxHeight;
        texty = (taby - fontHeight) / 2;
        texty += fm.getAscent();
        // taby was just set to maxHeight, so this test is false and taby ends at 0.
        if (maxHeight > taby) {
            taby = maxHeight - taby;
        } else {
            taby = 0;
        }
    }

    /**
     * Unknown names and the page already shown are ignored, so repeated calls neither repaint nor
     * re-show the page.
     */
    public synchronized void setPage(String pageName) {
        int index = tabName.indexOf(pageName);
        if (index >= 0 && index != currentTab) {
            currentTab = index;
            repaint();
            body.showPage(pageName);
        }
    }

    public synchronized String getPage() {
        return (currentTab >= 0) ? (String) tabName.elementAt(currentTab) : null;
    }

    public synchronized void addPage(String pageName, Component c, boolean tab) {

        body.add(pageName, c);
        tabName.addElement(pageName);
        if (tab) {
            // Each tab is the label width plus GAP on both sides, so a 40-pixel label gives a
            // 56-pixel tab.
            int width = GAP + getFontMetrics(tabFont).stringWidth(pageName) + GAP;
            tabWidth.addElement(new Integer(width));
            // The total width of all tabs sets both the minimum width and the clickable area.
            totalWidth += width;
            // Only the first tabbed page becomes current automatically; untabbed pages never do.
            if (currentTab < 0) {
                currentTab = tabName.size() - 1;
            }
        } else {
            // This zero-width placeholder keeps indices aligned. The page can still be shown
            // through setPage, but it draws no tab and takes no clicks.
            tabWidth.addElement(new Integer(0));
        }
    }

    public Dimension minimumSize() {
        return new Dimension(Math.max(totalWidth, body.minimumSize().width), maxHeight);
    }

    public Dimension preferredSize() {
        return new Dimension(body.preferredSize().width, maxHeight);
    }

    /**
     * Skips the default background clear, since paint covers the whole area from an off-screen
     * image.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        if (tabName.size() == 0) {
            return;
        }
        Dimension size = size();
        int w = size.width;
        int h = size.height;
        int x = 0;
        int i;
        int width;

        Image offImage = createImage(w, h);
        Graphics og = offImage.getGraphics();
        og.setColor(getBackground());
        og.fillRect(0, 0, w, h);
        og.setColor(field);
        og.fillRect(0, 2, totalWidth, maxHeight - 2);
        og.setFont(tabFont);
        for (i = 0; i < tabWidth.size(); i++) {
            width = ((Integer) tabWidth.elementAt(i)).intValue();
            if (width > 0) {
                // The current tab's top sits two pixels higher than the others.
                int top = (i == currentTab) ? (taby + 1) : (taby + 3);
                int y = h - 1;
                og.setColor(low);
                String name = (String) tabName.elementAt(i);
                og.drawString(name, x + GAP, taby + texty);
                int gap = 2;
                int right = x + width - 1;
                og.setColor(high);
                og.drawLine(x, top + 1, x, y);
                og.drawLine(x + 1, top, x + 1, y);
                og.drawLine(x + 2, top - 1, right - 2, top - 1);  // top edge
                og.drawLine(x + 1, top, right - 1, top);      // top edge
                og.setColor(low);
                og.drawLine(right - 1, top, right - 1, y);      // shadow on right
                og.drawLine(right, top + 1, right, y);
                // The current tab's bottom lines use the fill color and stop two pixels short of
                // each side, leaving its base open; other tabs get a highlight base.
                gap = (i == currentTab) ? 2 : 0;
                og.setColor((i == currentTab) ? field : high);
                og.drawLine(x + gap, y, right - gap, y);        // bottom edge
                y--;
                og.drawLine(x + gap, y, right - gap, y);        // 2nd line
                x = right + 1;
            }
        }
        // Continues the highlight base line from the end of the last tab to the right edge.
        if (w >= x) {
            x--;
            h--;
            w--;
            og.setColor(high);
            og.drawLine(x - 1, h, w, h);
            og.drawLine(x, h - 1, w, h - 1);
            og.setColor(low);
            og.drawLine(w - 1, h, w, h);
            og.drawLine(w, h - 1, w, h - 1);
        }
        g.drawImage(offImage, 0, 0, this);
        offImage.flush();
        og.dispose();
    }

    public boolean mouseUp(Event e, int x, int y) {
        // Clicks to the right of the last tab or above taby are consumed without effect; every
        // path returns true.
        if (tabName.size() == 0 || x >= totalWidth || y < taby) {
            return true;
        }
        int width;
        int testx = 0;

        // Walks the widths as paint does, skipping zero-width entries, to find the tab whose
        // horizontal range holds x.
        for (int i = 0; i < tabWidth.size(); i++) {
            width = ((Integer) tabWidth.elementAt(i)).intValue();
            if (width > 0) {
                if (x >= testx && x < testx + width) {
                    showPage((String) tabName.elementAt(i));
                    return true;
                }
                testx += width;
            }
        }
        return true;
    }

    /**
     * Makes the same checks as setPage. currentTab changes before repaint, so the clicked tab is
     * drawn raised.
     */
    private synchronized void showPage(String pageName) {
        int index = tabName.indexOf(pageName);
        if (index >= 0 && index != currentTab) {
            currentTab = index;
            repaint();
            body.showPage(pageName);
        }
    }
}

package lib.ui.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The shared paged text box. setText wraps a text into lines of the given width and pages of the
 * given height; paint draws the current page. In a text, "#r" breaks the line and "#cN" switches to
 * colour N of the palette (a space may follow the '#').
 */
public class TextRenderer {
    private static final char COLOUR = '\u0001';

    private final Font font;
    private final int[] palette;
    private Vector lines = new Vector();
    private int linesPerPage = 1;
    private int page;
    private int colour;

    public TextRenderer(Font font, int[] palette) {
        this.font = font;
        this.palette = palette;
    }

    public void setText(String text, int width, int height, boolean unused, int unusedStyle, int colour) {
        this.colour = colour;
        lines = new Vector();
        page = 0;
        linesPerPage = Math.max(1, height / getLineHeight());
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        int lineWidth = 0;
        int wordWidth = 0;
        int n = text.length();
        for (int i = 0; i <= n; i++) {
            char c = i < n ? text.charAt(i) : '\n';
            if (c == '#') {
                int j = i + 1;
                while (j < n && text.charAt(j) == ' ') {
                    j++;
                }
                char d = j < n ? Character.toLowerCase(text.charAt(j)) : ' ';
                if (d == 'r') {
                    c = '\n';
                    i = j;
                } else if (d == 'c' && j + 1 < n && Character.isDigit(text.charAt(j + 1))) {
                    word.append(COLOUR).append(text.charAt(j + 1));
                    i = j + 1;
                    continue;
                }
            }
            if (c == ' ' || c == '\n') {
                if (lineWidth > 0 && lineWidth + font.charWidth(' ') + wordWidth > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                }
                if (lineWidth > 0) {
                    line.append(' ');
                    lineWidth += font.charWidth(' ');
                }
                line.append(word);
                lineWidth += wordWidth;
                word.setLength(0);
                wordWidth = 0;
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                }
            } else {
                if (wordWidth + font.charWidth(c) > width) {
                    if (lineWidth > 0) {
                        lines.addElement(line.toString());
                        line.setLength(0);
                        lineWidth = 0;
                    }
                    lines.addElement(word.toString());
                    word.setLength(0);
                    wordWidth = 0;
                }
                word.append(c);
                wordWidth += font.charWidth(c);
            }
        }
    }

    public void clear() {
        lines = new Vector();
        page = 0;
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    /** Current page, from 1. */
    public int getPage() {
        return page + 1;
    }

    public int getPageCount() {
        return Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
    }

    public boolean hasNextPage() {
        return page + 1 < getPageCount();
    }

    public void nextPage() {
        if (hasNextPage()) {
            page++;
        }
    }

    public void previousPage() {
        if (page > 0) {
            page--;
        }
    }

    public void paint(Graphics g, int x, int y) {
        g.setFont(font);
        int current = colour;
        for (int k = 0; k < linesPerPage; k++) {
            int index = page * linesPerPage + k;
            if (index >= lines.size()) {
                break;
            }
            String line = (String) lines.elementAt(index);
            int left = x;
            int start = 0;
            for (int i = 0; i <= line.length(); i++) {
                if (i == line.length() || line.charAt(i) == COLOUR) {
                    String part = line.substring(start, i);
                    g.setColor(current);
                    g.drawString(part, left, y + k * getLineHeight(), Graphics.TOP | Graphics.LEFT);
                    left += font.stringWidth(part);
                    if (i < line.length()) {
                        int c = line.charAt(++i) - '0';
                        current = c < palette.length ? palette[c] : colour;
                    }
                    start = i + 1;
                }
            }
        }
    }

    public static void drawText(Graphics g, String text, int x, int y, int colour, int unusedStyle, int anchor) {
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }
}

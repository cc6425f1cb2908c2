import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the system font. Set 0 is plain white, set 1 bold yellow; setHighlight picks
 * the set that drawText and measureWidth use.
 */
public final class TextRenderer {
    public static int fontIndex;
    public static int[] lineHeights = new int[2];
    public static int[] lineGaps = new int[2];
    public static int[] columnWidths = new int[2];
    private static final Font[] fonts = new Font[2];
    private static final int[] colors = {0xFFFFFF, 0xFFDD00};

    static {
        // Metrics are ready before the first paint.
        setFontSet(0);
        setFontSet(1);
    }

    public static void setFontSet(int i) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, i == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[i] = font;
        lineHeights[i] = font.getHeight();
        lineGaps[i] = 2;
        columnWidths[i] = font.charWidth('W');
    }

    public static void setHighlight(int i) {
        fontIndex = i;
    }

    public static int measureWidth(String s) {
        return s == null ? 0 : fonts[fontIndex].stringWidth(s);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        int h = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        // drawString refuses VCENTER, so the top is placed here.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeights[fontIndex] >> 1;
            v = Graphics.TOP;
        }
        g.setFont(fonts[fontIndex]);
        g.setColor(colors[fontIndex]);
        g.drawString(s, x, y, (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v));
    }

    /** Wraps s at spaces into lines from the box top; stops before a line that passes the bottom. */
    public static void drawText(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        if (s == null) {
            return;
        }
        Font font = fonts[fontIndex];
        int ha = Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            ha = Graphics.HCENTER;
            x += w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            ha = Graphics.RIGHT;
            x += w;
        }
        g.setFont(font);
        g.setColor(colors[fontIndex]);
        int bottom = y + h;
        int len = s.length();
        int start = 0;
        while (start < len && y + lineHeights[fontIndex] <= bottom) {
            // A line takes words while they fit; a word wider than the box gets a line of its own.
            int end = start;
            int next = start;
            while (next < len) {
                int space = s.indexOf(' ', next);
                if (space < 0) {
                    space = len;
                }
                if (end > start && font.substringWidth(s, start, space - start) > w) {
                    break;
                }
                end = space;
                next = space + 1;
            }
            g.drawString(s.substring(start, end), x, y, ha | Graphics.TOP);
            start = next;
            y += lineHeights[fontIndex] + lineGaps[fontIndex];
        }
    }
}

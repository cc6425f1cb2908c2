import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the system font. Set 0 is plain white, set 1 bold yellow; setHighlight picks
 * the set that drawText and measureWidth use.
 */
public final class TextRenderer {
    /**
     * Stays 0 or 1, because it indexes the two-element arrays below and any other value throws.
     */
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

    /**
     * Only 0 and 1 are valid sets: 0 is plain, and any other value is bold but outside the arrays.
     */
    public static void setFontSet(int set) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, set == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[set] = font;
        lineHeights[set] = font.getHeight();
        lineGaps[set] = 2;
        columnWidths[set] = font.charWidth('W');
    }

    public static void setHighlight(int set) {
        fontIndex = set;
    }

    public static int measureWidth(String text) {
        return text == null ? 0 : fonts[fontIndex].stringWidth(text);
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        // The two groups are split so that VCENTER never reaches drawString.
        int horizontal = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        // drawString refuses VCENTER, so the top is placed here.
        if ((anchor & Graphics.VCENTER) != 0) {
            // With a font height of 13, y moves up 6 and the text is drawn from its top, so it
            // centres on the old y.
            y -= lineHeights[fontIndex] >> 1;
            vertical = Graphics.TOP;
        }
        graphics.setFont(fonts[fontIndex]);
        graphics.setColor(colors[fontIndex]);
        // A group left empty falls back to LEFT or TOP, because drawString takes one flag from
        // each group or a bare 0.
        graphics.drawString(text, x, y, (horizontal == 0 ? Graphics.LEFT : horizontal) | (vertical == 0 ? Graphics.TOP : vertical));
    }

    /** Wraps text at spaces into lines from the box top; stops before a line that passes the bottom. */
    public static void drawText(Graphics graphics, String text, int x, int y, int width, int height, int anchor) {
        if (text == null) {
            return;
        }
        Font font = fonts[fontIndex];
        int horizontal = Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            horizontal = Graphics.HCENTER;
            // drawString anchors at x, so x moves to the box centre or its right edge.
            x += width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            horizontal = Graphics.RIGHT;
            x += width;
        }
        graphics.setFont(font);
        graphics.setColor(colors[fontIndex]);
        int bottom = y + height;
        int len = text.length();
        int start = 0;
        // A line is drawn only if its whole height fits, so text that runs out of room is cut at a
        // line and not clipped.
        while (start < len && y + lineHeights[fontIndex] <= bottom) {
            // A line takes words while they fit; a word wider than the box gets a line of its own.
            int end = start;
            int next = start;
            while (next < len) {
                int space = text.indexOf(' ', next);
                if (space < 0) {
                    space = len;
                }
                // Because of end > start, the first word is always taken even when too wide, so
                // each pass moves start on and the loop ends.
                if (end > start && font.substringWidth(text, start, space - start) > width) {
                    break;
                }
                end = space;
                // next steps over the space, so the space is drawn on neither line.
                next = space + 1;
            }
            graphics.drawString(text.substring(start, end), x, y, horizontal | Graphics.TOP);
            start = next;
            y += lineHeights[fontIndex] + lineGaps[fontIndex];
        }
    }
}

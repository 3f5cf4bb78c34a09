import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game text. The bitmap font art is missing, so the text is drawn with the phone's font in the
 * colour the variant names: 1 highlight (red), 0 body text (green), -1 black for "blackfont" and
 * white for the others. Nothing is read from the image and data names.
 * Anchors: 1 h-centre, 2 left, 4 right; 0x400 v-centre, 0x1000 bottom, otherwise (0x800) top.
 * The spacing moved each bitmap glyph after the text was placed by its unspaced width; the phone
 * text is put where that text ended up.
 */
public final class TextFont {

    /**
     * All variants share one phone font, so widths and line heights are the same for all.
     */
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /** One Object[] {short[] block, String[] lines, TextFont} per laid out text, by id. */
    private static Vector blocks = new Vector();
    private int color;

    public TextFont(String image, String data, int variant) {
        // Variant -1 picks black or white from the image name.
        this.color = variant == 1 ? 0xff0000 : variant == 0 ? 0x00780e : image.indexOf("black") >= 0 ? 0 : 0xffffff;
    }

    public final void drawText(Graphics g, int x, int y, String text, int anchor) {
        this.drawTextSpaced(g, x, y, text, anchor, 0);
    }

    /** Draws nothing for null text; '~' starts a new line below. */
    public final void drawTextSpaced(Graphics g, int x, int y, String text, int anchor, int spacing) {
        if (text == null) {
            return;
        }
        int br = text.indexOf('~');
        if (br >= 0) {
            // The rest goes one line lower, and each further '~' steps another line down.
            this.drawTextSpaced(g, x, y + FONT.getHeight(), text.substring(br + 1), anchor, spacing);
            text = text.substring(0, br);
        }
        // Total extra width. Centred text moves half of it, and right-aligned text all of it:
        // spacing 1 on "abc" right-aligned moves x by 3.
        spacing *= text.length();
        // 20 is TOP | LEFT, 17 TOP | HCENTER, 24 TOP | RIGHT. Adding 16 turns TOP (16) into BOTTOM
        // (32).
        int lcdAnchor = 20;
        if ((anchor & 1) != 0) {
            x += spacing / 2;
            lcdAnchor = 17;
        } else if ((anchor & 4) != 0) {
            x += spacing;
            lcdAnchor = 24;
        }
        if ((anchor & 0x400) != 0) {
            // Vertical centring keeps TOP and raises y by half a line.
            y -= FONT.getHeight() / 2;
        } else if ((anchor & 0x1000) != 0) {
            lcdAnchor += 16;
        }
        g.setFont(FONT);
        g.setColor(this.color);
        g.drawString(text, x, y, lcdAnchor);
    }

    /** x and y are relative to the box; the text is clipped to it and the clip is restored. */
    public final void drawWithinBox(Graphics g, int x, int y, String text, int anchor, int boxX, int boxY, int boxW, int boxH, int spacing) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the current clip, so the box never widens it.
        g.clipRect(boxX, boxY, boxW, boxH);
        this.drawTextSpaced(g, boxX + x, boxY + y, text, anchor, spacing);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Slots: 0-3 box x, y, w, h; 4, 5 text point in the box; 6 anchor; 7 gap between lines;
     * 8 spacing; 9 lines shown; 10 first line shown; 11 draw flag; 12 line count.
     */
    public static short[] getTextBlock(int id) {
        return id >= 0 && id < blocks.size() ? (short[]) ((Object[]) blocks.elementAt(id))[0] : null;
    }

    /**
     * Wraps text at spaces to the box width into a new block whose id is the old count; '~' (or
     * "~!") breaks the line. At most maxLines lines are shown at a time. The last flag is unused
     * (every caller passes false).
     */
    public static void layoutTextBlock(String text, int x, int y, int w, int h, int textX, int textY, int anchor, int gap, int spacing, int maxLines, TextFont font, boolean unused) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        int length = text.length();
        for (int i = 0; i <= length; ++i) {
            // A '~' past the end flushes the last word.
            char c = i < length ? text.charAt(i) : '~';
            if (c == ' ' || c == '~') {
                String word = text.substring(start, i);
                start = i + 1;
                String joined = line.length() == 0 ? word : line + " " + word;
                // The first word of a line never breaks, so a word wider than w gets a line to
                // itself.
                if (line.length() > 0 && FONT.stringWidth(joined) > w) {
                    lines.addElement(line);
                    joined = word;
                }
                line = joined;
                // A '~' in the text always ends a line, even an empty one ("a~~b" gives a blank
                // line). The final flush adds only a non-empty line.
                if (c == '~' && (i < length || line.length() > 0)) {
                    lines.addElement(line);
                    line = "";
                    // Skips the '!' of "~!" so it is not shown.
                    if (start < length && text.charAt(start) == '!') {
                        ++start;
                    }
                }
            }
        }
        // n lines need n * height + (n - 1) * gap, hence h + gap. Example: h = 50, height 12, gap
        // 2 gives 52 / 14 = 3.
        int shown = (h + gap) / (FONT.getHeight() + gap);
        if (shown > maxLines) {
            shown = maxLines;
        }
        // At least one line is shown. The draw flag starts at 0, so nothing draws until a caller
        // sets it.
        int[] values = {x, y, w, h, textX, textY, anchor, gap, spacing, shown < 1 ? 1 : shown, 0, 0, lines.size()};
        short[] block = new short[values.length];
        for (int i = 0; i < values.length; ++i) {
            block[i] = (short) values[i];
        }
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        // The id is the index, so resetTextBlocks makes every old id invalid.
        blocks.addElement(new Object[] {block, texts, font});
    }

    /** Draws the shown lines, clipped to the box, when the draw flag is set, and clears the flag. */
    public static void drawTextBlock(Graphics g, int id) {
        Object[] entry = (Object[]) blocks.elementAt(id);
        short[] b = (short[]) entry[0];
        String[] lines = (String[]) entry[1];
        if (b[11] == 0) {
            return;
        }
        // Cleared so the block draws once for each time the flag is set.
        b[11] = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(b[0], b[1], b[2], b[3]);
        for (int i = 0; i < b[9] && b[10] + i < lines.length; ++i) {
            ((TextFont) entry[2]).drawTextSpaced(g, b[0] + b[4], b[1] + b[5] + i * (FONT.getHeight() + b[7]), lines[b[10] + i], b[6], b[8]);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void resetTextBlocks() {
        blocks.removeAllElements();
    }

    public static int textBlockCount() {
        return blocks.size();
    }

    /** Moves the shown lines one line down or up, within the text. */
    public static void scrollTextBlock(int id, boolean down) {
        short[] b = getTextBlock(id);
        if (b != null) {
            int first = b[10] + (down ? 1 : -1);
            // Keeps the last page full. With fewer lines than shown, first goes negative and
            // becomes 0.
            if (first > b[12] - b[9]) {
                first = b[12] - b[9];
            }
            b[10] = (short) (first < 0 ? 0 : first);
        }
    }

    /** 1 more text above, 2 more below, 3 both, 0 none (or no such block). */
    public static int scrollHints(int id) {
        short[] b = getTextBlock(id);
        return b == null ? 0 : (b[10] > 0 ? 1 : 0) | (b[10] + b[9] < b[12] ? 2 : 0);
    }
}

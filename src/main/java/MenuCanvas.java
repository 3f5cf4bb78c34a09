/*
 * Draws and drives an on-screen product menu for a MIDP canvas, with a product-selection screen
 * (state 0), a scrolling text screen (state 1) and a two-button confirmation screen (state 2)
 * under a shared title bar. A background thread started by initialize() repaints in a loop until
 * running is cleared, and in state 0 it toggles the left and right arrow flags so the arrows are
 * drawn alternately shifted. Key presses are turned into action codes by keyPressed(), and
 * keyPressedHelper() uses them to change the selected product, the focused box or the state.
 * Product data, URIs and mode come from ProductStore.instance, and all text comes from
 * LocalizedStrings. Layout state (drawY, itemCount, scrollY, lines) is shared between paint(), its
 * drawing helpers and the key handlers, so the focus limits used by key handling come from the
 * last paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements Runnable {

    /**
     * Default size, replaced in initialize() with the size reported by the midlet; static, so
     * every instance shares it.
     */
    private static short screenWidth = 176, screenHeight = 204;
    /**
     * state stays -1 until initialize() sets it to 0; selectedIndex indexes the ProductStore
     * product arrays, and focusIndex counts the drawn boxes from the top, starting at 0.
     */
    private byte selectedIndex = 0, focusIndex = 0, state = -1;
    /**
     * Running vertical cursor for the current paint pass, advanced by paint() and also by
     * drawLabelBox(), which draws its text at this value rather than at its y argument.
     */
    private int drawY = 0;
    private Font font = null;
    /**
     * When set, the matching arrow is drawn 5 pixels further outward; keyReleased() clears both.
     */
    private boolean leftPressed = false, rightPressed = false;
    /**
     * URI chosen in state 0 and opened only when the user confirms in state 2.
     */
    private String pendingTarget = null;
    private static short titleHeight = 24, padding = 10;
    /**
     * Top of the product image, set to titleHeight + padding (34 with the defaults) in
     * initialize().
     */
    private static int imageTop = 0;

    /**
     * firstLine is 1-based, so drawVisibleLines() reads element firstLine - 1; itemCount is
     * recounted on every state-0 paint as the number of boxes drawn.
     */
    private byte firstLine = 1, visibleLines = 0, itemCount = 0;
    /**
     * Scratch list of wrapped lines, overwritten by every wrapText() caller including
     * drawLabelBox(), so its content only holds until the next wrap.
     */
    private Vector lines = null;

    private Thread thread = null;
    /**
     * frameCount alternates between 0 and 1 to drive the arrow toggle in run().
     */
    private int frameCount = 0, idleFrames = 0;
    private boolean running = false;
    /**
     * True while the screen is rotated against its initialized size; paint() then shows only the
     * orientation warning and keyPressedHelper() ignores all keys.
     */
    public boolean sizeMatched = false;
    public int textY = 0, vPad = 0;
    /**
     * -65535 marks the centring offset as not yet measured; the next state-0 paint measures it,
     * and selection and fire keys set it back so the layout is measured again.
     */
    private int scrollY = -65535;
    /**
     * Extra vertical space added to the title text position and to each box's height.
     */
    public int btn_vPad = 3;

    /**
     * The repaint thread is started before the screen size, state and font are set, so those
     * fields are filled while the loop may already be running.
     */
    public final void initialize() {
        try {
            running = true;
            thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            System.out.println("Exception in Thread:" + e);
        }
        this.setFullScreenMode(true);
        // The size is read after full-screen mode is switched on, so it reflects the full-screen
        // canvas.
        screenWidth = (short) ProductStore.instance.midlet.getScreenWidth();
        screenHeight = (short) ProductStore.instance.midlet.getScreenHeight();
        imageTop = (short) (titleHeight + padding);
        state = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Repaints about every 150 ms until the menu is closed. In state 0, frameCount alternates
     * between 0 and 1, so every second pass both arrows are drawn shifted, which makes them blink.
     */
    public final void run() {
        try {
            while (running) {
                // In state 0 each pass waits an extra 400 ms before repainting, so the arrow
                // toggle and repaint run at roughly 550 ms per pass instead of 150 ms.
                if (state == 0) {
                    if (idleFrames / 2 == 0) {
                        if (frameCount == 1) {
                            leftPressed = rightPressed = true;
                            frameCount = 0;
                        } else {
                            frameCount++;
                            leftPressed = rightPressed = false;
                        }
                        Thread.sleep(400);
                    } else {
                        idleFrames++;
                    }
                }
                repaint();
                Thread.sleep(150);
            }
        } catch (Exception e) {
            System.out.println("in run:" + e);
        }
    }

    public final void sizeChanged(int w, int h) {
        // A square size says nothing about orientation, so the current mode is kept.
        if (w == h) {
            return;
        } else if (w == screenHeight && h == screenWidth) {
            lines = wrapText(LocalizedStrings.orientationWarning, screenHeight);
            textY = (screenWidth - lines.size() * font.getHeight()) >> 1;
            sizeMatched = true;
            return;
        } else {
            // Any other size, including a return to the initial one, leaves warning mode and
            // resumes the normal menu.
            sizeMatched = false;
            return;
        }
    }

    public final void paint(Graphics g) {
        // Width and height are swapped here because the display is rotated; the warning lines in
        // lines were wrapped by sizeChanged() and are not overwritten while this branch returns
        // early.
        if (sizeMatched) {
            g.setColor(255);
            g.fillRect(0, 0, screenHeight, screenWidth);
            
            if (lines != null) {
                for (int i = 0; i < lines.size(); i++) {
                    g.setColor(0);
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each line is centred on x
                    // and hangs below y.
                    g.drawString((String) lines.elementAt(i), (screenHeight >> 1), 
                    textY +
                    font.getHeight() * i, 17);
                }
            }
            return;
        }

        // The screen is drawn twice per paint: after a reset, scrollY is still the sentinel on the
        // first pass, so content is drawn untranslated while its height is measured, and the
        // second pass redraws it with the centring translation.
        for (int i = 0; i < 2; i++) {
            drawY = itemCount = 0;
            try {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setFont(font);

                /*
                 * Common Title
                 */
                short title_h = titleHeight;
                g.setColor(0x4D8F);
                g.fillRect(0, 0, screenWidth, titleHeight);
                g.setColor(0xffffff);
                // The title text is vertically centred in the bar and then pushed down by
                // btn_vPad.
                g.drawString(LocalizedStrings.aboutText, screenWidth / 2, ((titleHeight - font.getHeight()) >> 1) + btn_vPad, 17);

                /*
                 * Content for 
                 * 0: Product Selection Screen
                 * 1: Credits Screen
                 * 2: Victory Screen
                 */
                switch (state) {
                    case 0: {

                        /*
                         * Translating selections on screen to align the UI
                         * elements
                         */
                        if (scrollY != -65535) {
                            // Shifts everything in this case, image included, by the offset
                            // measured on an earlier pass; it is undone at the end of the case so
                            // the footer labels stay in place.
                            g.translate(0, scrollY);
                        }

                        /*
                         * Image selection
                         */
                        int img_height = imageTop;
                        g.drawImage(ProductStore.instance.productImages[selectedIndex],
                                screenWidth / 2, imageTop, 17);
                        // Arrows are drawn only when there is more than one product to switch to.
                        if (leftPressed && ProductStore.productCount > 1) {
                            drawLeftArrow(g, leftPressed,
                                5);
                        } else if (ProductStore.productCount > 1) {
                            drawLeftArrow(g, leftPressed, 0);
                        }
                        if (rightPressed && ProductStore.productCount > 1) {
                            drawRightArrow(g, rightPressed, 5);
                        } else if (ProductStore.productCount > 1) {
                            drawRightArrow(g, rightPressed, 0);
                        }

                        /*
                         * Description
                         */
                        drawY = imageTop +
                                ProductStore.instance.productImages[0].getHeight()
                                + padding;
                        g.setColor(0x4D8F);
                        // The product with id LOG shows gameOverText without vPad between lines;
                        // other products use their description from getLabel(0).
                        if (ProductStore.instance.productIds[selectedIndex].equals("LOG")) {
                            lines = wrapText(LocalizedStrings.gameOverText, screenWidth);
                            if (lines != null) {
                                for (int j = 0; j < lines.size(); j++) {
                                    g.drawString((String) lines.elementAt(j), screenWidth / 2, drawY, 17);
                                    drawY +=
                                            font.getHeight();
                                }
                            }

                        } else {
                            lines = wrapText(getLabel((byte) 0), screenWidth);
                            if (lines != null) {
                                for (int j = 0; j < lines.size(); j++) {
                                    g.drawString((String) lines.elementAt(j), screenWidth / 2, drawY, 17);
                                    drawY += font.getHeight() + vPad;
                                }
                            }
                        }
                        drawY += padding;

                        /*
                         * Buy Box
                         */
                        if (ProductStore.instance.mode != 1
                                && ProductStore.instance.buyUris[selectedIndex] != null
                                && !ProductStore.instance.buyUris[selectedIndex].equals("")) {
                            itemCount++;
                            g.setColor(0x4D8F);
                            // The focused box is filled by drawLabelBox(); drawY is lowered by
                            // vPad first so its text sits vPad above the box top, then restored.
                            if (focusIndex == 0) {
                                drawY -= vPad;
                                drawLabelBox(g, drawY + vPad, LocalizedStrings.victoryText);
                                drawY += vPad;
                                font.stringWidth(LocalizedStrings.victoryText);
                            } else {
                                lines = wrapText(LocalizedStrings.victoryText, screenWidth);
                                // An unfocused box is only outlined, with a height of one font
                                // line per wrapped line plus btn_vPad - 1.
                                g.drawRect(0, drawY, screenWidth - 2, font.getHeight() * lines.size() + btn_vPad - 1);
                                g.setColor(0x4D8F);
                                if (lines != null) {
                                    for (int j = 0; j < lines.size(); j++) {
                                        g.drawString((String) lines.elementAt(j), screenWidth / 2, drawY + btn_vPad - vPad, 17);
                                        drawY += font.getHeight();
                                    }
                                }
                                drawY +=
                                        btn_vPad - 1;
                            }
                            drawY += padding;
                        }

                        /*
                         * Catalog Box
                         */
                        if (ProductStore.instance.mode != 2
                                || (ProductStore.instance.catUris[selectedIndex] != null
                                && !ProductStore.instance.catUris[selectedIndex].equals(""))) {
                            g.setColor(0x4D8F);
                            // The post-increment gives the catalog box index 1 when the buy box is
                            // shown and 0 otherwise, and leaves itemCount as the box count.
                            if (focusIndex == itemCount++) {
                                drawY -= vPad;
                                drawLabelBox(g, drawY + vPad, getLabel((byte) 1));
                                drawY += vPad;
                                font.stringWidth(getLabel((byte) 1));
                            } else {
                                lines = wrapText(getLabel((byte) 1), screenWidth);
                                g.drawRect(0, drawY, screenWidth - 2, font.getHeight() * lines.size() + btn_vPad - 1);
                                g.setColor(0x4D8F);
                                if (lines != null) {
                                    for (int j = 0; j < lines.size(); j++) {
                                        g.drawString((String) lines.elementAt(j), screenWidth / 2, drawY + btn_vPad - vPad, 17);
                                        drawY += font.getHeight();
                                    }
                                }
                                drawY +=
                                        btn_vPad - 1;
                            }
                        }
                        // A product with fewer boxes than the focus moves it back to the first.
                        if (focusIndex >= itemCount) {
                            focusIndex = 0;
                        }

                        /*
                         * Compute the vertical centring offset once, otherwise
                         * undo the translation applied above
                         */
                        if (scrollY == -65535) {
                            int sumHeight = drawY - img_height + font.getHeight();
                            int frameHeight = (screenHeight - title_h);
                            int spaceAfterContent = (frameHeight - sumHeight) / 2;
                            scrollY = spaceAfterContent - img_height + title_h;
                        } else {
                            g.translate(0, -1 * scrollY);
                        }

                        break;
                    }
                    case 1:
                        g.setColor(0x4D8F);
                        // The credits text is rewrapped on every paint because lines is shared
                        // scratch, and at most visibleLines lines from firstLine are shown.
                        lines = wrapText(LocalizedStrings.bestTimeText, screenWidth);
                        drawVisibleLines(g, (short) 0, imageTop);
                        break;
                    case 2:
                        g.setColor(0x4D8F);
                        lines = wrapText(LocalizedStrings.raceEndText, screenWidth);
                        // Sums the height of the text and both button labels plus two paddings to
                        // centre the block; for example with a 15 px font, a 4-line text and
                        // 1-line buttons, sum_margin = 110 and offset = (204 - 24 - 110) / 2 + 24
                        // = 59.
                        int currY = 0;
                        if (lines != null) {
                            currY += font.getHeight() * lines.size();
                        }

                        int sum_margin;
                        currY += font.getHeight() * wrapText(LocalizedStrings.splashLines[0], screenWidth).size();

                        currY += font.getHeight() * wrapText(LocalizedStrings.splashLines[1], screenWidth).size();
                        sum_margin = currY + padding * 2;

                        int offset = (screenHeight - title_h - sum_margin) / 2 + title_h;
                        g.translate(0, offset);

                        // The text starts at 0 in translated coordinates, and its returned end
                        // position places the first button.
                        drawY = drawVisibleLines(g, (short) 0, 0);
                        drawY += padding;

                        // Focus 0 is the first button, which keyPressedHelper() treats as confirm.
                        if (focusIndex == 0) {
                            drawY -= vPad;
                            drawLabelBox(g, drawY + vPad, LocalizedStrings.splashLines[0].toUpperCase());
                            drawY += vPad;
                            font.stringWidth(LocalizedStrings.splashLines[0]);
                        } else {
                            lines = wrapText(LocalizedStrings.splashLines[0].toUpperCase(), screenWidth);
                            g.drawRect(0, drawY, screenWidth - 2, font.getHeight() * lines.size() + btn_vPad - 1);
                            g.setColor(0x4D8F);
                            if (lines != null) {
                                for (int j = 0; j < lines.size(); j++) {
                                    g.drawString((String) lines.elementAt(j), screenWidth / 2, drawY + btn_vPad - vPad, 17);
                                    drawY += font.getHeight();
                                }
                            }
                            drawY +=
                                    btn_vPad - 1;
                        }

                        drawY += padding;
                        g.setColor(0x4D8F);
                        // Focus 1 is the second button, which returns to the selection screen.
                        if (focusIndex == 1) {
                            drawY -= vPad;
                            drawLabelBox(g, drawY + vPad, LocalizedStrings.splashLines[1].toUpperCase());
                            drawY += vPad;
                            font.stringWidth(LocalizedStrings.splashLines[1]);
                        } else {
                            lines = wrapText(LocalizedStrings.splashLines[1].toUpperCase(), screenWidth);
                            g.drawRect(0, drawY, screenWidth - 2, font.getHeight() * lines.size() + btn_vPad - 1);
                            g.setColor(0x4D8F);
                            if (lines != null) {
                                for (int j = 0; j < lines.size(); j++) {
                                    g.drawString((String) lines.elementAt(j), screenWidth / 2, drawY + btn_vPad - vPad, 17);
                                    if (j != lines.size() - 1) {
                                        drawY += font.getHeight();
                                    }
                                }
                            }
                            drawY +=
                                    btn_vPad - 1;
                        }
                        // Undoes the centring translation so the footer labels are drawn at the
                        // real screen bottom.
                        g.translate(0, -offset);
                        break;
                    default:
                        break;
                }
                g.setColor(0x000000);
                // Anchor 36 is BOTTOM | LEFT, placing this label in the bottom-left corner; it is
                // skipped on the credits screen and for products without links.
                if (state != 1 && ProductStore.hasLinks[selectedIndex]) {
                    g.drawString(LocalizedStrings.startLabel.toUpperCase(), 2, screenHeight, 36);
                }
                // Anchor 40 is BOTTOM | RIGHT, so this label is drawn in the bottom-right corner
                // on every screen.
                g.drawString(LocalizedStrings.loadingText, screenWidth - 2, screenHeight, 40);

            } catch (Exception e) {
                System.out.println("Exception in run:" + e);
            }
        }
    }
    /**
     * Draws a filled button whose height follows the wrapped line count of s; the fills use y,
     * while the text uses drawY, and drawY is advanced by the box height so the caller continues
     * below it.
     */
    private void drawLabelBox(Graphics g, int y, String s) {
        lines = wrapText(s, screenWidth);
        g.setColor(0);
        // The box is built in layers: a full-height fill, a second fill 2 px lower and shorter,
        // then two lines along the top and left edges.
        g.fillRect(0, y, screenWidth - 1, font.getHeight() * lines.size() 
        + btn_vPad - 1);
        g.setColor(0x4D8F);
        g.fillRect(0, y + 2, screenWidth - 2, font.getHeight() * lines.size() - 3 + btn_vPad - 1);
        g.setColor(0x6F9DC7);
        g.drawLine(1, y + 1, screenWidth - 2, y + 1);
        g.drawLine(1, y + 1, 1, y + font.getHeight() * lines.size() - 3 + btn_vPad - 1);
        g.setColor(0xFFF105);
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                // Text is placed btn_vPad below drawY, which callers have lowered by vPad relative
                // to y.
                g.drawString((String) lines.elementAt(i), screenWidth / 2, drawY + btn_vPad, 17);
                drawY += font.getHeight();
            }
        }
        drawY +=
                btn_vPad - 1;
    }

    /*
     * Draw left arrow to the canvas
     */
    private void drawLeftArrow(Graphics g, boolean isPressed, int xModifier) {
        // base_x is a quarter of the margin beside the selected image, so the arrow tip sits in
        // the left margin; for example a 100 px image on a 176 px screen gives base_x = 19, and
        // the tip is centred on image 0's vertical middle.
        int base_x = (screenWidth - ProductStore.instance.productImages[selectedIndex].getWidth()) / 4,
                centre_y = imageTop + ProductStore.instance.productImages[0].getHeight() / 2,
                /*
                 * Apply x modifier
                 */
                modifier;
        // Eleven vertical lines of height 2i + 1 form a triangle pointing left from base_x; a
        // pressed arrow is moved xModifier pixels left.
        for (int i = 0; i <= 10; i++) {
            g.setColor(0x4D8F);
            if (isPressed) {
                modifier = -xModifier;
                g.drawLine(base_x + i + modifier, centre_y - i, base_x + i + modifier, centre_y + i);
            } else {
                g.drawLine(base_x + i, centre_y - i, base_x + i, centre_y + i);
            }
        }

        // Nine lines one pixel to the right of the first triangle overdraw its inside, leaving
        // only a one-pixel outline.
        for (int i = 0; i <= 8; i++) {
            g.setColor(0xffffff);
            if (isPressed) {
                modifier = -xModifier;
                g.drawLine(base_x + i + modifier + 1, centre_y - i, base_x + i + modifier
                        + 1, centre_y + i);
            } else {
                g.drawLine(base_x + i + 1, centre_y - i, base_x + i + 1, centre_y + i);
            }
        }
    }

    /*
     * Draw right arrow
     */
    private void drawRightArrow(Graphics g, boolean isPressed, int xModifier) {
        // Mirrors the left arrow: the tip sits a quarter of the margin in from the right edge (157
        // for a 100 px image on 176 px), and the triangle grows leftward; a pressed arrow moves
        // xModifier pixels right.
        int base_x = screenWidth - (screenWidth - ProductStore.instance.productImages[selectedIndex].getWidth()) / 4,
                centre_y = imageTop + ProductStore.instance.productImages[0].getHeight() / 2,
                /*
                 * apply x modifier
                 */
                modifier;
        for (int i = 0; i <= 10; i++) {
            g.setColor(0x4D8F);
            if (isPressed) {
                modifier = xModifier;
                g.drawLine(base_x - i + modifier, centre_y - i, base_x - i + modifier, centre_y + i);
            } else {
                g.drawLine(base_x - i, centre_y - i, base_x - i, centre_y + i);
            }
        }

        for (int i = 0; i <= 8; i++) {
            g.setColor(0xffffff);
            if (isPressed) {
                modifier = xModifier;
                g.drawLine(base_x - i + modifier - 1, centre_y - i, base_x - i + modifier
                        - 1, centre_y + i);
            } else {
                g.drawLine(base_x - i - 1, centre_y - i, base_x - i - 1, centre_y + i);
            }
        }
    }

    /*
     * Draw Text helper
     */
    private int drawVisibleLines(Graphics g, short x, int y) {
        // Draws lines firstLine through firstLine + visibleLines - 1 (1-based), skipping indices
        // past the end of the list, and returns the y just below the last line drawn; any drawing
        // exception is swallowed and the current y is returned.
        int y_offset = y;
        try {
            for (int i = firstLine; i < firstLine + visibleLines; i++) {
                if (lines != null && i <= lines.size()) {
                    g.drawString((String) lines.elementAt(i - 1), screenWidth / 2,
                            y_offset, 17);
                    y_offset += font.getHeight();
                }

            }
        } catch (Exception e) {
        }
        return y_offset;
    }

    /*
     * Wrap Text
     */
    private Vector wrapText(String text, int maxWidth) {
        // Splits text into lines that fit maxWidth, treating spaces as break points and "~!" as a
        // forced break; each word keeps its trailing space, and a word wider than maxWidth is
        // placed alone on its own line.
        String word = null, currentLine = "";
        // Each line's width starts at 10 instead of 0, which keeps a margin, and is reset to 10
        // after each line is emitted.
        int lineWidth = 10;
        String newLine = "~!";
        // A trailing "~!" is appended so the final line is ended by the break branch; for example
        // "Buy now" gives "Buy " then "now", emits "Buy now", and the leftover empty text sets
        // text to null without adding an empty line.
        if (!text.endsWith(newLine)) {
            text += newLine;
        }

        Vector retLines = new Vector();

        if (text != null && !text.equals("")) {
            do {
                boolean addLine = false;

                if (text.indexOf(' ') == -1 && text.indexOf(newLine) == -1) {
                    addLine = true;
                    if (text.trim().equals("")) {
                        text = null;
                    } else if (currentLine.equals("")) {
                        currentLine = text;
                        text = null;
                    }
                } else {
                    if (text.indexOf(' ') != -1) {
                        // The next word runs up to and including the first space; when no space is
                        // left, the whole remaining text is taken so a following "~!" can end the
                        // line.
                        word = text.substring(0, text.indexOf(' ') + 1);
                    } else {
                        word = text;
                    }
                    if (word.indexOf(newLine) != -1) {
                        // When a break marker precedes the first space, the word is cut at the
                        // marker, so "a~!b c" puts "a" on its own line.
                        word = text.substring(0, text.indexOf(newLine));
                        lineWidth += font.stringWidth(word);

                        // A word that does not fit is not consumed; the line is emitted and the
                        // same word is tried again on a fresh line.
                        if (lineWidth < maxWidth || currentLine.equals("")) {
                            currentLine += word;
                            text = text.substring(text.indexOf(newLine) + 2);
                        }
                        addLine = true;
                    } else {
                        lineWidth += font.stringWidth(word);
                        if (lineWidth < maxWidth || currentLine.equals("")) {
                            currentLine += word;
                            text = text.substring(text.indexOf(' ') + 1);
                        } else {
                            if (text.trim().equals("")) {
                                addLine = true;
                                text = null;
                            } else {
                                addLine = true;
                            }
                        }
                    }
                }
                // The line is emitted only if it has content or more text remains, so an empty
                // trailing line is never added.
                if (addLine && (!currentLine.equals("") || text != null)) {
                    retLines.addElement(currentLine);
                    currentLine = "";
                    lineWidth = 10;
                }
            } while (text != null);
        }
        return retLines;
    }

    /*
     * Text for the selected product: 0 description, 1 catalog button, 2 extra
     * label
     */
    private String getLabel(byte control) {
        if (ProductStore.instance.productIds[selectedIndex].equals("MONYHN")) {
            if (control == 0) {
                return LocalizedStrings.endingLines[selectedIndex];
            } else if (control == 1) {
                return LocalizedStrings.aboutText;
            } else if (control == 2) {
                return LocalizedStrings.raceStartText;
            }
        }
        if (ProductStore.instance.productIds[selectedIndex].equals("FIFA08")) {
            if (control == 0) {
                return LocalizedStrings.endingLines[selectedIndex];
            } else if (control == 1) {
                return LocalizedStrings.warningText;
            } else if (control == 2) {
                return LocalizedStrings.tutorialText;
            }
        }

        if (ProductStore.instance.productIds[selectedIndex].equals("TETRIS")) {
            if (control == 0) {
                return LocalizedStrings.endingLines[selectedIndex];
            } else if (control == 1) {
                return LocalizedStrings.confirmText;
            } else if (control == 2) {
                return LocalizedStrings.pressStartText;
            }
        }
        if (ProductStore.instance.productIds[selectedIndex].equals("LOG")) {
            if (control == 0) {
                return LocalizedStrings.gameOverText;
            } else if (control == 1) {
                return LocalizedStrings.unlockText;
            } else if (control == 2) {
                return LocalizedStrings.exitText;
            }
        }
        return LocalizedStrings.errorText;
    }

    /**
     * Resets paging and focus for every state change; states 1 and 2 show five lines from the
     * start of their prewrapped text.
     */
    public final void setState(byte stateId) {
        state = stateId;
        firstLine = 1;
        focusIndex = 0;
        if (lines != null) {
            lines.removeAllElements();
        }
        switch (state) {
            // default shares case 0, so any other state value gets only the resets.
            default:
            case 0:
                break;
            case 1:
                visibleLines = 5;
                lines = wrapText(LocalizedStrings.bestTimeText, screenWidth);
                break;
            case 2:
                visibleLines = 5;
                lines = wrapText(LocalizedStrings.raceEndText, screenWidth);
                break;
        }
        repaint();
    }

    /*
     * Maps keys to action codes: 1 up, 2 down, 3 left, 4 right, 5 fire,
     * 101 menu key, 102 left soft key, 103 right soft key
     */
    public final void keyPressed(int GENERIC_KEY) {
        // Key code -10 is ignored before any mapping, and no repaint follows.
        if (GENERIC_KEY == -10) {
            return;
        }
        int gameAction = 0;
        // Codes are compared by absolute value, so a key matches whichever sign it is reported
        // with; soft keys and the menu key are checked before game actions and take priority.
        if (Math.abs(GENERIC_KEY) == Math.abs(ProductStore.instance.midlet.getLeftSoftKey())) {
            gameAction = 102;
        } else if (Math.abs(GENERIC_KEY) == Math.abs(ProductStore.instance.midlet.getRightSoftKey())) {
            gameAction = 103;
        } else if (Math.abs(GENERIC_KEY) == Math.abs(ProductStore.instance.midlet.getMenuKey())) {
            gameAction = 101;
        } else {
            int GENERIC_GA;
            // A key matching none of the game actions keeps code 0, which keyPressedHelper()
            // handles only by repainting.
            GENERIC_GA = Math.abs(getGameAction(GENERIC_KEY));
            if (GENERIC_GA == Math.abs(Canvas.UP)) {
                gameAction = 1;
            } else if (GENERIC_GA == Math.abs(Canvas.FIRE)) {
                gameAction = 5;
            } else if (GENERIC_GA == Math.abs(Canvas.DOWN)) {
                gameAction = 2;
            } else if (GENERIC_GA == Math.abs(Canvas.LEFT)) {
                gameAction = 3;
            } else if (GENERIC_GA == Math.abs(Canvas.RIGHT)) {
                gameAction = 4;
            }
        }
        keyPressedHelper((short) gameAction);
    }

    /**
     * Releasing any key stops the pressed-arrow offset until run() toggles it again.
     */
    public final void keyReleased(int key) {
        leftPressed = rightPressed = false;
        repaint();
    }

    private void keyPressedHelper(short gameAction) {
        // While the orientation warning is shown every key is ignored and no repaint is requested.
        if (sizeMatched) {
            return;
        }
        switch (gameAction) {
            case 5:
            case 102:
                if (state == 0) {
                    /*
                     * Reset screen
                     */
                    scrollY = -65535;

                    // In modes 2 and 3 the focused box chooses the target: the catalog URI when
                    // the focus is on the last box, otherwise the buy URI when the focus is 0;
                    // with only a catalog box, itemCount is 1, so focus 0 matches the catalog
                    // check first. If neither matches, mode 3 opens the credits screen.
                    if (ProductStore.instance.mode == 2
                            || ProductStore.instance.mode == 3) {
                        if (focusIndex == itemCount - 1 && ProductStore.instance.catUris[selectedIndex] != null
                                && !ProductStore.instance.catUris[selectedIndex].equals("")) {
                            pendingTarget = ProductStore.instance.catUris[selectedIndex];
                            setState((byte) 2);
                        } else if (focusIndex == 0 && ProductStore.instance.buyUris[selectedIndex] != null
                                && !ProductStore.instance.buyUris[selectedIndex].equals("")) {
                            pendingTarget = ProductStore.instance.buyUris[selectedIndex];
                            setState((byte) 2);
                        } else if (ProductStore.instance.mode == 3) {
                            setState((byte) 1);
                        }
                    } else {
                        setState((byte) 1);
                    }
                } else if (state == 2) {
                    // Confirming stops the repaint loop before opening the chosen URI and quitting
                    // the midlet.
                    if (focusIndex == 0) {
                        running = false;
                        ProductStore.instance.midlet.openUrl(pendingTarget);
                        ProductStore.instance.midlet.quit();
                    } else {
                        setState((byte) 0);
                    }
                }
                break;
            case 101:
            case 103:
                // From the selection screen the menu is closed and the repaint loop stops; from
                // the other screens the user returns to selection.
                if (state == 0) {
                    /*
                     * Reset screen
                     */
                    scrollY = -65535;
                    running = false;
                    ProductStore.instance.midlet.closeMenu();
                } else if (state == 2
                        || state == 1) {
                    setState((byte) 0);
                }
                break;
            case 3:
                leftPressed = true;
                if (state == 0) {
                    /*
                     * Reset screen
                     */
                    scrollY = -65535;
                    // Moves to the previous product and wraps from 0 to the last; for example with
                    // 4 products, 0 becomes 3.
                    selectedIndex = (byte) (selectedIndex > 0 ? selectedIndex - 1 : ProductStore.instance.productIds.length - 1);
                }
                break;
            case 4:
                rightPressed = true;
                if (state == 0) {
                    /*
                     * Reset screen
                     */
                    scrollY = -65535;
                    // Moves to the next product and wraps from the last to 0; for example with 4
                    // products, 3 > 2 gives 0.
                    selectedIndex = (byte) (selectedIndex > ProductStore.instance.productIds.length - 2 ? 0 : selectedIndex + 1);
                }
                break;
            case 1:
                if (state == 0) {
                    // Focus wraps within the box count from the last paint; for example with 2
                    // boxes, up from 0 gives 1 and down from 1 gives 0.
                    focusIndex = (byte) (focusIndex > 0 ? focusIndex - 1 : itemCount - 1);
                } else if (state == 2) {
                    // The confirmation screen has exactly two buttons, so up and down both toggle
                    // the focus between 0 and 1.
                    if (focusIndex == 0) {
                        focusIndex++;
                    } else {
                        focusIndex--;
                    }
                }
                break;
            case 2:
                if (state == 0) {
                    focusIndex = (byte) (focusIndex > itemCount - 2 ? 0 : focusIndex + 1);
                } else if (state == 2) {
                    if (focusIndex == 0) {
                        focusIndex++;
                    } else {
                        focusIndex--;
                    }
                }
                break;
            default:
                break;
        }
        repaint();
    }
}

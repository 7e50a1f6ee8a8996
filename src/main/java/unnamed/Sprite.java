package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

/** A block of text: lines in a font, wrapped to a width. */
public final class Sprite {
    public String[] lines;
    public BitmapFont font;
    public int width;
    public int height;
    // A fill behind the text, -1 for none.
    public int color = -1;
    // 0 lines at the left, 1 centred.
    public int align;
    public boolean border;
    public int padX;
    public int padY;

    /** The text of a resource, wrapped to width; height 0 is as tall as the lines. */
    public Sprite(String path, int width, int height, BitmapFont font, boolean border, int padX, int padY) {
        // Text wraps to the width inside the padding: width 100 with padX 4 wraps at 92.
        this(App.wrapText(path, font, width - 2 * padX, null), width, height, font, border, padX, padY);
    }

    /** One entry of lines, wrapped to width. */
    public Sprite(String[] lines, int index, int width, int height, BitmapFont font, boolean border, int padX, int padY) {
        this(App.wrapText(null, font, width - 2 * padX, lines[index]), width, height, font, border, padX, padY);
    }

    public Sprite(String[] lines, int width, int height, BitmapFont font, boolean border, int padX, int padY) {
        this.lines = lines;
        this.font = font;
        this.width = width;
        // Height 0 fits the lines: 3 lines of 12 with padY 2 give 40.
        this.height = height != 0 ? height : lines.length * font.lineHeight + 2 * padY;
        this.border = border;
        this.padX = padX;
        this.padY = padY;
    }

    public void draw(Graphics g, int x, int y) {
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if (border) {
            g.setColor(0);
            // drawRect covers one pixel more than its size, so width - 1 keeps the border on the
            // fill.
            g.drawRect(x, y, width - 1, height - 1);
        }
        int lineY = y + padY;
        for (int i = 0; i < lines.length; i++) {
            if (align == 1) {
                // Centred lines ignore padX.
                font.drawString(g, lines[i], x + (width >> 1), lineY, Graphics.HCENTER);
            } else {
                font.drawString(g, lines[i], x + padX, lineY, 0);
            }
            lineY += font.lineHeight;
        }
    }

    public void release() {
        lines = null;
        font = null;
    }
}

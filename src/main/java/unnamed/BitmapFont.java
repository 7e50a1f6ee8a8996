package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public Image sheet;
    public byte[] glyphData;
    public short[] glyphIndex;
    public int glyphAcute;
    public int glyphDiaeresis;
    public int glyphGrave;
    public int glyphCaret;
    public int glyphTilde;
    public int lineHeight;

    /**
     * File layout: one skipped byte, a 4-byte image length, the image bytes, a count byte (count -
     * 1), then 6 bytes per glyph after its code. Any error leaves the font partly built.
     */
    public BitmapFont(String path) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            stream.readByte(); // skip the first byte
            int sheetLen = stream.readInt();
            byte[] sheetData = new byte[sheetLen]; // create a byte array to hold the sheet image data
            Engine.readFully(stream, sheetData, 0, sheetLen);
            sheet = Image.createImage(sheetData, 0, sheetLen);
            int glyphCount = (stream.readByte() & 255) + 1;
            this.glyphData = new byte[glyphCount * 6];
            this.glyphIndex = new short[256];
            this.lineHeight = 0;

            for (int i = 0; i < glyphCount; ++i) {
                int base = i * 6;
                int code = stream.readByte() & 255;
                this.glyphData[base + 0] = stream.readByte(); // U start
                this.glyphData[base + 1] = stream.readByte(); // V start
                this.glyphData[base + 2] = stream.readByte(); // Width
                byte height;
                this.glyphData[base + 3] = height = stream.readByte(); // Height
                if (height > this.lineHeight) { // keep the tallest glyph height
                    this.lineHeight = this.glyphData[base + 3];
                }
                this.glyphData[base + 4] = stream.readByte(); // padding top
                this.glyphData[base + 5] = stream.readByte(); // advance
                // glyphIndex holds byte offsets into glyphData. Codes not in the file stay at 0
                // and use glyph 0's metrics.
                this.glyphIndex[code] = (short) base; // glyph index stores the starting byte position
            }

            stream.close();
            this.glyphAcute = this.glyphIndex[180];
            this.glyphDiaeresis = this.glyphIndex[168];
            this.glyphGrave = this.glyphIndex[96];
            this.glyphCaret = this.glyphIndex[94];
            this.glyphTilde = this.glyphIndex[126];
        } catch (Exception e) {}
    }

    public final int glyphAdvance(char c) {
        // Only the low 8 bits of the char are used, so chars above 255 alias onto Latin-1 codes.
        return this.glyphData[this.glyphIndex[c & 255] + 5]; // offset 5 holds the advance
    }

    public final int measureWidth(String text) {
        int width = 0;
        int pos = 0;
        for (int remaining = text.length(); remaining != 0; ++pos, --remaining) { // go through every character in the string
            short glyph;
            // The five marks take no width, matching drawString, where they are drawn over the
            // next char.
            if ((glyph = this.glyphIndex[text.charAt(pos) & 255]) != this.glyphAcute && glyph != this.glyphDiaeresis
                    && glyph != this.glyphGrave && glyph != this.glyphCaret && glyph != this.glyphTilde) {
                width += (remaining > 1 ? // the last character counts its glyph width instead of its advance
                            this.glyphData[glyph + 5]:
                            this.glyphData[glyph + 2]);
            }
        }

        return width;
    }

    public final void drawString(Graphics g, String text, int x, int y, int flags) {
        int accentIndex = 0;
        // The low nibble shifts x left by half the width per unit: 1 centers, 2 right-aligns. The
        // high nibble does the same for y with lineHeight.
        if ((flags & 15) != 0) {
            x -= (this.measureWidth(text) >> 1) * (flags & 15);
        }

        if ((flags & 240) != 0) {
            y -= (this.lineHeight >> 1) * (flags >> 4 & 15);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int offset = 0;

        for (int length = text.length(); length != 0; --length) {
            switch (text.charAt(offset)) {
            default:
                int glyphOffset = this.glyphIndex[text.charAt(offset) & 255];
                g.setClip(clipX, clipY, clipWidth, clipHeight); // resets clipping before applying the glyph clip
                g.clipRect(x, y + this.glyphData[glyphOffset + 4], this.glyphData[glyphOffset + 2], this.glyphData[glyphOffset + 3]);
                g.drawImage(this.sheet, x - this.glyphData[glyphOffset + 0],
                        y + this.glyphData[glyphOffset + 4] - this.glyphData[glyphOffset + 1], 0);
                if (accentIndex != 0) {
                    // Handle combining accent drawing
                    int accentDrawX = x + this.glyphData[glyphOffset + 5] - this.glyphData[accentIndex + 5];
                    int accentDrawY = y + this.glyphData[accentIndex + 4];
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(accentDrawX, accentDrawY, this.glyphData[accentIndex + 2], this.glyphData[accentIndex + 3]);
                    g.drawImage(this.sheet, accentDrawX - this.glyphData[accentIndex + 0],
                            accentDrawY - this.glyphData[accentIndex + 1], 0);
                    accentIndex = 0; // resets combining accent draw index before next call.
                }

                x += this.glyphData[glyphOffset + 5];
                break;
            case '\u00a8': // char with combining mark
                accentIndex = this.glyphDiaeresis;
                break;
            case '\u00b4': // char with combining mark
                accentIndex = this.glyphAcute;
                break;
            case '`': // char with combining mark
                accentIndex = this.glyphGrave;
                break;
            case '^': // char with combining mark
                accentIndex = this.glyphCaret;
                break;
            case '~': // char with combining mark
                accentIndex = this.glyphTilde;
            }

            ++offset;
        }

        // sets original clipping area
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void release() {
        this.glyphData = null;
        this.glyphIndex = null;
        this.sheet = null;
    }
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of frames. File layout: a 4-byte image length, the PNG bytes, a 2-byte frame count,
 * then 7 shorts a frame: id, u, v, width, height and the x, y offsets of its top left corner
 * from the point it is drawn at.
 */
public final class ImageSheetLoader {
    public TileFrame sheet;

    public final ImageSheetLoader load(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) throw new IOException(path);
        DataInputStream ds = new DataInputStream(in);
        // The length prefix sizes the buffer, and readFully throws on a short file rather than
        // decode part of a PNG.
        byte[] png = new byte[ds.readInt()];
        Engine.readFully(ds, png, 0, png.length);
        sheet = new TileFrame();
        sheet.image = Image.createImage(png, 0, png.length);
        sheet.frames = new short[ds.readShort()][7];
        for (int i = 0; i < sheet.frames.length; i++) {
            for (int k = 0; k < 7; k++) sheet.frames[i][k] = ds.readShort();
        }
        ds.close();
        return this;
    }

    /** The index of the frame with this id, or -1. */
    public final int lookup(int id) {
        for (int i = 0; i < sheet.frames.length; i++) {
            // The first frame with the id wins.
            if (sheet.frames[i][0] == id) return i;
        }
        return -1;
    }

    /** Draws frame i at x, y; flip 1 draws it upside down, its offsets mirrored. */
    public final void draw(Graphics g, int i, int x, int y, int flip) {
        short[] f = sheet.frames[i];
        if (flip == 1) {
            // When flipped, the y offset is mirrored: a frame 10 high at offset 2 spans y - 12 to
            // y - 2.
            g.drawRegion(sheet.image, f[1], f[2], f[3], f[4], Sprite.TRANS_MIRROR_ROT180, x + f[5], y - f[6] - f[4], 0);
        } else {
            g.drawRegion(sheet.image, f[1], f[2], f[3], f[4], Sprite.TRANS_NONE, x + f[5], y + f[6], 0);
        }
    }

    /**
     * An image from an index file (2-byte width and height, then a palette index a pixel) and a
     * palette file (3 bytes of RGB an entry).
     */
    public final Image loadImage(String indexPath, String palettePath) throws IOException {
        Engine engine = Engine.display;
        byte[] index = engine.readFile(indexPath);
        byte[] palette = engine.readFile(palettePath);
        // Width and height are big-endian. One index byte per pixel follows from byte 4, row by
        // row.
        int w = (index[0] & 0xFF) << 8 | index[1] & 0xFF;
        int h = (index[2] & 0xFF) << 8 | index[3] & 0xFF;
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            int p = (index[4 + i] & 0xFF) * 3;
            // Each index picks 3 palette bytes, and every pixel is opaque.
            rgb[i] = 0xFF000000 | (palette[p] & 0xFF) << 16 | (palette[p + 1] & 0xFF) << 8 | palette[p + 2] & 0xFF;
        }
        return Image.createRGBImage(rgb, w, h, false);
    }

    public final void release() {
        sheet = null;
    }
}

/*
 * Plain holder of frame offsets, sizes, tile sizes, anchor, image and a short frame table.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TileFrame {
   public short offsetX;
   public short offsetY;
   public short width;
   public short height;
   public short tileWidth;
   public short tileHeight;
   public short anchor;
   public Image image;
   public short[][] frames;
}

package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class OptionsMenu {

   public BitmapFont fnt;
   public ImageSheetLoader tiles;
   public String[] menuStrings;
   public int centerY;
   public int baseY;
   public int menuLeftX;
   public int menuStartY;
   public int menuArrowsX;
   public byte[][] values;
   public byte[] presets;
   public byte[] locked;

   public int itemCount = 9;
   public int selected = 8;
   public int cursor;
   public boolean editing = false;

   public OptionsMenu() {
      cursor = 1;
   }

   public final void load() {

      menuStrings = App.wrapText("/system.txt", null, 0, null);

      try {
         tiles = new ImageSheetLoader().load("/system.spr");
      } catch (IOException ex) {
         ex.printStackTrace();
      }

      // Screen vertical midpoint; the slider grid extends 103 above and below it.
      centerY = (App.screen.contentTop + App.screen.screenHeight) >> 1;
      baseY = centerY + 103;
      menuLeftX = centerY - 103;

      // Despite the name this is an X: the button column starts 70 from the right edge, labels
      // centred 30 in.
      menuStartY = ((Displayable) Engine.display).getWidth() - 70;
      menuArrowsX = menuStartY + 30;

      fnt = App.getMenuFont();

      presets = Engine.display.readFile("/system.sys");

      // Rows 1 to 10 hold the slider values; row 0 is unused, and locked shares that indexing.
      values = new byte[11][2];
      locked = new byte[11];
      loadValues();
   }

   private void loadValues() {

      for (int i = 2; i < 12; i++) {

         Actor itm = Actor.fromTable(Game.turn + 1, i);

         // Stored offsets are 8.8 fixed point; X becomes a column in steps of 32.
         int dx = itm.offsetX >> 8;
         dx /= 32;

         int dy = itm.offsetY >> 8;

         if (GameState.currentType() == itm.type) {
            // Y is mirrored for the current type so both sides read the same way up.
            dy = -dy;
         }

         if (((itm.flags & 64) > 0)) {
            locked[i - 1] = 1;
         } else {
            locked[i - 1] = 0;
         }

         // Y is measured down from 288 and quantized to rows of 32.
         dy = 288 - dy;
         dy /= 32;

         values[i - 1][0] = (byte) dx;
         values[i - 1][1] = (byte) dy;
      }
   }

   private void release() {

      for (int i = 0; i < menuStrings.length; i++) {
         menuStrings[i] = null;
      }
      menuStrings = null;

      tiles.release();
      tiles = null;
      presets = null;

      for (int i = 0; i < 11; i++) {
         values[i] = null;
      }
      values = null;
   }

   public final void paint(Graphics g) {

      int startY = menuLeftX;

      for (int i = 0; i < itemCount; i++) {

         if (i == selected) {
            g.setColor(0xe60003);
         } else {
            g.setColor(0x355f27);
         }

         g.fillRect(menuStartY, startY, 60, 20);
         g.setColor(0);
         g.drawRect(menuStartY, startY, 60, 20);
         fnt.drawString(g, menuStrings[i], menuArrowsX, startY + 10, 17);

         startY += 23;
      }

      tiles.draw(g, 0, 0x58, centerY, 0);
      tiles.draw(g, 0, 0x58, centerY, 1);
      tiles.draw(g, 3, 0x58, baseY, 0);

      // Row 0 is skipped; locked items are not drawn.
      for (int i = 10; i > 0; i--) {
         if (locked[i] == 0) {
            tiles.draw(g, 2, 0x58 + (values[i][0] << 3), baseY - (values[i][1] * 18), 0);
         }
      }

      if (editing) {
         tiles.draw(g, 4, 0x58 + (values[cursor][0] << 3), baseY - (values[cursor][1] * 18), 0);
      }
   }

   public final void handleKey(int keyCode) {

      // 0 up, 1 down, 2 left, 3 right, 4 select, 5 back
      int m = -1;

      if (keyCode == Engine.display.keyCodes[8]
              || keyCode == Engine.display.keyCodes[0]) {
         m = 0;
      } else if (keyCode == Engine.display.keyCodes[9]
              || keyCode == Engine.display.keyCodes[1]) {
         m = 1;
      } else if (keyCode == Engine.display.keyCodes[11]
              || keyCode == Engine.display.keyCodes[3]) {
         m = 3;
      } else if (keyCode == Engine.display.keyCodes[10]
              || keyCode == Engine.display.keyCodes[2]) {
         m = 2;
      } else if (keyCode == Engine.display.keyCodes[14]) {
         m = 5;
      } else if (keyCode == Engine.display.keyCodes[12]
              || keyCode == Engine.display.keyCodes[13]
              || keyCode == Engine.display.keyCodes[4]) {
         m = 4;
      }

      if (!editing) {

         if (m == 0 || m == 2) {
            selected--;
            if (selected < 0) {
               selected = 8;
            }
         }

         if (m == 1 || m == 3) {

            selected++;

            if (selected > 8) {
               selected = 0;
            }
         }

         if (m == 4) {

            if (selected == 8) {
               editing = true;
               App.screen.commandMask = 10;
               // Editing starts on the first row that is not locked.
               while (locked[cursor] == 1) {
                  if (++cursor > 10) {
                     cursor = 1;
                  }
               }
            } else {
               loadPreset(selected);
            }
         }

         if (m == 5) {
            // Values are saved to slot+1 with the preset matching the slot, then resources are
            // freed; the menu must not be painted after this.
            Game.layoutSlots(values, Game.turn + 1, Game.turn == 0 ? GameState.homeFormation : GameState.awayFormation);
            release();
            App.screen.subScene = null;
            App.screen.openMenu(53, 56, 54);
            return;
         }

      } else {

         if (m == 0) {
            // Rows are clamped to 1..9 and columns to -7..7, matching the drawing grid.
            if (values[cursor][1] < 9) {
               values[cursor][1]++;
            }
         }

         if (m == 1) {
            if (values[cursor][1] > 1) {
               values[cursor][1]--;
            }
         }

         if (m == 2) {
            if (values[cursor][0] > -7) {
               values[cursor][0]--;
            }
         }

         if (m == 3) {
            if (values[cursor][0] < 7) {
               values[cursor][0]++;
            }
         }

         if (m == 4) {
            // Skips locked rows, wrapping from 10 to 1; loops forever if all ten are locked.
            do {
               cursor++;

               if (cursor > 10) {
                  cursor = 1;
               }
            } while (locked[cursor] == 1);
         }

         if (m == 5) {
            editing = false;
            App.screen.commandMask = 3;
         }
      }
   }

   private void loadPreset(int selectedPreset) {

      for (int i = 1; i < 11; i++) {

         // Each preset is 20 bytes: ten Y values then ten X values.
         values[i][1] = presets[(selectedPreset * 20) + (i - 1)];
         values[i][0] = presets[(selectedPreset * 20) + ((i - 1) + 10)];
      }
   }
}

/*
 * Runs a formation menu with nine buttons and a pitch where ten player spots can be viewed and
 * moved. load must run first: it reads the labels, sprite sheet and preset bytes, places the
 * layout around the screen's vertical midpoint, and fills spots and locked from the current
 * players. paint draws the buttons, the pitch, the unlocked player markers and, in editing mode,
 * the cursor. handleKey switches between two modes. Browsing moves the selection, applies one of
 * eight presets or enters editing. Editing moves one spot inside a grid. Back from browsing hands
 * the spots to Game.layoutSlots and frees the resources, so the menu is not used afterwards.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class OptionsMenu {

   public BitmapFont fnt;
   public ImageSheetLoader sheet;
   public String[] menuStrings;
   public int centerY;
   public int baseY;
   public int buttonsY;
   public int buttonsX;
   public int labelX;
   public byte[][] spots;
   public byte[] presets;
   public byte[] locked;

   /**
    * Nine buttons, with selection indices 0 to 8. The initial selection is item 8, the one that
    * enters editing.
    */
   public int itemCount = 9;
   public int selected = 8;
   /**
    * Row of spots and locked being edited, kept in 1 to 10.
    */
   public int cursor;
   public boolean editing = false;

   public OptionsMenu() {
      cursor = 1;
   }

   public final void load() {

      menuStrings = App.wrapText("/system.txt", null, 0, null);

      try {
         sheet = new ImageSheetLoader().load("/system.spr");
      } catch (IOException ex) {
         ex.printStackTrace();
      }

      // Screen vertical midpoint; the pitch grid extends 103 above and below it.
      centerY = (App.screen.contentTop + App.screen.screenHeight) >> 1;
      baseY = centerY + 103;
      buttonsY = centerY - 103;

      // The button column starts 70 from the right edge, labels centred 30 in.
      buttonsX = Engine.display.getWidth() - 70;
      labelX = buttonsX + 30;

      fnt = App.getMenuFont();

      presets = Engine.display.readFile("/system.sys");

      // Rows 1 to 10 hold the players' spots; row 0 is unused, and locked shares that indexing.
      spots = new byte[11][2];
      locked = new byte[11];
      loadValues();
   }

   /**
    * Table players 2 to 11 fill rows 1 to 10. x is (offsetX >> 8) / 32, so an offset of 8192 gives
    * column 1. y is mirrored when the player's type matches the current one, then turned into (288
    * - dy) / 32, so dy 64 gives row 7.
    */
   private void loadValues() {

      for (int i = 2; i < 12; i++) {

         Actor player = Actor.fromTable(Game.mySide + 1, i);

         int dx = player.offsetX >> 8;
         dx /= 32;

         int dy = player.offsetY >> 8;

         if (GameState.currentType() == player.type) {
            dy = -dy;
         }

         // Flag 64 marks the row locked: paint hides it and the edit cursor skips it.
         if (((player.flags & 64) > 0)) {
            locked[i - 1] = 1;
         } else {
            locked[i - 1] = 0;
         }

         dy = 288 - dy;
         dy /= 32;

         spots[i - 1][0] = (byte) dx;
         spots[i - 1][1] = (byte) dy;
      }
   }

   private void release() {

      for (int i = 0; i < menuStrings.length; i++) {
         menuStrings[i] = null;
      }
      menuStrings = null;

      sheet.release();
      sheet = null;
      presets = null;

      for (int i = 0; i < 11; i++) {
         spots[i] = null;
      }
      spots = null;
   }

   public final void paint(Graphics g) {

      int startY = buttonsY;

      for (int i = 0; i < itemCount; i++) {

         if (i == selected) {
            g.setColor(0xe60003);
         } else {
            g.setColor(0x355f27);
         }

         // Each button is 60 by 20 with a black outline, and buttons are stacked 23 pixels apart
         // from buttonsY.
         g.fillRect(buttonsX, startY, 60, 20);
         g.setColor(0);
         g.drawRect(buttonsX, startY, 60, 20);
         fnt.drawString(g, menuStrings[i], labelX, startY + 10, Graphics.HCENTER | Graphics.TOP);

         startY += 23;
      }

      sheet.draw(g, 0, 0x58, centerY, 0);
      sheet.draw(g, 0, 0x58, centerY, 1);
      sheet.draw(g, 3, 0x58, baseY, 0);

      // A marker sits 8 pixels per x step and 18 per y step from the pitch origin, so spot (2, 3)
      // is drawn at x 104 and baseY - 54. Row 0 is never drawn.
      for (int i = 10; i > 0; i--) {
         if (locked[i] == 0) {
            sheet.draw(g, 2, 0x58 + (spots[i][0] << 3), baseY - (spots[i][1] * 18), 0);
         }
      }

      if (editing) {
         sheet.draw(g, 4, 0x58 + (spots[cursor][0] << 3), baseY - (spots[cursor][1] * 18), 0);
      }
   }

   public final void handleKey(int keyCode) {

      // 0 up, 1 down, 2 left, 3 right, 4 select, 5 back
      int action = -1;

      if (keyCode == Engine.display.keyCodes[8]
              || keyCode == Engine.display.keyCodes[0]) {
         action = 0;
      } else if (keyCode == Engine.display.keyCodes[9]
              || keyCode == Engine.display.keyCodes[1]) {
         action = 1;
      } else if (keyCode == Engine.display.keyCodes[11]
              || keyCode == Engine.display.keyCodes[3]) {
         action = 3;
      } else if (keyCode == Engine.display.keyCodes[10]
              || keyCode == Engine.display.keyCodes[2]) {
         action = 2;
      } else if (keyCode == Engine.display.keyCodes[14]) {
         action = 5;
      } else if (keyCode == Engine.display.keyCodes[12]
              || keyCode == Engine.display.keyCodes[13]
              || keyCode == Engine.display.keyCodes[4]) {
         action = 4;
      }

      if (!editing) {

         // Up and left both step back, down and right step forward, and the selection wraps
         // between 0 and 8.
         if (action == 0 || action == 2) {
            selected--;
            if (selected < 0) {
               selected = 8;
            }
         }

         if (action == 1 || action == 3) {

            selected++;

            if (selected > 8) {
               selected = 0;
            }
         }

         if (action == 4) {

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
               // Items 0 to 7 copy a preset into every row, locked ones included.
               loadPreset(selected);
            }
         }

         if (action == 5) {
            // The spots are laid out for the human's side, then resources are freed; the menu
            // must not be painted after this.
            Game.layoutSlots(spots, Game.mySide + 1, Game.mySide == 0 ? GameState.homeFormation : GameState.awayFormation);
            release();
            App.screen.subScene = null;
            App.screen.openMenu(53, 56, 54);
            return;
         }

      } else {

         if (action == 0) {
            // In editing, a spot's y stays in 1 to 9 and its x in -7 to 7; a key that would leave
            // the range does nothing.
            if (spots[cursor][1] < 9) {
               spots[cursor][1]++;
            }
         }

         if (action == 1) {
            if (spots[cursor][1] > 1) {
               spots[cursor][1]--;
            }
         }

         if (action == 2) {
            if (spots[cursor][0] > -7) {
               spots[cursor][0]--;
            }
         }

         if (action == 3) {
            if (spots[cursor][0] < 7) {
               spots[cursor][0]++;
            }
         }

         // Select advances to the next unlocked row, wrapping from 10 to 1.
         if (action == 4) {
            do {
               cursor++;

               if (cursor > 10) {
                  cursor = 1;
               }
            } while (locked[cursor] == 1);
         }

         if (action == 5) {
            editing = false;
            App.screen.commandMask = 3;
         }
      }
   }

   /**
    * Each preset takes 20 bytes: the first 10 are the y values of rows 1 to 10, and the next 10
    * are their x values. Preset 2, row 3 reads y from byte 42 and x from byte 52.
    */
   private void loadPreset(int selectedPreset) {

      for (int i = 1; i < 11; i++) {

         spots[i][1] = presets[(selectedPreset * 20) + (i - 1)];
         spots[i][0] = presets[(selectedPreset * 20) + ((i - 1) + 10)];
      }
   }
}

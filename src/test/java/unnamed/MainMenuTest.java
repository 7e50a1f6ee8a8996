/*
 * Checks the main menu by driving it through Phone's key presses: the start sequence recorded in
 * Phone.started, the cursor wrapping, the Play submenu and its back key, and the help and about
 * panels with their scrolling. Every test except the first begins from the menu's first item,
 * because GameTest sends the game home before each one. The first test reads what Phone.start
 * recorded once for the whole class.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MainMenuTest extends GameTest {
    @Test
    public void startShowsTheLogoThenTheSplashThenTheMainMenu() {
        assertEquals(3, Phone.started.size());
        int[] logo = (int[]) Phone.started.elementAt(0);
        int[] splash = (int[]) Phone.started.elementAt(1);
        int[] menu = (int[]) Phone.started.elementAt(2);
        // Each row of Phone.started is {state, frame it began on, background width}, so the states
        // must come in the order -1, 0, 1, the last being the main menu.
        assertArrayEquals(new int[] {-1, 0, 1}, new int[] {logo[0], splash[0], menu[0]});
        assertEquals(Engine.loadImage("/operador.png").getWidth(), logo[2]);
        assertEquals(Engine.loadImage("/splash.png").getWidth(), splash[2]);
        // Each stays about 20 frames.
        assertTrue(splash[1] - logo[1] >= 15);
        assertTrue(menu[1] - splash[1] >= 15);
        assertEquals(0, App.screen.firstItem);
        assertEquals(4, App.screen.lastItem);
        // The main menu covers items 0 to 4 with command mask 5, and the Play submenu changes the
        // mask to 3.
        assertEquals(5, App.screen.commandMask);
    }

    @Test
    public void upAndDownMoveTheSelectionAndWrap() {
        assertEquals(0, App.screen.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(1, App.screen.cursor);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Two UPs from item 1 pass item 0 and wrap to item 4, and one DOWN from 4 wraps back to 0.
        assertEquals(4, App.screen.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, App.screen.cursor);
    }

    @Test
    public void playOpensItsSubmenuAndBackReturns() {
        Phone.press(Phone.FIRE);
        assertEquals(8, App.screen.firstItem);
        assertEquals(8, App.screen.cursor);
        assertEquals(3, App.screen.commandMask);
        // Right soft acts as back here, returning from the submenu at item 8 to the main menu at
        // item 0.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, App.screen.firstItem);
        assertEquals(5, App.screen.commandMask);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two DOWNs move the cursor from 8 to 10, and selecting item 10 also lands back on the
        // main menu.
        Phone.press(Phone.FIRE);
        assertEquals(0, App.screen.firstItem);
    }

    @Test
    public void helpAndAboutScrollAndBackCloses() {
        for (int item = 2; item <= 3; item++) {
            // Items 2 and 3 each open a panel in state 3, with their own menu label shown as the
            // status text.
            Phone.select(item);
            assertEquals(3, Phone.state());
            assertEquals(App.screen.labels[item], App.screen.statusText);
            ScrollView panel = App.screen.panel;
            assertTrue(panel.sprites.size() > 0);
            if (item == 2) {
                assertEquals(7, panel.sprites.size());
                // Holding DOWN for ten frames scrolls the seven-sprite help panel; holding UP for
                // longer, then letting eight more frames run, must leave scrollY below the
                // downward value.
                Engine.display.keyPressed(Phone.DOWN);
                Phone.frames(10);
                Engine.display.keyReleased(Phone.DOWN);
                assertTrue(panel.scrollY > 0);
                int down = panel.scrollY;
                Engine.display.keyPressed(Phone.UP);
                Phone.frames(14);
                Engine.display.keyReleased(Phone.UP);
                Phone.frames(8);
                assertTrue(panel.scrollY < down);
            }
            // Back from either panel must return to state 1, clear the status text and restore the
            // menu's mask.
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(1, Phone.state());
            assertNull(App.screen.statusText);
            assertEquals(5, App.screen.commandMask);
        }
        // A char above 255, as a two-byte text holds, is drawn with its low byte's glyph.
        Sprite line = new Sprite(new String[] {"Z\u0142oty"}, 0, 200, 0, App.menuFont, false, 0, 0);
        // Drawing must not fail on the wide char, and the short string must still come out as one
        // line.
        line.draw(Image.createImage(200, 40).getGraphics(), 0, 0);
        assertEquals(1, line.lines.length);
    }
}

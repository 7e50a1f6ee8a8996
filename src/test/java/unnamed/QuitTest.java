/*
 * Toggles sound, quits a friendly from the pause menu with item 56 and waits for the game thread
 * to end. It then checks that the CONFIG slot's first byte holds 0 for sound on and 1 for off.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitInAMatchSavesTheSettingsAndEnds() {
        Phone.start();
        Phone.select(1);
        boolean sound = App.soundEnabled;
        Phone.newGame(2, 0, 0);
        Phone.pick(1);
        Phone.pick(2);
        Phone.startMatch();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(56);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return !Engine.display.thread.isAlive();
            }
        });
        assertEquals(sound ? 0 : 1, Engine.readSlot("CONFIG")[0][0]);
    }
}

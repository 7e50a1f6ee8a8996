/*
 * Toggles sound with item 1 of the main menu, exits with item 4, and waits up to five seconds for
 * the game thread to stop. It then resets the flag in memory and reloads the config to show that
 * the choice was saved.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Test;

public class ExitTest {
    @Test
    public void soundChoiceOutlivesExitAndANewStart() throws Exception {
        Phone.start();
        boolean before = App.soundEnabled;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!before, App.soundEnabled);
        assertEquals("Sound " + (before ? "Off" : "On"), App.screen.labels[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Engine.display.thread.join(5000);
        assertFalse(Engine.display.thread.isAlive());

        // Setting the flag back first means only loadConfig can bring back the toggled value.
        App.soundEnabled = before;
        App.loadConfig();
        assertEquals(!before, App.soundEnabled);
        assertEquals("Sound " + (before ? "Off" : "On"), new MainMenuCanvas().labels[1]);
    }
}

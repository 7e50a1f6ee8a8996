/*
 * Pauses a friendly with the right soft key and checks the pause menu's items. Item 53 resumes the
 * same match, item 54 opens tactics in state 12, and item 55 goes to the main menu while the match
 * waits. Before each test GameTest brings the game home and friendlyMatch starts a new match.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Before;
import org.junit.Test;

public class PauseTest extends GameTest {
    @Before
    public void friendlyMatch() {
        Phone.newGame(2, 0, 0);
        Phone.pick(9);
        Phone.pick(20);
        Phone.startMatch();
    }

    private static void pause() {
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(App.screen, Phone.current());
        // The pause menu is App.screen again, starting at item 53 with label 57 as its status
        // text.
        assertEquals(53, App.screen.firstItem);
        assertEquals(App.screen.labels[57], App.screen.statusText);
    }

    @Test
    public void playResumesTheSameMatchWhereItStood() {
        pause();
        Actor[] players = GameState.players;
        int clock = GameState.clock, home = GameState.homeGoals, away = GameState.awayGoals;
        int x = players[22].position.x, y = players[22].position.y;
        // Ten frames while paused must not move the clock. After resuming, the same players array
        // must be kept and the ball must have moved less than 20 units.
        Phone.frames(10);
        assertEquals(clock, GameState.clock);
        Phone.select(53);
        assertSame(App.world, Phone.current());
        assertSame(players, GameState.players);
        assertEquals(home, GameState.homeGoals);
        assertEquals(away, GameState.awayGoals);
        assertTrue(GameState.clock >= clock && GameState.clock < clock + 10);
        assertTrue(Math.abs(players[22].position.x - x) < 20 << 8 && Math.abs(players[22].position.y - y) < 20 << 8);
    }

    @Test
    public void tacticsLayAPresetOrAnEditedFormationOnThePlayers() {
        pause();
        Phone.select(54);
        assertEquals(12, Phone.state());
        OptionsMenu tactics = App.screen.subScene;
        int side = Game.mySide + 1;
        for (int id = 2; id <= 11; id++) {
            Actor a = Actor.fromTable(side, id);
            // Spots for players 2 to 11 are in units of 32 and must equal each player's offsetX
            // with its 8 fraction bits dropped.
            assertEquals(a.offsetX >> 8, tactics.spots[id - 1][0] * 32);
        }
        // 4-3-3: the first item after wrapping down from Edit.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Player 9's spot, index 8, becomes {-5, 7}.
        assertArrayEquals(new byte[] {-5, 7}, tactics.spots[8]);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Two UPs return to Edit, and FIRE turns editing on with command mask 10.
        Phone.press(Phone.FIRE);
        assertTrue(tactics.editing);
        assertEquals(10, App.screen.commandMask);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertArrayEquals(new byte[] {-5, 2}, tactics.spots[1]);
        assertArrayEquals(new byte[] {-3, 1}, tactics.spots[2]);
        // The first right soft press only leaves editing, setting mask 3; the second closes
        // tactics to the pause menu with the cursor still on 54.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(tactics.editing);
        assertEquals(3, App.screen.commandMask);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(53, App.screen.firstItem);
        assertEquals(54, App.screen.cursor);
        assertNull(App.screen.subScene);

        Actor mover = Actor.fromTable(side, 3);
        // Player 3 uses spot index 2, whose x of -3 must become an offsetX of -3 * 32 << 8 once
        // tactics close.
        assertEquals(-3 * 32 << 8, mover.offsetX);
        Phone.select(53);
        int gap = Math.abs(mover.position.x - mover.offsetX);
        Phone.frames(10);
        // After resuming, the x gap to his offset must shrink over ten frames unless it was
        // already 0.
        assertTrue(gap == 0 || Math.abs(mover.position.x - mover.offsetX) < gap);
    }

    @Test
    public void mainMenuLeavesTheMatchPausedUntilContinue() {
        pause();
        Actor[] players = GameState.players;
        Phone.select(55);
        assertEquals(0, App.screen.firstItem);
        // With a match paused, Play's submenu starts at item 7, and item 7 leads back to the pause
        // menu, where 53 resumes the same match.
        Phone.select(0);
        assertEquals(7, App.screen.firstItem);
        Phone.select(7);
        assertEquals(53, App.screen.firstItem);
        Phone.select(53);
        assertSame(App.world, Phone.current());
        assertSame(players, GameState.players);
    }
}

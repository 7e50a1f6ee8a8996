/*
 * Drives the menus and competition set-up through the Phone helpers of GameTest and checks the
 * screen after each step: which items a list spans, where the cursor sits, what the labels say and
 * what Game holds. Each test starts a game, then picks teams, browses, plays, saves or loads,
 * asserting along the way. The state read lives in static fields of App and Game, so each
 * assertion depends on the calls made before it in the same test.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Test;

public class CompetitionTest extends GameTest {
    @Test
    public void newGameListsTakeTheChoiceAndBackReturns() {
        Phone.select(0);
        Phone.select(8);
        assertEquals(11, App.screen.firstItem);
        // Each row is the item chosen from the list starting at 11, then the first and last item
        // of the list it opens; the right soft key goes back with the cursor on the chosen item,
        // and choosing the last item also returns to 11.
        int[][] lists = {{12, 16, 18}, {13, 19, 22}, {14, 23, 25}, {15, 26, 27}};
        for (int i = 0; i < lists.length; i++) {
            Phone.select(lists[i][0]);
            assertEquals(lists[i][1], App.screen.firstItem);
            assertEquals(lists[i][2], App.screen.lastItem);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(11, App.screen.firstItem);
            assertEquals(lists[i][0], App.screen.cursor);
            Phone.select(lists[i][0]);
            Phone.select(lists[i][2]);
            assertEquals(11, App.screen.firstItem);
        }
        // Each loop pick was the last item of its list, so each value is its distance from the
        // first: 18 - 16 gives 2, 22 - 19 gives 3, 25 - 23 gives 2, 27 - 26 gives 1.
        assertEquals(2, App.screen.pickedType);
        assertEquals(3, App.screen.pickedTeams);
        assertEquals(2, App.screen.pickedLevel);
        assertEquals(1, App.screen.pickedLegs);
    }

    @Test
    public void teamGridWrapsShowsTheCardAndPicksAWorldCupTeam() {
        Phone.newGame(0, 0, 0);
        assertEquals(8, Phone.state());
        assertEquals(App.screen.labels[33], App.screen.statusText);
        // The grid cursor wraps both ways: left from 0 lands on 7 and right comes back, up from 0
        // lands on 24 and down comes back.
        Phone.press(Phone.LEFT);
        assertEquals(7, App.screen.cursor);
        Phone.press(Phone.RIGHT);
        assertEquals(0, App.screen.cursor);
        Phone.press(Phone.UP);
        assertEquals(24, App.screen.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, App.screen.cursor);
        Phone.pick(13);
        assertEquals(1, Phone.state());
        assertEquals(39, App.screen.firstItem);
        assertEquals(13, Game.myTeam);
        assertEquals(App.screen.labels[16], App.screen.statusText);
        // The human's group holds the human's team and three others.
        boolean found = false;
        for (int i = 0; i < 4; i++) found |= Game.teamIds[i] == 13;
        assertTrue(found);
        // Once a team is picked, findPlayerMatch must return a non-negative value.
        assertEquals(0, App.game.findPlayerMatch() >= 0 ? 0 : 1);
    }

    @Test
    public void competitionMenuBrowsesRoundsGroupsFixturesStandingsAndPlays() {
        Phone.newGame(0, 0, 0);
        Phone.pick(3);
        int group = Game.myGroup;
        // Left and right on item 40 step Game.group modulo 8 and relabel it with the letter; from
        // group 7, right gives 0 and "Group A".
        Phone.select(40);
        Phone.press(Phone.RIGHT);
        assertEquals((group + 1) % 8, Game.group);
        assertEquals("Group " + (char) ('A' + (group + 1) % 8), App.screen.labels[40]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals((group + 7) % 8, Game.group);
        Phone.press(Phone.RIGHT);
        assertEquals(group, Game.group);
        Phone.select(43);
        assertEquals(28, App.screen.firstItem);
        Phone.select(30);
        assertEquals(39, App.screen.firstItem);
        assertEquals("World Cup", App.screen.labels[30]);

        Phone.select(44);
        assertEquals(11, Phone.state());
        Phone.playMatch(1, 0);
        Phone.press(Phone.FIRE);
        // Left and right go through the rounds played and the next one, wrapping.
        Phone.select(39);
        assertEquals("Round 2", App.screen.labels[39]);
        Phone.press(Phone.RIGHT);
        assertEquals("Round 1", App.screen.labels[39]);
        Phone.press(Phone.RIGHT);
        assertEquals("Round 2", App.screen.labels[39]);
        Phone.press(Phone.LEFT);
        assertEquals("Round 1", App.screen.labels[39]);
        Phone.press(Phone.LEFT);
        assertEquals("Round 2", App.screen.labels[39]);

        // The fixtures show the flags of the group's four teams and no other.
        Phone.select(41);
        assertEquals(9, Phone.state());
        Phone.frames(2);
        // One bit per team 0-31 whose flag, sprite team + 1, is shown; compared with one bit per
        // group member, equality leaves no extra or missing flag.
        int seen = 0;
        for (int team = 0; team < 32; team++) {
            if (Phone.shows(App.screen.selectSprites, team + 1)) seen |= 1 << team;
        }
        int teams = 0;
        for (int i = 0; i < 4; i++) teams |= 1 << Game.teamIds[i];
        assertEquals(teams, seen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(42);
        assertEquals(10, Phone.state());
        // The standings image must be 5 * 15 = 75 pixels tall.
        assertEquals(5 * 15, App.game.image.getHeight());
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void loadRestoresASavedCupAndAnEmptySlotDoesNot() {
        Phone.newGame(1, 1, 1);
        for (int i = 0; i < 8; i++) Phone.pick(i * 4);
        assertEquals(39, App.screen.firstItem);
        // Cloned, so the first round survives the new game below overwriting Game.matchTable.
        int[] saved = (int[]) Game.matchTable[0].clone();
        Phone.select(43);
        Phone.select(29);
        Phone.press(Phone.RIGHT_SOFT);

        // A second game replaces what is in memory, so what is asserted after loading can only
        // have come from the saved slot.
        Phone.newGame(0, 0, 0);
        Phone.pick(5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(0);
        assertEquals(7, App.screen.firstItem);
        Phone.select(9);
        assertEquals("Cup", App.screen.labels[29]);
        // Item 31 leaves the list open and kind at 0, the slot that restores nothing.
        Phone.select(31);
        assertNotEquals(39, App.screen.firstItem);
        assertEquals(0, App.game.kind);
        Phone.select(9);
        Phone.select(29);
        assertEquals(39, App.screen.firstItem);
        assertEquals(1, App.game.kind);
        assertEquals(8, App.game.teamCount);
        assertEquals(0, Game.myTeam);
        assertArrayEquals(saved, Game.matchTable[0]);
        assertEquals(6, Game.roundCount);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(0);
        Phone.select(7);
        assertEquals(39, App.screen.firstItem);
        assertEquals(App.screen.labels[17], App.screen.statusText);
    }

    @Test
    public void theSmallestAndLargestCupOverOneAndTwoLegs() {
        // teams takes 0 and 3, so count = 4 << teams is 4 or 32; roundCount = (teams + 2) * (legs
        // + 1) gives 2 or 4 rounds for 4 teams and 5 or 10 for 32.
        for (int teams = 0; teams < 4; teams += 3) {
            for (int legs = 0; legs < 2; legs++) {
                Phone.newGame(1, teams, legs);
                int count = 4 << teams;
                for (int i = 0; i < count; i++) Phone.pick(i);
                assertEquals(39, App.screen.firstItem);
                assertEquals((teams + 2) * (legs + 1), Game.roundCount);
                assertEquals(count / 2, Game.matchTable[0].length);
                assertEquals(1, Game.matchTable[Game.roundCount - 1].length);
                int seen = 0;
                for (int m = 0; m < count / 2; m++) {
                    Game.unpackPair(Game.pairBuf, (byte) 0, m);
                    // Each first-round pair sets its two teams' bits; all bits set means every
                    // team is drawn once. For 32 the full mask is -1, as 1 << 32 on an int equals
                    // 1.
                    seen |= 1 << Game.pairBuf[0] | 1 << Game.pairBuf[1];
                }
                assertEquals(count == 32 ? -1 : (1 << count) - 1, seen);
                if (count == 32) {
                    // Only the 32-team fixtures scroll: direction 1, with scrollY growing over
                    // five frames.
                    Phone.select(41);
                    assertEquals(1, App.screen.scrollDirection);
                    int from = App.screen.scrollY;
                    Phone.frames(5);
                    assertTrue(App.screen.scrollY > from);
                    Phone.press(Phone.RIGHT_SOFT);
                }
                Phone.press(Phone.RIGHT_SOFT);
            }
        }
    }
}

/*
 * Plays matches through Phone and sets match state directly to check goals, shots that go out,
 * kicks, the goal frame, the end of a match and how competitions go on. Writes to GameState and
 * the ball are made inside synchronized (App.world), the object the match screen runs as, and
 * frames are then let run so the game reacts. GameState.players[22] serves as the ball in every
 * test. Phone.newGame's first argument selects the competition: 0 in the world cup test, 1 for the
 * cup tests and 2 for friendlies.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;

import org.junit.Test;

public class MatchTest extends GameTest {
    /** Sends the ball from just in front of the goal line at end y, at x wide of the keeper, toward the goal. */
    private static void shoot(int x, int endY, int z) {
        synchronized (App.world) {
            Actor ball = GameState.players[22];
            // Positions are fixed-point with 8 fraction bits: endY 288 starts the ball at y = 280
            // << 8, and endY -288 at -280 << 8. The velocity of 1536 (6 << 8) points toward that
            // line.
            ball.position.set(x << 8, (endY - (endY > 0 ? 8 : -8)) << 8, z << 8);
            ball.velocity.set(0, endY > 0 ? 1536 : -1536, 0);
        }
        // Five frames give the game time to score the ball or call it out.
        Phone.frames(5);
    }

    @Test
    public void friendlyWithGoalsForBothSidesEndsOnTheResultScreen() {
        Phone.newGame(2, 0, 0);
        Phone.pick(3);
        Phone.pick(12);
        // The home team is in cell 3 and the away team in cell 12; state 11 is the screen before
        // kickoff, which Phone.startMatch leaves.
        assertEquals(11, Phone.state());
        Phone.startMatch();
        int clock = GameState.clock;
        Phone.frames(5);
        // A rising clock shows that the match is running.
        assertTrue(GameState.clock > clock);
        // In the first half the home side attacks the goal at +288.
        int home = GameState.homeGoals, away = GameState.awayGoals;
        shoot(30, 288, 0);
        assertEquals(home + 1, GameState.homeGoals);
        Phone.frames(25);
        shoot(30, -288, 0);
        assertEquals(away + 1, GameState.awayGoals);
        Phone.frames(25);
        synchronized (App.world) {
            // Half 1 with clock 449 is the same setting Phone.endMatch uses to reach the full-time
            // whistle; three frames then reach the result screen, state 13, and clear the players.
            GameState.half = 1;
            GameState.clock = 449;
        }
        Phone.frames(3);
        assertEquals(13, Phone.state());
        assertNull(GameState.players);
        // The result saved is the one played.
        Game.unpackPair(Game.pairBuf, (byte) 0, 0);
        // For round 0, match 0, unpackPair fills pairBuf as {home cell, away cell, home goals,
        // away goals}.
        assertArrayEquals(new byte[] {3, 12, (byte) GameState.homeGoals, (byte) GameState.awayGoals}, Game.pairBuf);
        Phone.press(Phone.FIRE);
        // Going on from a friendly's result returns to the main menu with no game active.
        assertEquals(0, App.screen.firstItem);
        assertFalse(App.game.active);
    }

    @Test
    public void ballOverTheBarOrWideIsOutNotAGoal() {
        Phone.newGame(2, 0, 0);
        Phone.pick(0);
        Phone.pick(1);
        Phone.startMatch();
        int goals = GameState.homeGoals + GameState.awayGoals;
        // A z of 40 sends the ball over the bar, and an x of 60 sends it wide; in both cases the
        // score must not change and the ball must end up with |y| below 288 units.
        shoot(30, 288, 40);
        assertEquals(goals, GameState.homeGoals + GameState.awayGoals);
        Actor ball = GameState.players[22];
        assertTrue(Math.abs(ball.position.y) < 288 << 8);
        shoot(60, 288, 0);
        assertEquals(goals, GameState.homeGoals + GameState.awayGoals);
        assertTrue(Math.abs(ball.position.y) < 288 << 8);
        // In the second half the ends are changed: the away side attacks +288.
        synchronized (App.world) {
            GameState.clock = 449;
        }
        // Polls until the second half has begun and the home side's player 1 stands at positive y,
        // the end the home side now defends.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return GameState.half == 1 && Actor.fromTable(1, 1).position.y > 0;
            }
        });
        int away = GameState.awayGoals;
        shoot(30, 288, 0);
        assertEquals(away + 1, GameState.awayGoals);
    }

    @Test
    public void theHumanRunsWithThePlayerNearestTheBallAndKicksHisWay() {
        Phone.newGame(2, 0, 0);
        Phone.pick(4);
        Phone.pick(5);
        Phone.startMatch();
        // Sides are numbered 1 for home and 2 for away, so this is player 6 of the human's side.
        // The ball is set 4 units (1024) to his right and stopped.
        Actor runner = Actor.fromTable(Game.mySide + 1, 6);
        synchronized (App.world) {
            GameState.players[22].position.set(runner.position.x + 1024, runner.position.y, 0);
            GameState.players[22].velocity.set(0, 0, 0);
        }
        int x = runner.position.x;
        Engine.display.keyPressed(Phone.RIGHT);
        Phone.frames(3);
        // Holding RIGHT moves him. FIRE then kicks the ball in the held direction, along +x only
        // and faster than 1024, and GameState.pending records the human's side as the kicker.
        assertTrue(runner.position.x > x);
        Engine.display.keyPressed(Phone.FIRE);
        Phone.frames(2);
        Engine.display.keyReleased(Phone.FIRE);
        Engine.display.keyReleased(Phone.RIGHT);
        Actor ball = GameState.players[22];
        assertTrue(ball.velocity.x > 1024);
        assertEquals(0, ball.velocity.y);
        assertEquals(Game.mySide + 1, GameState.pending);
    }

    @Test
    public void theComputerKicksTowardTheGoalItAttacks() {
        Phone.newGame(2, 0, 0);
        Phone.pick(6);
        Phone.pick(7);
        Phone.startMatch();
        // With mySide 0 for home, 2 - mySide gives the computer's side number, for example 2 when
        // the human is at home.
        int rival = 2 - Game.mySide;
        Actor chaser = Actor.fromTable(rival, 9);
        synchronized (App.world) {
            // The ball is set 4 units past the computer's player 9 in y and stopped, and three
            // frames let the computer reach it and kick.
            GameState.players[22].position.set(chaser.position.x, chaser.position.y + 1024, 0);
            GameState.players[22].velocity.set(0, 0, 0);
        }
        Phone.frames(3);
        assertEquals(rival, GameState.pending);
        // In the first half the home side is mirrored and attacks +288, the away side -288.
        assertEquals(rival == 1 ? 1 : -1, Integer.signum(GameState.players[22].velocity.y));
    }

    @Test
    public void theFrameSendsTheBallBackAndEndsTheShot() {
        Phone.newGame(2, 0, 0);
        Phone.pick(0);
        Phone.pick(1);
        Phone.startMatch();
        int goals = GameState.homeGoals;
        synchronized (App.world) {
            Actor ball = GameState.players[22];
            // At the post at x = -47, a little off the goal line.
            ball.position.set(-47 << 8, (288 - 6) << 8, 10 << 8);
            ball.velocity.set(0, 1024, 0);
            // A pending value of 1 marks a home shot in flight. Hitting the post at z 10 must
            // clear it to 0, turn the ball's y velocity negative and leave the score unchanged.
            GameState.pending = 1;
        }
        Phone.frames(2);
        assertEquals(0, GameState.pending);
        assertTrue(GameState.players[22].velocity.y < 0);
        assertEquals(goals, GameState.homeGoals);
    }

    @Test
    public void worldCupGroupStageLeadsToTheKnockoutAndTheCup() {
        Phone.newGame(0, 0, 0);
        // World cup with the human's team in cell 7. Each group day is started from item 44 and
        // won 5-0, and going on from the result returns to the menu at item 39.
        Phone.pick(7);
        for (int day = 0; day < 3; day++) {
            Phone.select(44);
            Phone.playMatch(5, 0);
            assertEquals(13, Phone.state());
            Phone.press(Phone.FIRE);
            assertEquals(39, App.screen.firstItem);
        }
        // Three group days bring currentRound to 3, the first knockout round, which round 3 of
        // pairBuf holds as eight matches.
        assertEquals(3, Game.currentRound);
        // Each group's winner meets another's runner-up: sixteen teams, the human's among them.
        int seen = 0;
        for (int m = 0; m < 8; m++) {
            Game.unpackPair(Game.pairBuf, (byte) 3, m);
            // Each match sets the bits of both its teams' cells, so sixteen set bits means sixteen
            // different teams.
            seen |= 1 << Game.pairBuf[0] | 1 << Game.pairBuf[1];
        }
        assertEquals(16, Integer.bitCount(seen));
        assertTrue((seen & 1 << 7) != 0);
        // Rounds 3 to 6 are four knockout rounds won 1-0, which take sixteen teams down to the
        // final. Item 44 then gives state 15, with label 59 as the status text.
        for (int round = 3; round < 7; round++) {
            Phone.select(44);
            Phone.playMatch(1, 0);
            Phone.press(Phone.FIRE);
        }
        assertTrue(Game.roundDone);
        Phone.select(44);
        assertEquals(15, Phone.state());
        assertEquals(App.screen.labels[59], App.screen.statusText);
        Phone.press(Phone.FIRE);
        assertEquals(0, App.screen.firstItem);
    }

    @Test
    public void aLostCupMatchEndsOnTheOutScreen() {
        // Cup with the picked teams in cells 0 to 3 and one leg. Losing 0-2 sets roundDone, and
        // item 44 then leads to the out screen, state 14, with the game ended.
        Phone.newGame(1, 0, 0);
        for (int i = 0; i < 4; i++) Phone.pick(i);
        Phone.select(44);
        Phone.playMatch(0, 2);
        Phone.press(Phone.FIRE);
        assertTrue(Game.roundDone);
        Phone.select(44);
        assertEquals(14, Phone.state());
        assertFalse(App.game.active);
    }

    @Test
    public void aLevelCupMatchGoesToPenalties() {
        Phone.newGame(1, 0, 0);
        for (int i = 0; i < 4; i++) Phone.pick(i);
        Phone.select(44);
        Phone.playMatch(1, 1);
        // A 1-1 draw in a one-leg cup leaves the match in half 2, the shootout. Each FIRE takes a
        // kick and 14 frames let it finish, up to 40 kicks, until the result screen appears.
        assertEquals(2, GameState.half);
        for (int kick = 0; kick < 40 && Phone.state() != 13; kick++) {
            Phone.press(Phone.FIRE);
            Phone.frames(14);
        }
        assertEquals(13, Phone.state());
        assertNotEquals(GameState.homePenalties, GameState.awayPenalties);
        // getBits at 0 for the human's match must read 1 when home wins the shootout and 2 when
        // away wins it, and stillIn must follow from the side the human played.
        int flag = Game.getBits(0, App.game.findPlayerMatch());
        assertEquals(GameState.homePenalties > GameState.awayPenalties ? 1 : 2, flag);
        boolean through = (GameState.homePenalties > GameState.awayPenalties) == (Game.mySide == 0);
        assertEquals(through, Game.stillIn);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aTieOverTwoLegsIsDecidedOnAggregateWithAwayGoals() {
        // With legs 1 each tie has two matches, so a 1-1 first leg ends at full time in half 1.
        // Winning the second leg 2-0 keeps the human in.
        Phone.newGame(1, 0, 1);
        for (int i = 0; i < 4; i++) Phone.pick(i);
        // A level first leg ends at full time, with no shootout.
        Phone.select(44);
        Phone.playMatch(1, 1);
        assertEquals(13, Phone.state());
        assertEquals(1, GameState.half);
        Phone.press(Phone.FIRE);
        Phone.select(44);
        Phone.playMatch(2, 0);
        assertTrue(Game.stillIn);
        // The other semi-final: lost 1-2 at home, won 1-0 away, so the first leg's away side goes through on away goals.
        int other = 1 - App.game.findPlayerMatch();
        // The high 16 bits are kept. Leg one gets 1 << 8 | 2, which is 1 home goal in bits 8-15
        // and 2 away goals in bits 0-7. Leg two gets 0 and 1. The aggregate is 2-2, and the first
        // leg's away side, pairBuf[1], scored 2 away goals against 1, so it must be the human's
        // opponent in round 2, the final.
        Game.matchTable[0][other] = Game.matchTable[0][other] & 0xFFFF0000 | 1 << 8 | 2;
        Game.matchTable[1][other] = Game.matchTable[1][other] & 0xFFFF0000 | 1;
        Game.unpackPair(Game.pairBuf, (byte) 0, other);
        int through = Game.pairBuf[1];
        Phone.press(Phone.FIRE);
        Game.unpackPair(Game.pairBuf, (byte) 2, 0);
        assertEquals(through, Game.pairBuf[Game.pairBuf[0] == Game.myTeam ? 1 : 0]);
        // The human's final: lost 0-2, won 1-0, so out, though he won the return leg.
        Phone.select(44);
        Phone.playMatch(0, 2);
        Phone.press(Phone.FIRE);
        Phone.select(44);
        Phone.playMatch(1, 0);
        assertFalse(Game.stillIn);
    }
}

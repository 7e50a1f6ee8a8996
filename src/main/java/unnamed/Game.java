/*
 * Runs a football tournament for the player's team. Kind 0 is eight groups of four followed by
 * knockout rounds of 8, 4, 2 and 1 matches, kind 1 is a knockout cup with optional two-leg ties,
 * and kind 2 is a single match; case 11 also checks kind 3 for a league end. Every match is an int
 * in the layout unpackPair reads, kept in matchTable rows by round, and setGroup switches
 * matchTable and teamIds between the group tables and the knockout table. handleEvent drives the
 * flow: event 6 builds the tables and fills round 0, event 10 prepares the player's match in
 * GameState, event 11 stores its result, simulates the other matches with computeScores and
 * decides whether the player goes on, and event 5 renders the standings image. fillRound derives
 * each later round's pairings from earlier scores and the shootout flags in flagBits. Most state
 * is static, and save and load move it to and from numbered record slots.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tournament state: group stage, knockout and league tables, kept in record slots.
public final class Game {
    /**
     * Two bytes per team id, at id*2 and id*2+1; computeScores sums their four 4-bit values into a
     * strength.
     */
    public byte[] abilityData = Engine.display.readFile("/hability.bin");
    /**
     * Set by init or load: 0 is groups then knockout, 1 a knockout cup and 2 a single match; case
     * 11 also tests 3 for the end of a league.
     */
    public byte kind;
    /**
     * Team ids of the current slots: after setGroup a group's four teams, otherwise the teams
     * entered with setSlot; slot 0 holds the player's team.
     */
    public static byte[] teamIds;
    /**
     * A permutation of 0..31, shuffled for kind 0; setGroup reads group g's teams from positions
     * g, g+8, g+16 and g+24.
     */
    public static byte[] order;
    /**
     * Set from level by init (3, 5, 10 or 15) and copied to GameState.difficulty for each match.
     */
    public byte limit;
    /**
     * 1 when cup ties are played over two legs; then even rounds are first legs and odd rounds
     * return legs at the same match index.
     */
    public byte twoLegs;
    /**
     * Index of the last setGroup call, 8 meaning the knockout table; save writes it and selects it
     * again when done.
     */
    public static byte group;
    /**
     * Round being worked on; events 6 and 7 reset it from savedRound, which is the only round
     * value save and load keep.
     */
    public static byte currentRound;
    public static byte savedRound;
    /**
     * Index 0..7 of the player's group, found from the player's position in order.
     */
    public static byte myGroup;
    public byte teamCount;
    public static byte myTeam;
    /**
     * Number of match rows: 7 for kind 0 (three group days, then four knockout rounds), and
     * legRounds or twice it for kind 1.
     */
    public static byte roundCount;
    /**
     * Rows by round, each entry a packed match; for kind 0 it is the same array as one element of
     * tables, so writes through it change the shared tables.
     */
    public static int[][] matchTable;
    /**
     * Kind 0 only: tables[0..7] are groups with 3 rows of 2 matches, tables[8] the knockout table
     * whose rows 3..6 hold 8, 4, 2 and 1 matches and rows 0..2 stay unset.
     */
    public static int[][][] tables;
    /**
     * Two bits per match index for each knockout round, or per tie when there are two legs: 1
     * sends the home side through on a level score, 2 the away side, 0 is unset.
     */
    public static int[] flagBits;
    public static boolean stillIn;
    /**
     * Set when the tournament is over for the player; event 5 also uses it to include the current
     * round in the standings.
     */
    public static boolean roundDone;
    /**
     * Standings per slot, indexed like teamIds and rebuilt by computeStandings; four entries for
     * kind 0.
     */
    public static byte[] points;
    public static byte[] wins;
    public static byte[] draws;
    public static byte[] losses;
    public static short[] goalDiff;
    /**
     * Scratch buffer for unpackPair shared by the static methods; findPlayerMatch leaves the
     * player's match in it.
     */
    public static byte[] pairBuf = new byte[4];
    /**
     * Kit indices for home and away; adding 32 selects a team's second kit.
     */
    public static byte[] kits = {2, 2};
    public boolean active;
    public boolean paused;
    public Image image;
    /**
     * Per save slot, kind + 1 of the stored tournament, or 0 when the slot is empty.
     */
    public byte[] slotUsed = new byte[4];
    public BitmapFont normalFont;
    public BitmapFont highlightFont;
    /**
     * Rounds in one leg; buildFixtures treats rounds at or past this value as return legs.
     */
    public static byte legRounds;
    /**
     * 0 when the player is the home side of the current match, 1 when away.
     */
    public static byte mySide;
    /**
     * type, teams, level and legs hold the arguments of the last init call unchanged.
     */
    public int type;
    public int teams;
    public int level;
    public int legs;

    /**
     * Fills slotUsed from the records already stored.
     */
    public Game() {
        restore();
    }

    /**
     * Stores a team in a slot, slot 0 also setting myTeam. Returns true after any slot for kind 0,
     * and otherwise only once the last slot, teamCount - 1, is set.
     */
    public final boolean setSlot(int teamId, int slot) {
        teamIds[slot] = (byte) teamId;
        if (slot == 0) {
            myTeam = (byte) teamId;
        }
        if (kind == 0) {
            return true;
        }
        if (slot == teamCount - 1) {
            return true;
        }
        return false;
    }

    /**
     * Prepares a new tournament before event 6: the slot count, the shuffled order for kind 0, the
     * round counts and the difficulty limit.
     */
    public final void init(int type, int teams, int level, int legs) {
        this.type = type;
        this.teams = teams;
        this.level = level;
        this.legs = legs;
        kind = (byte) type;
        // Only the parameter is incremented: this.teams keeps the value as passed.
        teams++;
        if (kind == 2) {
            teamCount = 0;
            this.twoLegs = 0;
        } else {
            teamCount = (byte) teams;
            this.twoLegs = (byte) legs;
        }
        // With teams = 1, teamCount is 2 before the shift and 8 after it. Kind 2 always gets 2
        // slots. Kind 0 overrides this with 4 below.
        teamCount = (byte) (2 << teamCount);
        active = true;
        // order starts as the identity, so without the shuffle group g would hold teams g, g+8,
        // g+16 and g+24.
        order = new byte[32];
        for (byte i = 0; i < 32; i++) {
            order[i] = i;
        }
        if (type == 0) {
            // Each position swaps with one found by adding a random offset, wrapping past 31 by
            // subtracting 32.
            for (byte i = 0; i < 32; i++) {
                byte other;
                if ((other = (byte) (i + App.randomBelow(32))) > 31) {
                    other -= 32;
                }
                byte t = order[i];
                order[i] = order[other];
                order[other] = t;
            }
            // A group always has four teams whatever teams was, so the standings get four entries
            // and roundCount covers 3 group days plus the knockout rounds.
            teamCount = 4;
            points = new byte[4];
            wins = new byte[4];
            draws = new byte[4];
            losses = new byte[4];
            goalDiff = new short[4];
            roundCount = 7;
            legRounds = 7;
            this.twoLegs = 0;
        } else if (kind == 1) {
            teamIds = new byte[teamCount];
            // legRounds is log2 of teamCount: 16 teams need 4 rounds to leave one winner. Over two
            // legs roundCount doubles, so 16 teams give 8 rounds.
            switch (teamCount) {
                case 4:
                    legRounds = 2;
                    break;
                case 8:
                    legRounds = 3;
                    break;
                case 16:
                    legRounds = 4;
                    break;
                case 32:
                    legRounds = 5;
                    break;
                default:
                    break;
            }
            roundCount = (byte) (this.twoLegs == 0 ? legRounds : legRounds << 1);
        } else {
            teamIds = new byte[teamCount];
        }
        roundDone = false;
        // A level outside 0..3 leaves limit at its previous value.
        switch (level) {
            case 0:
                limit = 3;
                break;
            case 1:
                limit = 5;
                break;
            case 2:
                limit = 10;
                break;
            case 3:
                limit = 15;
                break;
            default:
                break;
        }
        // Reallocated for every kind, replacing any earlier array, so kind 0 ends up with four
        // slots.
        teamIds = new byte[teamCount];
    }

    /**
     * Points matchTable at table i and, for a group 0..7, loads its four teams from order with
     * stride 8: group 2 takes order[2], order[10], order[18] and order[26]. For 8 teamIds keeps
     * what it held. Needs tables built and teamIds with at least four entries.
     */
    public final void setGroup(int i) {
        group = (byte) i;
        byte b = (byte) i;
        if (i < 8) {
            for (int slot = 0; slot < 4; slot++) {
                teamIds[slot] = order[b];
                b += 8;
            }
        }
        matchTable = tables[i];
    }

    // A match entry packs home team, away team, home score and away score, one byte each from the top.
    public static void unpackPair(byte[] out, byte row, int i) {
        // row selects the round and i the match in it; out needs at least four entries.
        out[0] = (byte) ((matchTable[row][i] & -16777216) >> 24);
        out[1] = (byte) ((matchTable[row][i] & 16711680) >> 16);
        out[2] = (byte) ((matchTable[row][i] & 65280) >> 8);
        out[3] = (byte) (matchTable[row][i] & 255);
    }

    /**
     * Reads the 2-bit field number index of flagBits[i]: index 3 reads bits 6 and 7, giving 0..3.
     */
    public static byte getBits(int i, int index) {
        int shift = index << 1;
        return (byte) ((flagBits[i] & (3 << shift)) >> shift);
    }

    /**
     * Allocates zeroed group and knockout tables for kind 0; fillRound relies on the zeros when it
     * ORs teams into tables[8][3].
     */
    private static void initTables() {
        tables = new int[9][][];
        for (int i = 0; i < 8; i++) {
            tables[i] = new int[3][];
            for (int row = 0; row < 3; row++) {
                tables[i][row] = new int[2];
            }
        }
        tables[8] = new int[7][];
        tables[8][3] = new int[8];
        // Rows 4, 5 and 6 each halve the previous one, giving 4, 2 and 1 matches after row 3's 8.
        for (int row = 4; row < 7; row++) {
            tables[8][row] = new int[tables[8][row - 1].length >> 1];
        }
    }

    /**
     * Builds the match rows at event 6. Mode 0 builds all kind-0 tables and returns the player's
     * group; mode 1 sizes cup rows from the team count. Each mode also allocates flagBits, one int
     * per knockout round index.
     */
    private int[][] createTables(byte teams, byte mode, byte roundTotal) {
        int[][] result = new int[roundTotal][];
        if (mode == 0) {
            initTables();
            result = tables[myGroup];
            flagBits = new int[7];
        } else if (mode == 1) {
            // Single leg: each round halves the one before, so 16 teams give 8, 4, 2 and 1
            // matches.
            result[0] = new int[(teams >> 1)];
            flagBits = new int[legRounds];
            int i;
            if (this.twoLegs == 0) {
                for (i = 1; i < roundTotal; i++) {
                    result[i] = new int[(result[i - 1].length >> 1)];
                }
            } else {
                // Two legs: a return leg repeats the size of its first leg and the next first leg
                // halves it, so 8 teams over 6 rounds give 4, 4, 2, 2, 1, 1.
                result[1] = new int[teams >> 1];
                for (i = 2; i < roundTotal; i++) {
                    if ((i & 1) == 0) {
                        result[i] = new int[(result[i - 1].length >> 1)];
                    } else {
                        result[i] = new int[result[i - 1].length];
                    }
                }
            }
        }
        // Debug dump of the round count, team count and every packed entry in hex to standard
        // output.
        System.out.println("Max jornadas: " + roundTotal);
        System.out.println("Equipos: " + teams);
        System.out.println("Matches: " + result.length);
        for (int row = 0; row < result.length; row++) {
            for (int col = 0; col < result[row].length; col++) {
                System.out.print(Integer.toHexString(result[row][col]) + ",");
            }
            System.out.println();
        }
        return result;
    }

    /**
     * Rebuilds points, wins, draws, losses and goal difference for the current teamIds from rows 0
     * through i of matchTable. An entry whose scores are both 0 counts as a draw whether played or
     * not, so callers pass the last completed round. Kind 0 is clamped to the three group days,
     * and an i below 0 leaves every figure at zero.
     */
    private void computeStandings(int i) {
        for (int slot = 0; slot < this.teamCount; slot++) {
            points[slot] = 0;
            wins[slot] = 0;
            draws[slot] = 0;
            losses[slot] = 0;
            goalDiff[slot] = 0;
        }
        byte[] slots = new byte[2];
        if (kind == 0 && i > 2) i = 2;
        for (byte row = 0; row <= i; row++) {
            // Matches per row are counted from row i, as every group row has two.
            for (int match = matchTable[i].length - 1; match >= 0; match--) {
                unpackPair(pairBuf, row, (byte) match);
                // Maps each team id back to its slot so the figures land in the right row.
                for (byte slot = (byte) (teamIds.length - 1); slot >= 0; slot--) {
                    if (teamIds[slot] == pairBuf[0]) slots[0] = slot;
                    if (teamIds[slot] == pairBuf[1]) slots[1] = slot;
                }
                goalDiff[slots[0]] += (short) (pairBuf[2] - pairBuf[3]);
                goalDiff[slots[1]] += (short) (pairBuf[3] - pairBuf[2]);
                // A win is 3 points and a draw 1 each: a 2-1 home win gives the home slot 3 points
                // and +1, the away slot a loss and -1.
                if (pairBuf[2] > pairBuf[3]) {
                    points[slots[0]] += 3;
                    wins[slots[0]]++;
                    losses[slots[1]]++;
                } else if (pairBuf[3] > pairBuf[2]) {
                    points[slots[1]] += 3;
                    wins[slots[1]]++;
                    losses[slots[0]]++;
                } else {
                    points[slots[0]]++;
                    points[slots[1]]++;
                    draws[slots[0]]++;
                    draws[slots[1]]++;
                }
            }
        }
    }

    /**
     * Builds one day of a round-robin for count slots and returns slot indices in home/away pairs.
     * Days run from 1 to count-1. A round at or past legRounds is the return leg of the same
     * day, with home and away flipped. For 4 slots the days are: day 1 is 0-1 and 2-3, day 2 is
     * 0-2 and 1-3, and day 3 is 0-3 and 1-2.
     */
    private static byte[] buildFixtures(int round, int count) {
        // A return leg reuses the day of its first leg, counted down by legRounds.
        boolean swapPairs = round >= legRounds;
        if (swapPairs) {
            round -= legRounds;
        }
        // Days are numbered from 1 while rounds start at 0.
        round++;
        byte[] fixtures = new byte[count];
        // count is now the number of days, which is also the highest slot index.
        count--;
        // days[i][k] is the round in which team i meets team i + k + 1
        byte[][] days = new byte[count][];
        for (int i = 0; i < count; i++) {
            days[i] = new byte[count - i];
            byte day;
            // Team i starts just after the day of team i-1's match with team i+1. Each of its
            // matches takes the next day, cycling through 1..count, that team i has not already
            // used against a lower team.
            if (i == 0) {
                day = 0;
            } else {
                day = days[i - 1][1];
            }
            for (int k = 0; k < days[i].length; k++) {
                boolean free = false;
                while (!free) {
                    free = true;
                    if (++day > count) {
                        day = 1;
                    }
                    for (int prev = 0; prev < i; prev++) {
                        if (days[prev][i - 1 - prev] == day) {
                            free = false;
                        }
                    }
                }
                days[i][k] = day;
            }
        }
        // Collects the pairs whose day equals round, lowest slot first.
        int pos = 0;
        for (byte i = 0; i < count; i++) {
            for (byte k = 0; k < days[i].length; k++) {
                if (days[i][k] == round) {
                    fixtures[pos++] = i;
                    fixtures[pos++] = (byte) (k + i + 1);
                    // Even days flip home and away in first legs and odd days flip them in return
                    // legs, so home sides alternate: round 1 is day 2, whose pairs 0-2 and 1-3
                    // come out as 2-0 and 3-1.
                    if (!swapPairs && (round & 1) == 0 || swapPairs && (round & 1) != 0) {
                        byte t = fixtures[pos - 2];
                        fixtures[pos - 2] = fixtures[pos - 1];
                        fixtures[pos - 1] = t;
                    }
                }
            }
        }
        return fixtures;
    }

    // Slots ordered by points, then goal difference.
    private static byte[] sortOrder(byte[] pts, short[] diff) {
        byte count = (byte) pts.length;
        byte[] orderBuf = new byte[count];
        int bestIndex = 0;
        // taken is a bitmask of slots already ranked, which limits the input to 32 slots.
        int taken = 0;
        for (int rank = 0; rank < count; rank++) {
            // Starting below any reachable points and goal difference lets the first unranked slot
            // be chosen.
            byte best = -1;
            short bestTie = -1000;
            for (int i = 0; i < count; i++) {
                // On equal points and difference the lower slot stays ahead, as later ones must be
                // strictly better: points {3,3,6,0} with differences {1,2,0,-3} give order 2, 1,
                // 0, 3.
                if ((taken & 1 << i) == 0 && (pts[i] > best || pts[i] == best && diff[i] > bestTie)) {
                    best = pts[i];
                    bestTie = diff[i];
                    bestIndex = i;
                }
            }
            orderBuf[rank] = (byte) bestIndex;
            taken |= 1 << bestIndex;
        }
        return orderBuf;
    }

    /**
     * Fills a cell with color, then draws text offsetX from its left edge at half its height,
     * using the given anchor.
     */
    private static void drawCell(Graphics graphics, String text, int color, int x, int y, int width, int height, int offsetX, int anchor, BitmapFont font) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        font.drawString(graphics, text, x + offsetX, y + (height >> 1), anchor);
    }

    /**
     * Scans the current round from the last match down for one with myTeam on either side and
     * returns its index, or -1 when there is none. The scanned entry stays in pairBuf, which case
     * 10 reads afterwards.
     */
    public final byte findPlayerMatch() {
        byte pos = (byte) (matchTable[currentRound].length - 1);
        do {
            if (pos < 0) {
                return -1;
            }
            unpackPair(pairBuf, currentRound, pos);
            pos--;
        } while (pairBuf[0] != myTeam && pairBuf[1] != myTeam);
        return (byte) (pos + 1);
    }

    /**
     * Draws the standings into a new 225-pixel-wide image: a 14-pixel header, then for each slot
     * in sortOrder order a 14-pixel row and a 1-pixel black line. Four teams need 14 + 4*15 = 74
     * pixels inside the (4+1)*15 = 75 pixel height. Needs normalFont and highlightFont, which
     * event 5 loads.
     */
    private Image renderTable() {
        // Two color pairs picked by row parity; cells in a row alternate between the pair's two
        // colors.
        int[][] colors = {{466432, 863234}, {2049552, 3497767}};
        int height = (this.teamCount + 1) * 15;
        Image table = Image.createImage(225, height);
        Graphics graphics = table.getGraphics();
        int y = 0;
        byte[] ranking = sortOrder(points, goalDiff);
        BitmapFont font = highlightFont;
        graphics.setColor(colors[0][0]);
        graphics.fillRect(0, 0, 22, 14);
        drawCell(graphics, "", colors[0][0], 0, 0, 22, 14, 0, 0, font);
        drawCell(graphics, App.screen.labels[47], colors[0][0], 22, 0, 85, 14, 3, Graphics.TOP, font);
        drawCell(graphics, App.screen.labels[48], colors[0][0], 107, 0, 85, 14, 11, Graphics.HCENTER | Graphics.TOP, font);
        drawCell(graphics, App.screen.labels[49], colors[0][0], 129, 0, 85, 14, 11, Graphics.HCENTER | Graphics.TOP, font);
        drawCell(graphics, App.screen.labels[50], colors[0][0], 151, 0, 85, 14, 11, Graphics.HCENTER | Graphics.TOP, font);
        drawCell(graphics, App.screen.labels[51], colors[0][0], 173, 0, 85, 14, 11, Graphics.HCENTER | Graphics.TOP, font);
        drawCell(graphics, App.screen.labels[52], colors[0][0], 195, 0, 85, 14, 15, Graphics.HCENTER | Graphics.TOP, font);
        y += 14;
        for (int i = 0; i < teamCount; i++) {
            byte row = (byte) (i & 1);
            BitmapFont rowFont;
            if (row == 0) {
                rowFont = normalFont;
            } else {
                rowFont = highlightFont;
            }
            byte slot = ranking[i];
            // Columns are position, country name, points, wins, draws, losses and goal difference.
            drawCell(graphics, String.valueOf(i + 1), colors[row][0], 0, y, 22, 14, 11, Graphics.HCENTER | Graphics.TOP, rowFont);
            drawCell(graphics, App.screen.countryNames[teamIds[slot]], colors[row][1], 22, y, 85, 14, 3, Graphics.TOP, rowFont);
            drawCell(graphics, String.valueOf(points[slot]), colors[row][0], 107, y, 22, 14, 11, Graphics.HCENTER | Graphics.TOP, rowFont);
            drawCell(graphics, String.valueOf(wins[slot]), colors[row][1], 129, y, 22, 14, 11, Graphics.HCENTER | Graphics.TOP, rowFont);
            drawCell(graphics, String.valueOf(draws[slot]), colors[row][0], 151, y, 22, 14, 11, Graphics.HCENTER | Graphics.TOP, rowFont);
            drawCell(graphics, String.valueOf(losses[slot]), colors[row][1], 173, y, 22, 14, 11, Graphics.HCENTER | Graphics.TOP, rowFont);
            drawCell(graphics, String.valueOf(goalDiff[slot]), colors[row][0], 195, y, 30, 14, 15, Graphics.HCENTER | Graphics.TOP, rowFont);
            y += 14;
            graphics.setColor(0);
            graphics.drawLine(0, y, 225, y);
            y++;
        }
        graphics.setColor(0);
        graphics.drawRect(0, 0, 224, height - 1);
        return table;
    }

    /**
     * Writes the pairings of a round into matchTable with both scores 0; later rounds take the
     * winners of the previous round. For kind 0 the caller selects the group or knockout table
     * first.
     */
    private void fillRound(int round) {
        try {
            if (kind == 0 && round < 3) {
                // Group days map the fixture slot indices onto the group's team ids.
                byte[] fixtures = buildFixtures(round, teamCount);
                int pos = 0;
                for (int match = 0; match < fixtures.length >> 1; match++) {
                    matchTable[round][match] = teamIds[fixtures[pos]] << 24 | teamIds[fixtures[pos + 1]] << 16;
                    pos += 2;
                }
                return;
            }
            if (kind == 0 && round == 3) {
                // The winner of group g is home in knockout match g and the runner-up away in
                // match 7-g, so match 0 is group 0's winner against group 7's runner-up.
                for (int group = 0; group < 8; group++) {
                    setGroup(group);
                    computeStandings(2);
                    byte[] ranking = sortOrder(points, goalDiff);
                    // OR keeps the other side already placed in the same entry, which relies on
                    // the entries starting at 0.
                    tables[8][3][group] |= (teamIds[ranking[0]] & 255) << 24;
                    tables[8][3][7 - group] |= (teamIds[ranking[1]] & 255) << 16;
                }
                // Leaves matchTable on the knockout table.
                setGroup(8);
                return;
            }
            if (round == 0) {
                // The first cup round pairs the entered teams in order: teamIds[0] against
                // teamIds[1], teamIds[2] against teamIds[3] and so on.
                for (int i = 0; i < matchTable[0].length; i++) {
                    matchTable[0][i] = teamIds[i << 1] << 24 | teamIds[(i << 1) + 1] << 16;
                }
                return;
            }
            if (this.twoLegs == 1) {
                for (int match = 0; match < matchTable[round].length; match++) {
                    // A return leg is the first leg at the same index with home and away swapped.
                    if ((round & 1) == 1) {
                        unpackPair(pairBuf, (byte) (round - 1), (byte) match);
                        matchTable[round][match] = pairBuf[1] << 24 | pairBuf[0] << 16;
                    } else {
                        unpackPair(pairBuf, (byte) (round - 2), (byte) (match << 1));
                        // Match m takes the winners of ties 2m and 2m+1. With a first leg A 2-1 B
                        // and a return leg B 1-0 A, A's total is 2 + 0*2 = 2 and B's is 1*2 + 1 =
                        // 3, so B goes through.
                        short awayTotal = pairBuf[2];
                        short homeTotal = (short) (pairBuf[3] << 1);
                        unpackPair(pairBuf, (byte) (round - 1), (byte) (match << 1));
                        // On aggregate, each side's away goals count double. A strictly higher
                        // total sends the return-leg home side through. On equality, a flag of 1
                        // for that tie also sends the home side through, and any other value
                        // sends the away side through.
                        awayTotal += pairBuf[3] << 1;
                        homeTotal += pairBuf[2];
                        byte winner1;
                        if (awayTotal <= homeTotal) {
                            if (homeTotal > awayTotal) {
                                winner1 = pairBuf[0];
                            } else if (getBits((round - 1) >> 1, match << 1) == 1) {
                                winner1 = pairBuf[0];
                            } else {
                                winner1 = pairBuf[1];
                            }
                        } else {
                            winner1 = pairBuf[1];
                        }
                        unpackPair(pairBuf, (byte) (round - 2), (byte) ((match << 1) + 1));
                        short awayTotal2 = pairBuf[2];
                        short homeTotal2 = (short) (pairBuf[3] << 1);
                        unpackPair(pairBuf, (byte) (round - 1), (byte) ((match << 1) + 1));
                        awayTotal2 += pairBuf[3] << 1;
                        homeTotal2 += pairBuf[2];
                        byte winner2;
                        if (awayTotal2 <= homeTotal2) {
                            if (homeTotal2 > awayTotal2) {
                                winner2 = pairBuf[0];
                            } else if (getBits((round - 1) >> 1, (match << 1) + 1) == 1) {
                                winner2 = pairBuf[0];
                            } else {
                                winner2 = pairBuf[1];
                            }
                        } else {
                            winner2 = pairBuf[1];
                        }
                        matchTable[round][match] = winner1 << 24 | winner2 << 16;
                    }
                }
                return;
            }
            // Single leg: match m takes the winners of matches 2m and 2m+1 of the previous round;
            // a level score goes to the home side only when its flag is 1.
            for (int match = 0; match < matchTable[round].length; match++) {
                unpackPair(pairBuf, (byte) (round - 1), (byte) (match << 1));
                short homeGoals = pairBuf[2];
                short awayGoals = pairBuf[3];
                byte winner1;
                if (homeGoals > awayGoals) {
                    winner1 = pairBuf[0];
                } else if (awayGoals > homeGoals || getBits(round - 1, match << 1) != 1) {
                    winner1 = pairBuf[1];
                } else {
                    winner1 = pairBuf[0];
                }
                unpackPair(pairBuf, (byte) (round - 1), (byte) ((match << 1) + 1));
                short homeGoals2 = pairBuf[2];
                short awayGoals2 = pairBuf[3];
                byte winner2;
                if (homeGoals2 > awayGoals2) {
                    winner2 = pairBuf[0];
                } else if (awayGoals2 > homeGoals2 || getBits(round - 1, (match << 1) + 1) != 1) {
                    winner2 = pairBuf[1];
                } else {
                    winner2 = pairBuf[0];
                }
                matchTable[round][match] = winner1 << 24 | winner2 << 16;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Handles tournament events by code after a garbage collection and clearing paused. Events 6
     * and 7 break to the end, which refills the round at savedRound; every other case returns.
     */
    public final synchronized void handleEvent(byte event) {
        System.gc();
        paused = false;
        switch (event) {
            case 2:
                // A friendly is one match in round 0.
                currentRound = 0;
                savedRound = 0;
                return;
            case 3:
                return;
            case 5:
                normalFont = new BitmapFont("/sf_white.fnt");
                highlightFont = new BitmapFont("/sf_yellow.fnt");
                try {
                    // The current round counts only once played; at an unplayed round 0
                    // computeStandings(-1) gives a table of zeros.
                    if (currentRound < savedRound || roundDone) {
                        computeStandings(currentRound);
                    } else {
                        computeStandings(currentRound - 1);
                    }
                    image = renderTable();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 6:
                // Starts the tournament set up by init and setSlot.
                active = true;
                myTeam = teamIds[0];
                for (int i = 0; i < 32; i++) {
                    if (order[i] == myTeam) {
                        // Group membership follows setGroup's stride of 8, so order position 13 is
                        // in group 5.
                        myGroup = (byte) (i % 8);
                        break;
                    }
                }
                currentRound = 0;
                savedRound = 0;
                matchTable = createTables(teamCount, kind, roundCount);
                // Needs the tables createTables has just built.
                if (kind == 0) {
                    setGroup(myGroup);
                }
                break;
            case 7:
                break;
            case 10:
                try {
                    // Prepares the player's next match in GameState and hands control to
                    // App.world.
                    App.stopMusic();
                    GameState.knockout = false;
                    GameState.returnLeg = false;
                    // For kind 0, group days use the player's group table and later rounds the
                    // knockout table, with the knockout flag set.
                    if (kind == 0) {
                        if (currentRound < 3) {
                            setGroup(myGroup);
                        } else {
                            GameState.knockout = true;
                            setGroup(8);
                        }
                    }
                    byte pos = findPlayerMatch();
                    if (kind == 1) {
                        // A cup match is decided on the field only when it is single-leg or a
                        // return leg.
                        GameState.knockout = this.twoLegs == 0 || (currentRound & 1) != 0;
                        if (this.twoLegs == 1 && (currentRound & 1) != 0) {
                            GameState.returnLeg = true;
                            unpackPair(pairBuf, (byte) (currentRound - 1), pos);
                            // Packs the first-leg score into one value, home goals in the high
                            // nibble: a 3-1 first leg gives 0x31.
                            GameState.firstLeg = pairBuf[3];
                            GameState.firstLeg |= pairBuf[2] << 4;
                        }
                    }
                    // Called again because the first-leg unpack overwrote pairBuf; this reloads
                    // the player's match for the lines below.
                    findPlayerMatch();
                    byte[] palette = Engine.display.readFile("/vs.pal");
                    byte home = pairBuf[0];
                    byte away = pairBuf[1];
                    if (home == myTeam) {
                        mySide = 0;
                    } else {
                        mySide = 1;
                    }
                    // vs.pal holds 2 bits per home and away pair, 8 bytes per home team and 4 away
                    // teams per byte: home 5 and away 10 read byte 42 at shift 4. Bit 0 moves the
                    // away side to its second kit, bit 1 the home side.
                    byte secondKits = (byte) ((palette[home * 8 + away / 4] >> away % 4 * 2) & 3);
                    kits[0] = home;
                    kits[1] = away;
                    if ((secondKits & 1) > 0) {
                        kits[1] += 32;
                    }
                    if ((secondKits & 2) > 0) {
                        kits[0] += 32;
                    }
                    byte[] fields = Engine.display.readFile("/field.bin");
                    GameState.pitchType = fields[home];
                    String[] names = App.wrapText("/spais.txt", null, 0, null);
                    GameState.homeName = names[pairBuf[0]];
                    GameState.awayName = names[pairBuf[1]];
                    byte[] systems = Engine.display.readFile("/system.sys");
                    byte[] strategies = Engine.display.readFile("/estra.sys");
                    byte[][] homeSpots = new byte[11][2];
                    byte[][] awaySpots = new byte[11][2];
                    // Each team's strategy byte selects a 20-byte record in system.sys whose bytes
                    // 0..9 give y and bytes 10..19 x for outfield players 1..10; spot 0 stays at
                    // (0, 0).
                    int homeBase = strategies[pairBuf[0]] * 20;
                    int awayBase = strategies[pairBuf[1]] * 20;
                    for (int i = 0; i < 10; i++) {
                        homeSpots[i + 1][0] = systems[homeBase + i + 10];
                        homeSpots[i + 1][1] = systems[homeBase + i];
                        awaySpots[i + 1][0] = systems[awayBase + i + 10];
                        awaySpots[i + 1][1] = systems[awayBase + i];
                    }
                    layoutSlots(homeSpots, 1, GameState.homeFormation);
                    layoutSlots(awaySpots, 2, GameState.awayFormation);
                    GameState.difficulty = limit;
                    for (int i = 0; i < names.length; i++) {
                        names[i] = null;
                    }
                    Engine.display.frameCounter = 0;
                    System.gc();
                    GameState.started = false;
                    Engine.display.commit(App.world);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 11: {
                // Handles the end of the player's match: stores the real score, simulates the rest
                // of the round and decides whether the player goes on.
                App.screen.setState(13);
                App.screen.statusText = App.screen.labels[16 + kind];
                Engine.display.commit(App.screen);
                // On group days all eight groups play, so each is selected and simulated in turn
                // before the player's group is selected again.
                if (kind == 0 && currentRound < 3) {
                    for (int i = 0; i < 8; i++) {
                        setGroup(i);
                        computeScores();
                    }
                    setGroup(myGroup);
                } else {
                    computeScores();
                }
                // computeScores also simulated the player's match, so its low 16 bits are cleared
                // and replaced with the real score.
                byte pos = findPlayerMatch();
                matchTable[currentRound][pos] &= ~0xFFFF;
                matchTable[currentRound][pos] |= (GameState.homeGoals & 0xFF) << 8;
                matchTable[currentRound][pos] |= GameState.awayGoals & 0xFF;
                stillIn = true;
                roundDone = false;
                // The player's match index picks its 2-bit flag field.
                int shift = pos << 1;
                int mask = ~(3 << shift);
                // A kind 2 match is the whole tournament, so it ends here.
                if (kind == 2) {
                    roundDone = true;
                    active = false;
                    return;
                }
                // A knockout match is decided now: a single-leg cup match, a return leg, or a kind
                // 0 round after the groups.
                if (kind == 1 && (this.twoLegs == 0 || (currentRound & 1) != 0) || kind == 0 && currentRound > 2) {
                    // A level tie is recorded only when homePenalties or awayPenalties is non-zero.
                    // The flag is 1 if homePenalties is higher, otherwise 2.
                    if (GameState.homePenalties != 0 || GameState.awayPenalties != 0) {
                        if (this.twoLegs == 1) {
                            if ((currentRound & 1) != 0) {
                                // Over two legs the flag belongs to the tie, indexed by round / 2.
                                flagBits[currentRound >> 1] &= mask;
                                flagBits[currentRound >> 1] |= GameState.homePenalties > GameState.awayPenalties ? 1 << shift : 2 << shift;
                            }
                        } else {
                            flagBits[currentRound] &= mask;
                            flagBits[currentRound] |= GameState.homePenalties > GameState.awayPenalties ? 1 << shift : 2 << shift;
                        }
                    }
                    stillIn = false;
                    int a = GameState.homeGoals;
                    int b = GameState.awayGoals;
                    if (this.twoLegs == 1) {
                        // A return leg is won on aggregate, each side's away goals counting double.
                        unpackPair(pairBuf, (byte) (currentRound - 1), pos);
                        a += pairBuf[3] << 1;
                        b = (b << 1) + pairBuf[2];
                    }
                    byte winner;
                    if (a > b) {
                        winner = 0;
                    } else if (a < b) {
                        winner = 1;
                    } else {
                        // On level scores the shootout's goals decide. Equal goals go to side 1.
                        winner = (byte) (GameState.homePenalties > GameState.awayPenalties ? 0 : 1);
                    }
                    if ((matchTable[currentRound][pos] & 0xFF000000) >> 24 == myTeam && winner == 0
                            || (matchTable[currentRound][pos] & 0x00FF0000) >> 16 == myTeam && winner == 1) {
                        stillIn = true;
                    }
                    // The run ends on elimination or after the last round.
                    if (!stillIn || currentRound == roundCount - 1) {
                        roundDone = true;
                    }
                    return;
                }
                // End of a table stage: the third group day for kind 0, or the last round for kind
                // 3.
                if (kind == 0 && currentRound == 2 || kind == 3 && currentRound == roundCount - 1) {
                    stillIn = false;
                    computeStandings(currentRound);
                    byte[] orderedTeam = sortOrder(points, goalDiff);
                    // Kind 0 keeps the top two of the group and kind 3 only the top one; && binds
                    // tighter than ||, so the kind test applies to second place alone.
                    if (teamIds[orderedTeam[0]] == myTeam || teamIds[orderedTeam[1]] == myTeam && kind == 0) {
                        stillIn = true;
                    }
                    // A finished league always ends the run; a group stage ends it only on
                    // elimination.
                    if (kind == 3 || !stillIn) {
                        roundDone = true;
                    }
                    return;
                }
                return;
            }
            case 12:
                paused = true;
                App.screen.openMenu(53, 56, 53);
                Engine.display.commit(App.screen);
                return;
            case 13:
                active = false;
                App.screen.showCup();
                Engine.display.commit(App.screen);
                return;
            default:
                return;
        }
        // Events 6 and 7 continue here: the round at savedRound becomes current and its pairings
        // are filled.
        currentRound = savedRound;
        if (kind == 0 && currentRound < 3) {
            // Refreshes the selected group's standings through that round.
            computeStandings(currentRound);
        }
        if (kind == 0) {
            if (currentRound < 3) {
                // Each group's day is filled in turn, then the player's group is selected again.
                for (int i = 0; i < 8; i++) {
                    setGroup(i);
                    fillRound(currentRound);
                }
                setGroup(myGroup);
                return;
            }
            // Later kind 0 rounds are filled into the knockout table.
            setGroup(8);
        }
        fillRound(currentRound);
    }

    /**
     * Fills out with four shorts for each of 11 players (44 entries): a weight, x and y in pixels
     * and the number i + 1, and moves any actor found for side to that spot. Weight is 8 for slot
     * 0, otherwise 4 for y below 4, 2 below 7 and 1 beyond: x 3 and y 5 give weight 2, x 96 and y
     * 288 - 160 = 128.
     */
    public static void layoutSlots(byte[][] spots, int side, short[] out) {
        for (int i = 0; i < 11; i++) {
            byte x = spots[i][0];
            byte y = spots[i][1];
            int weight = 1;
            if (y < 7) {
                weight = 2;
                if (y < 4) weight = 4;
            }
            if (i == 0) weight = 8;
            out[i << 2] = (short) weight;
            out[(i << 2) + 1] = (short) (x * 32);
            out[(i << 2) + 2] = (short) (288 - y * 32);
            out[(i << 2) + 3] = (short) (i + 1);
            Actor player;
            if (GameState.players != null && (player = Actor.fromTable(side, i + 1)) != null) {
                // Actor offsets are the pixel values times 256.
                player.offsetX = out[(i << 2) + 1] << 8;
                player.offsetY = out[(i << 2) + 2] << 8;
                // Actors of the type GameState.currentType returns get a mirrored y.
                if (player.type == GameState.currentType()) {
                    player.offsetY = -player.offsetY;
                }
            }
        }
    }

    // Simulates the scores of the current round's matches from the teams' ability bytes.
    private void computeScores() {
        for (int match = matchTable[currentRound].length - 1; match >= 0; match--) {
            unpackPair(pairBuf, currentRound, match);
            byte[] strength = new byte[2];
            byte[] goals = new byte[2];
            for (int k = 0; k < 2; k++) {
                byte first = abilityData[pairBuf[k] << 1];
                byte second = abilityData[(pairBuf[k] << 1) + 1];
                // Strength is the sum of four 4-bit values, from 0 to 60.
                strength[k] = (byte) ((first & 0xF) + ((first & 0xF0) >> 4) + (second & 0xF) + ((second & 0xF0) >> 4));
                goals[k] = (byte) (App.randomBelow(strength[k]) >> 1);
            }
            // The trailing side's goals are halved and the leader's divided by that result, or
            // halved when it is 0: 6 and 4 become 3 and 2, while 6 and 1 become 3 and 0.
            if (goals[0] > goals[1]) {
                goals[1] >>= 1;
                if (goals[1] > 0) {
                    goals[0] /= goals[1];
                } else {
                    goals[0] >>= 1;
                }
            } else if (goals[1] > goals[0]) {
                goals[0] >>= 1;
                if (goals[0] > 0) {
                    goals[1] /= goals[0];
                } else {
                    goals[1] >>= 1;
                }
            } else {
                goals[0] >>= 1;
                goals[1] >>= 1;
            }
            // OR adds the scores to an entry whose low 16 bits fillRound left at 0.
            matchTable[currentRound][match] |= (goals[0] & 0xFF) << 8 | goals[1] & 0xFF;
            byte shootoutWinner = (byte) (1 + App.randomBelow(2));
            // A level single-leg knockout match stores shootoutWinner in its flag field.
            if ((kind == 0 && currentRound > 2 || kind == 1 && this.twoLegs == 0) && goals[0] == goals[1]) {
                flagBits[currentRound] |= (shootoutWinner & 3) << match * 2;
            }
            // A return leg uses the aggregate with away goals counted double, as fillRound does; a
            // level aggregate stores the flag for the tie at round / 2.
            if (this.twoLegs == 1 && (currentRound & 1) != 0) {
                goals[1] <<= 1;
                unpackPair(pairBuf, (byte) (currentRound - 1), match);
                goals[0] += pairBuf[3] << 1;
                goals[1] += pairBuf[2];
                if (goals[0] == goals[1]) {
                    flagBits[currentRound >> 1] |= (shootoutWinner & 3) << match * 2;
                }
            }
        }
    }

    /**
     * Writes the tournament to record slot "slot" + slot: a header record, then one record per
     * match row as 4-byte ints, then flagBits in the last record.
     */
    public final void save(int slot) {
        byte[][] content;
        if (this.kind == 0) {
            // Kind 0 has 30 records: the header, 24 group rows (3 for each of 8 groups), 4
            // knockout rows and the flag record.
            content = new byte[30][];
        } else {
            content = new byte[matchTable.length + 2][];
        }
        // Header layout: [1] group, [2] kind + 1 (0 marks an empty slot), [3] limit, [4] twoLegs,
        // [5] roundDone, [6] stillIn, [7] savedRound, [8] myTeam and [9] myGroup. [10..14] hold the
        // standings array lengths, or [10] = -1 if there are none. [15..46] hold order, [47]
        // teamCount, and [48..] teamIds.
        content[0] = new byte[48 + this.teamCount];
        content[0][0] = 0;
        content[0][1] = group;
        content[0][2] = (byte) (this.kind + 1);
        content[0][3] = this.limit;
        content[0][4] = this.twoLegs;
        if (roundDone) content[0][5] = 1;
        else content[0][5] = 0;
        if (stillIn) content[0][6] = 1;
        else content[0][6] = 0;
        content[0][7] = savedRound;
        content[0][8] = myTeam;
        content[0][9] = myGroup;
        if (points != null) {
            content[0][10] = (byte) points.length;
            content[0][11] = (byte) wins.length;
            content[0][12] = (byte) draws.length;
            content[0][13] = (byte) losses.length;
            content[0][14] = (byte) goalDiff.length;
        } else {
            content[0][10] = -1;
        }
        for (byte i = 0; i < 32; i++) {
            if (order == null) {
                content[0][15 + i] = i;
            } else {
                content[0][15 + i] = order[i];
            }
        }
        content[0][47] = this.teamCount;
        for (int i = 0; i < this.teamCount; i++) {
            content[0][48 + i] = teamIds[i];
        }
        byte line = 0;
        for (int i = 1; i < content.length - 1; i++) {
            if (this.kind == 0) {
                // Every third record moves to the next group table at row 0; record 25 moves to
                // the knockout table at row 3, so records 25 to 28 hold rows 3 to 6.
                if (i < 24 && (i - 1) % 3 == 0) {
                    matchTable = tables[(i - 1) / 3];
                    line = 0;
                }
                if (i == 25) {
                    matchTable = tables[8];
                    line = 3;
                }
            }
            byte len = (byte) matchTable[line].length;
            content[i] = new byte[len << 2];
            for (int j = 0; j < len; j++) {
                Engine.writeInt(matchTable[line][j], content[i], j << 2);
            }
            line++;
        }
        byte last = (byte) (content.length - 1);
        // With no flagBits the last record stays null, which load checks for.
        if (flagBits != null) {
            content[last] = new byte[flagBits.length << 2];
            byte len = (byte) flagBits.length;
            for (int j = 0; j < len; j++) {
                Engine.writeInt(flagBits[j], content[last], j << 2);
            }
        }
        if (this.kind == 0) {
            // The loop left matchTable on a saved table, so the group is selected again.
            setGroup(group);
        }
        Engine.writeSlot("slot" + slot, content);
        // kind + 1 keeps 0 free to mean an empty slot.
        this.slotUsed[slot] = (byte) (this.kind + 1);
    }

    /**
     * Fills slotUsed with the kind + 1 byte of each stored header and releases the records after
     * reading; slots without a record keep 0.
     */
    private void restore() {
        for (int i = 0; i < 4; i++) {
            byte[][] content;
            if ((content = Engine.readSlot("slot" + i)) != null) {
                this.slotUsed[i] = content[0][2];
                for (int j = 0; j < content.length; j++) {
                    content[j] = null;
                }
            }
        }
    }

    /**
     * Rebuilds the state from a slot written by save, using the same record layout, and returns
     * false, marking the slot empty, when nothing is stored there.
     */
    public final boolean load(int slot) {
        byte[][] content;
        if ((content = Engine.readSlot("slot" + slot)) == null) {
            this.slotUsed[slot] = 0;
            return false;
        }
        group = content[0][1];
        this.kind = (byte) (content[0][2] - 1);
        this.limit = content[0][3];
        this.twoLegs = content[0][4];
        if (content[0][5] == 1) {
            roundDone = true;
        } else {
            roundDone = false;
        }
        if (content[0][6] == 1) {
            stillIn = true;
        } else {
            stillIn = false;
        }
        savedRound = content[0][7];
        currentRound = savedRound;
        myTeam = content[0][8];
        myGroup = content[0][9];
        // -1 means save had no standings arrays; they then keep whatever they held.
        if (content[0][10] != -1) {
            points = new byte[content[0][10]];
            wins = new byte[content[0][11]];
            draws = new byte[content[0][12]];
            losses = new byte[content[0][13]];
            goalDiff = new short[content[0][14]];
        }
        order = new byte[32];
        for (int j = 0; j < 32; j++) {
            order[j] = content[0][15 + j];
        }
        this.teamCount = content[0][47];
        teamIds = new byte[teamCount];
        for (int j = 0; j < teamCount; j++) {
            teamIds[j] = content[0][48 + j];
        }
        // Kind 0 always has 7 rounds; other kinds take the count from the records, less the header
        // and the flag record.
        if (this.kind == 0) {
            initTables();
            roundCount = 7;
            legRounds = 7;
        } else {
            roundCount = (byte) (content.length - 2);
            matchTable = new int[roundCount][];
        }
        byte line = 0;
        // Switches tables the same way save does, so each record returns to the row it came from.
        for (int i = 1; i < content.length - 1; i++) {
            if (this.kind == 0) {
                if (i < 24 && (i - 1) % 3 == 0) {
                    matchTable = tables[(i - 1) / 3];
                    line = 0;
                }
                if (i == 25) {
                    matchTable = tables[8];
                    line = 3;
                }
            }
            byte len = (byte) (content[i].length >> 2);
            matchTable[line] = new int[len];
            for (int j = 0; j < len; j++) {
                matchTable[line][j] = Engine.readInt(content[i], j << 2);
            }
            line++;
        }
        byte last = (byte) (content.length - 1);
        if (content[last] != null) {
            flagBits = new int[content[last].length >> 2];
            byte len = (byte) flagBits.length;
            for (int j = 0; j < len; j++) {
                flagBits[j] = Engine.readInt(content[last], j << 2);
            }
        }
        if (this.kind == 0) {
            // Selects the player's group on group days and the knockout table afterwards, which
            // also sets matchTable.
            if (currentRound < 3) {
                setGroup(myGroup);
            } else {
                setGroup(8);
            }
        }
        this.slotUsed[slot] = content[0][2];
        return true;
    }
}

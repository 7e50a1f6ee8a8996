package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The match screen: the pitch, 22 players and the ball, two halves on the clock and, when a
 * knockout tie is level, the shootout. Positions are 8.8 fixed point, pixels from the centre spot.
 */
public final class GameState extends BaseCanvas {
    public static boolean knockout;
    public static boolean returnLeg;
    // A return leg's first-leg goals: the home side's in the low nibble, the away side's above.
    public static byte firstLeg;
    public static byte pitchType;
    public static String homeName;
    public static String awayName;
    /**
     * Four shorts for each player, at (id - 1) * 4: [0] the weight that draws him toward the ball,
     * and [1] and [2] his spot in pixels.
     */
    public static short[] homeFormation = new short[44];
    public static short[] awayFormation = new short[44];
    public static int difficulty;
    public static boolean started;
    public static Actor[] players;
    // The side whose shot is on its way to the other goal, 0 for none: the keeper facing it goes
    // for the ball's line. The frame of a goal or a touch ends the shot.
    public static int pending;
    public static int homeGoals;
    public static int awayGoals;
    public static int homePenalties;
    public static int awayPenalties;
    public static EntryTable table;
    // 0 the first half, 1 the second, 2 the shootout.
    public static int half;
    public static int clock;

    /**
     * Updates per match minute, so a half is 45 * 10 = 450 updates.
     */
    private static final int MINUTE = 10;
    private static final int REACH = 10 << 8;
    private static final int GOAL_LINE = 288 << 8;
    private static final int TOUCH_LINE = 240 << 8;
    private static final int POST = 47 << 8;
    private static final int BAR = 27 << 8;

    private static Actor ball;
    private static Actor controlled;
    // Frames that play stands still: after a goal, at half time, before the shootout and after each kick.
    private static int pause;
    /**
     * Updates since the last kick. A computer player kicks only after more than 3, so the ball can
     * leave the kicker's reach.
     */
    private static int lastKick;
    private static boolean kickAsked;
    private static int facingX;
    private static int facingY;
    private static int kicksA;
    private static int kicksB;
    private static String message;

    private TileMap map;
    private ImageSheetLoader sheet;
    private BitmapFont font;
    private final Vec3 step = new Vec3();

    /** The side whose formation is mirrored to the other end: 1 in the first half, 2 after. */
    public static int currentType() {
        return half == 0 ? 1 : 2;
    }

    public final void loadResources() {
        map = new TileMap();
        map.load(pitchType);
        map.resize(Engine.display.getWidth(), Engine.display.getHeight());
        try {
            sheet = new ImageSheetLoader().load("/players.s");
            table = new EntryTable().load("/players.t", sheet);
        } catch (IOException e) {
            e.printStackTrace();
        }
        font = App.getMenuFont();
        // Later loads, after a screen change, keep the match in progress. Only the first load
        // starts it.
        if (!started) {
            startMatch();
            started = true;
        }
    }

    public final synchronized void unloadResources() {
        map.unload();
        map = null;
        sheet.release();
        table.clear();
        font = null;
    }

    private static void startMatch() {
        // Index i is side 1 + i / 11 and id 1 + i % 11, so index 13 is the away id 3. The ball is
        // last, at 22.
        players = new Actor[23];
        for (int i = 0; i < 22; i++) players[i] = new Actor(1 + i / 11, 1 + i % 11);
        players[22] = ball = new Actor(10, 0);
        homeGoals = awayGoals = homePenalties = awayPenalties = kicksA = kicksB = 0;
        half = clock = pause = 0;
        message = null;
        kickOff();
    }

    /** Every player to his spot, the ball to the centre spot. */
    private static void kickOff() {
        for (int i = 0; i < 22; i++) {
            Actor a = players[i];
            short[] stats = a.type == 1 ? homeFormation : awayFormation;
            // (id - 1) << 2 | 1 is (id - 1) * 4 + 1, so id 3 reads stats[9] for x and stats[10]
            // for y.
            a.offsetX = stats[(a.id - 1) << 2 | 1] << 8;
            a.offsetY = stats[(a.id - 1) << 2 | 2] << 8;
            // The current side's spots are mirrored in y, so the two sides start at opposite ends.
            if (a.type == currentType()) a.offsetY = -a.offsetY;
            a.position.set(a.offsetX, a.offsetY, 0);
            a.velocity.set(0, 0, 0);
        }
        ball.position.set(0, 0, 0);
        ball.velocity.set(0, 0, 0);
        pending = 0;
        // Until the human runs, his kicks go toward the goal his side attacks.
        facingX = 0;
        facingY = attackedLine(humanSide()) > 0 ? 1 : -1;
    }

    /** The y of the goal line that side attacks. */
    private static int attackedLine(int side) {
        return side == currentType() ? GOAL_LINE : -GOAL_LINE;
    }

    private static int humanSide() {
        return Game.mySide + 1;
    }

    public final synchronized void update() {
        if (players == null) return;
        // The pause counts down. On its last frame the message clears, then the shootout checks
        // for its end, or a half restarts from kick-off.
        if (pause > 0 && --pause == 0) {
            message = null;
            if (half == 2 && endOfShootout()) {
                finish();
                return;
            }
            if (half < 2) kickOff();
        }
        // In the shootout nothing moves; play goes on through handleKey.
        if (half == 2 || pause > 0) return;
        lastKick++;
        control();
        for (int i = 0; i < 22; i++) {
            // control() has already set the human's velocity, so only the others are steered.
            // Every player then moves.
            if (players[i] != controlled) play(players[i]);
            players[i].position.add(players[i].velocity);
        }
        moveBall();
        // At 450 updates the half ends.
        if (++clock == 45 * MINUTE) endOfHalf();
    }

    /** The human's player: the one of his side nearest the ball. */
    private void control() {
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < 22; i++) {
            int d = players[i].position.distance(ball.position);
            if (players[i].type == humanSide() && d < best) {
                best = d;
                controlled = players[i];
            }
        }
        Engine e = Engine.display;
        // Right minus left, so holding both gives 0.
        int dx = (e.isKeyDown(11) || e.isKeyDown(3) ? 1 : 0) - (e.isKeyDown(10) || e.isKeyDown(2) ? 1 : 0);
        int dy = (e.isKeyDown(9) || e.isKeyDown(1) ? 1 : 0) - (e.isKeyDown(8) || e.isKeyDown(0) ? 1 : 0);
        controlled.velocity.set(dx << 8, dy << 8, 0);
        if (dx != 0 || dy != 0) {
            facingX = dx;
            facingY = dy;
            // The keys give a unit step per axis. setLength makes a diagonal as fast as a straight
            // run: 640 is 2.5 pixels a frame.
            controlled.velocity.setLength(640);
        }
        // The ball must be within 10 pixels and lower than 12 pixels.
        if (best < REACH && ball.position.z < 12 << 8) {
            if (kickAsked) {
                step.set(facingX << 8, facingY << 8, 0);
                kick(controlled, step, 2048);
            } else if (dx != 0 || dy != 0) {
                // Dribbling: the ball is pushed on a little ahead of the runner.
                ball.velocity.set(controlled.velocity);
                ball.velocity.scale(320);
            }
        }
        // A kick asked for out of reach is dropped, not kept for later.
        kickAsked = false;
    }

    /** A computer's player: it keeps its spot, drawn toward the ball by its weight, or chases it. */
    private void play(Actor a) {
        Actor chaser = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < 22; i++) {
            int d = players[i].position.distance(ball.position);
            if (players[i].type == a.type && d < best) {
                best = d;
                chaser = players[i];
            }
        }
        int weight = (a.type == 1 ? homeFormation : awayFormation)[(a.id - 1) << 2];
        // On the human's side no one else chases, so the others keep their spots.
        if (a == chaser && a.type != humanSide()) {
            step.set(ball.position);
        } else {
            // The spot moves toward the ball by 1 / (2 * weight) of the gap: with weight 2 and the
            // ball 400 px away, it moves 100 px.
            step.set(a.offsetX + (ball.position.x - a.offsetX) / (weight << 1), a.offsetY + (ball.position.y - a.offsetY) / (weight << 1), 0);
            if (a.id == 1 && pending != 0 && pending != a.type) {
                // The keeper goes for the line of the shot, between his posts.
                step.x = App.clamp(ball.position.x, -POST, POST);
            }
        }
        step.subtract(a.position);
        // Players stay on the ground, whatever the ball's height.
        step.z = 0;
        // 320 (1.25 pixels a frame) plus 20 per level, so level 5 runs at 420.
        int speed = 320 + difficulty * 20;
        if (step.length() > speed) {
            step.setLength(speed);
        }
        a.velocity.set(step);
        if (a.position.distance(ball.position) < REACH && ball.position.z < 12 << 8 && lastKick > 3) {
            // Toward the other goal, as true as the level says.
            int miss = (60 - difficulty * 3) << 8;
            step.set(App.randomRange(-miss, miss) - a.position.x, attackedLine(a.type) - a.position.y, 0);
            kick(a, step, 1280 + difficulty * 48);
        }
    }

    private static void kick(Actor a, Vec3 direction, int power) {
        ball.velocity.set(direction);
        ball.velocity.setLength(power);
        // Every kick lifts the ball by 384 (1.5 px a frame), against 40 of gravity each frame.
        ball.velocity.z = 384;
        lastKick = 0;
        pending = a.type;
    }

    /** Gravity, bounces, rolling friction, the goal frames, goals and the ball going out. */
    private void moveBall() {
        Vec3 p = ball.position, v = ball.velocity;
        // Gravity acts only while the ball is up or rising.
        if (p.z > 0 || v.z > 0) v.z -= 40;
        // The obstacles act on the velocity before it is added.
        for (int i = 0; i < TileMap.obstacles.length; i++) TileMap.obstacles[i].update(ball);
        p.add(v);
        if (p.z < 0) {
            p.z = 0;
            // Each bounce scales the rise by bounce. Below 128 (half a pixel a frame), the ball
            // stops bouncing.
            v.z = -v.z * Actor.bounce >> 8;
            if (v.z < 128) v.z = 0;
        }
        if (p.z == 0) {
            // Friction slows the ball only while it rolls.
            v.x = v.x * Actor.friction >> 8;
            v.y = v.y * Actor.friction >> 8;
        }
        // Past a goal line, a shot between the posts and under the bar scores. Anything else puts
        // the ball back 8 px (2048) inside, at rest.
        if (Math.abs(p.y) > GOAL_LINE) {
            if (Math.abs(p.x) < POST && p.z < BAR) {
                // The side that attacks this end scores.
                if ((p.y > 0 ? currentType() : 3 - currentType()) == 1) homeGoals++;
                else awayGoals++;
                message = "GOAL!";
                pause = 20;
                // Returns before the touch-line check. kickOff resets the ball when the pause
                // ends.
                return;
            }
            p.set(App.clamp(p.x, -TOUCH_LINE, TOUCH_LINE), p.y > 0 ? GOAL_LINE - 2048 : 2048 - GOAL_LINE, 0);
            v.set(0, 0, 0);
            pending = 0;
        }
        if (Math.abs(p.x) > TOUCH_LINE) {
            // Put back 4 px (1024) inside the touch line, at rest.
            p.set(p.x > 0 ? TOUCH_LINE - 1024 : 1024 - TOUCH_LINE, p.y, 0);
            v.set(0, 0, 0);
            pending = 0;
        }
    }

    private void endOfHalf() {
        clock = 0;
        pause = 20;
        if (half == 0) {
            half = 1;
            message = "Half time";
            // The sides change ends: their spots are laid again.
            relay(1, homeFormation);
            relay(2, awayFormation);
            return;
        }
        int a = homeGoals, b = awayGoals;
        if (returnLeg) {
            a += (firstLeg & 15) << 1;
            b = (b << 1) + (firstLeg >> 4 & 15);
        }
        // Only a level knockout tie goes to penalties. Any other result ends the match now.
        if (knockout && a == b) {
            half = 2;
            message = "Penalties";
            return;
        }
        // The pause set above is dropped, so the match ends without a wait.
        pause = 0;
        finish();
    }

    private static void relay(int type, short[] stats) {
        byte[][] spots = new byte[11][2];
        for (int i = 0; i < 11; i++) {
            // Spots become 32-pixel cells, with y turned about 288 for the change of ends: y 96
            // gives cell 6.
            spots[i][0] = (byte) (stats[i << 2 | 1] / 32);
            spots[i][1] = (byte) ((288 - stats[i << 2 | 2]) / 32);
        }
        Game.layoutSlots(spots, type, stats);
    }

    /** One kick of the shootout: the human's way (-1 left, 0 centre, 1 right) against the computer's. */
    private void penalty(int way) {
        // Home kicks whenever both sides have kicked as often, so the sides alternate.
        boolean home = kicksA == kicksB;
        boolean scored = way != App.randomRange(-1, 1);
        if (home) {
            kicksA++;
            if (scored) homePenalties++;
        } else {
            kicksB++;
            if (scored) awayPenalties++;
        }
        message = scored ? "GOAL!" : "Saved!";
        pause = 12;
    }

    private static boolean endOfShootout() {
        if (kicksA <= 5 && kicksB <= 5) {
            // Within five kicks each, the shootout ends once a side can't catch up even by scoring
            // every kick left. At 3 of 3 against 0 of 3, the away side reaches at most 0 + 2,
            // which is below 3.
            return homePenalties + 5 - kicksA < awayPenalties || awayPenalties + 5 - kicksB < homePenalties;
        }
        // After five each it is sudden death: it ends once both sides have kicked equally and the
        // scores differ.
        return kicksA == kicksB && homePenalties != awayPenalties;
    }

    private static void finish() {
        // A null players stops update and render until a new match starts.
        players = null;
        App.game.handleEvent((byte) 11);
    }

    public final void handleKey(int keyCode) {
        Engine e = Engine.display;
        if (keyCode == e.keyCodes[14]) {
            App.game.handleEvent((byte) 12);
        } else if (half == 2) {
            if (pause == 0) {
                // Left, fire and right, or 4, 5 and 6, pick the way. Keys pressed during the pause
                // are ignored.
                if (keyCode == e.keyCodes[10] || keyCode == e.keyCodes[2]) penalty(-1);
                if (keyCode == e.keyCodes[12] || keyCode == e.keyCodes[4]) penalty(0);
                if (keyCode == e.keyCodes[11] || keyCode == e.keyCodes[3]) penalty(1);
            }
        } else if (keyCode == e.keyCodes[12] || keyCode == e.keyCodes[4]) {
            kickAsked = true;
        }
    }

    public final synchronized void render(Graphics g) {
        if (players == null) return;
        int w = Engine.display.getWidth();
        map.updateCamera(ball.position.x >> 8, ball.position.y >> 8, false);
        map.paint(g, 0, 0);
        g.setClip(0, 0, w, Engine.display.getHeight());
        for (int i = 0; i < 23; i++) {
            Actor a = players[i];
            int kit = a.type == 10 ? 64 : Game.kits[a.type - 1];
            byte[] parts = table.entries[table.indexOf(kit)].data;
            int x = map.toScreenX(a.position.x >> 8);
            int y = map.toScreenY(a.position.y >> 8);
            // Five bytes a part: the frame, then x and y offsets added to the last part's spot.
            for (int c = 0; c < parts.length; c += 5) {
                x += parts[c + 1];
                y += parts[c + 2];
                // The first part, the shadow, stays on the ground.
                sheet.draw(g, parts[c], x, c == 0 ? y : y - (a.position.z >> 8), 0);
            }
            if (a == controlled) {
                g.setColor(0xFFFF00);
                // The box sits around the spot of the last part drawn.
                g.drawRect(x - 5, y - 15, 10, 16);
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, w, 16);
        String score = homeName + " " + homeGoals + "-" + awayGoals + " " + awayName;
        if (returnLeg) score += " (" + (firstLeg & 15) + "-" + (firstLeg >> 4 & 15) + ")";
        font.drawString(g, score, 3, 8, Graphics.TOP);
        // The minute runs 0-44 in the first half and 45-89 in the second.
        font.drawString(g, (half * 45 + clock / MINUTE) + "'", w - 3, 8, Graphics.TOP | Graphics.VCENTER);
        if (half == 2) {
            font.drawString(g, "Penalties " + homePenalties + "-" + awayPenalties, w >> 1, 40, Graphics.HCENTER);
            font.drawString(g, (kicksA == kicksB) == (humanSide() == 1) ? "Kick: 4 5 6" : "Dive: 4 5 6", w >> 1, 60, Graphics.HCENTER);
        }
        if (message != null) font.drawString(g, message, w >> 1, Engine.display.getHeight() >> 1, Graphics.HCENTER);
    }
}

package unnamed;

import app.App;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Starts the game in MicroEmulator's Headless once for a test class, and plays its keys. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** What the start showed, a row a screen: its state, the frame it began on and its background's width. */
    public static final Vector started = new Vector();

    public static void start() {
        // Only one start per JVM; later calls return at once.
        if (Engine.display != null) return;
        // Headless runs on its own thread so this one can poll the start.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--resizableDevice", "240", "320", "app.App"});
            }
        }).start();
        waitFor(new Check() {
            public boolean ok() {
                if (App.screen == null) return false;
                int s = state();
                int[] row = started.isEmpty() ? null : (int[]) started.lastElement();
                // One row per state change, holding the frame it was first seen on; a state
                // shorter than one 20 ms poll leaves no row.
                if (row == null || row[0] != s) started.addElement(row = new int[] {s, Engine.display.frameCounter, 0});
                Image background = App.screen.background;
                // The width comes from the last poll of the state, as the background may load
                // after the state begins.
                if (background != null) row[2] = background.getWidth();
                // State 1 is the main menu.
                return s == 1;
            }
        });
        // The game counts frames, not time: tests run them faster.
        Engine.display.frameTime = 10;
        // Three frames run at the new pace before any test goes on.
        frames(3);
    }

    /** Goes back with the right soft key to the main menu, then up to its first item. */
    public static void home() {
        // State 12 is tactics: one back leaves editing, the next closes it.
        for (int i = 0; i < 2 && state() == 12; i++) press(RIGHT_SOFT);
        // State 11 is the team grid; starting the match lets the pause menu lead home.
        if (state() == 11) startMatch();
        if (current() == App.world) press(RIGHT_SOFT);
        // Item 55 of the pause menu goes to the main menu, leaving the match paused.
        if (App.screen.firstItem == 53) select(55);
        // The result, out and cup screens go on with select.
        for (int i = 0; i < 3 && state() >= 13; i++) press(FIRE);
        // Backs out of submenus, at most 5 levels, to the main menu at item 0.
        for (int i = 0; i < 5 && (state() != 1 || App.screen.firstItem != 0); i++) press(RIGHT_SOFT);
        for (int i = 0; i < 6 && App.screen.cursor != 0; i++) press(UP);
    }

    /** Moves down the current menu to item, then selects it. */
    public static void select(int item) {
        // At most 12 downs; if item never comes up, FIRE still selects whatever the cursor is on.
        for (int i = 0; i < 12 && App.screen.cursor != item; i++) press(DOWN);
        press(FIRE);
    }

    /** From the main menu: a new game of this competition (0-2), teams (0-3) and legs (0-1), to the team grid. */
    public static void newGame(int kind, int teams, int legs) {
        select(0);
        select(8);
        select(12);
        // Items 16-18 are the competitions, 19-22 the team counts and 26-27 the legs; 11 goes on
        // to the grid.
        select(16 + kind);
        select(13);
        select(19 + teams);
        select(15);
        select(26 + legs);
        select(11);
    }

    /** On the team grid: moves the cursor to the cell with arrows and selects it. */
    public static void pick(int cell) {
        // The grid has 8 cells a row: cell 12 is row 1, column 4. It moves only down and right.
        for (int i = 0; i < 4 && App.screen.cursor / 8 != cell / 8; i++) press(DOWN);
        for (int i = 0; i < 8 && App.screen.cursor != cell; i++) press(RIGHT);
        press(FIRE);
    }

    /** Selects the next match and waits for the match screen. */
    public static void startMatch() {
        press(FIRE);
        waitFor(new Check() {
            public boolean ok() {
                // players are set only once the match is laid out.
                return current() == App.world && GameState.players != null;
            }
        });
    }

    /** Runs the match to the whistle at full time with this score. */
    public static void endMatch(int home, int away) {
        synchronized (App.world) {
            GameState.homeGoals = home;
            GameState.awayGoals = away;
            GameState.half = 1;
            GameState.clock = 449;
        }
        waitFor(new Check() {
            public boolean ok() {
                // State 13 is the result screen; half 2 means a shootout comes first.
                return state() == 13 || GameState.half == 2;
            }
        });
        // The frame that ended it finishes recording the result.
        frames(1);
    }

    /** The human's match to the end with his goals and the other side's. */
    public static void playMatch(int mine, int theirs) {
        startMatch();
        // mySide 0 plays at home, so the human's goals go first.
        if (Game.mySide == 0) endMatch(mine, theirs);
        else endMatch(theirs, mine);
    }

    /** Whether the phone's screen shows frame i of the sheet somewhere, pixel for pixel. */
    public static boolean shows(ImageSheetLoader sheet, int i) {
        // A frame row gives its x and y in the sheet at 1 and 2, its width and height at 3 and 4.
        short[] f = sheet.sheet.frames[i];
        int fw = f[3], fh = f[4];
        int[] part = new int[fw * fh];
        sheet.sheet.image.getRGB(part, 0, fw, f[1], f[2], fw, fh);
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int w = screen.getWidth(), h = screen.getHeight();
        int[] pixels = new int[w * h];
        // The screen draws itself holding its lock: this reads a whole frame.
        synchronized (current()) {
            screen.getRGB(pixels, 0, w, 0, 0, w, h);
        }
        for (int y = 0; y + fh <= h; y++) {
            for (int x = 0; x + fw <= w; x++) {
                int k = 0;
                while (k < part.length && ((pixels[(y + k / fw) * w + x + k % fw] ^ part[k]) & 0xFFFFFF) == 0) k++;
                if (k == part.length) return true;
            }
        }
        return false;
    }

    /**
     * Reads Engine's private screen field by reflection: the Displayable now shown.
     */
    public static Object current() {
        try {
            Field f = Engine.class.getDeclaredField("screen");
            f.setAccessible(true);
            return f.get(Engine.display);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(Check check) {
        // Fails after 20 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
        }
    }

    /** Presses and releases a key, then lets two frames run. */
    public static void press(int keyCode) {
        Engine.display.keyPressed(keyCode);
        // The key stays down a whole frame so the game sees the press.
        frames(1);
        Engine.display.keyReleased(keyCode);
        frames(2);
    }

    /** Waits for n frames; a match start sets the frame counter back to 0. */
    public static void frames(int n) {
        // All n frames share 10 s; after that it returns without failing.
        long end = System.currentTimeMillis() + 10000;
        for (int i = 0; i < n; i++) {
            int c = Engine.display.frameCounter;
            // Checked before each frame, so a test fails at once once the game has ended.
            if (!Engine.display.thread.isAlive()) throw new AssertionError("the game has ended");
            while (Engine.display.frameCounter == c && System.currentTimeMillis() < end) sleep(2);
        }
    }

    public static int state() {
        try {
            // state is a private byte of MainMenuCanvas.
            Field f = MainMenuCanvas.class.getDeclaredField("state");
            f.setAccessible(true);
            return f.getByte(App.screen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}

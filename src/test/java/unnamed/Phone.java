package unnamed;

import app.App;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's Headless once for a test class, and plays its keys. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static void start() {
        if (Engine.display != null) return;
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--resizableDevice", "240", "320", "app.App"});
            }
        }).start();
        waitFor(new Check() {
            public boolean ok() {
                return App.screen != null && state() == 1;
            }
        });
        frames(3);
    }

    /** Goes back with the right soft key to the main menu, then up to its first item. */
    public static void home() {
        for (int i = 0; i < 5 && (state() != 1 || App.screen.firstItem != 0); i++) press(RIGHT_SOFT);
        while (App.screen.cursor != 0) press(UP);
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
        }
    }

    /** Presses and releases a key, then lets three frames run. */
    public static void press(int keyCode) {
        Engine.display.keyPressed(keyCode);
        frames(1);
        Engine.display.keyReleased(keyCode);
        frames(3);
    }

    public static void frames(int n) {
        int target = Engine.display.frameCounter + n;
        long end = System.currentTimeMillis() + 10000;
        while (Engine.display.frameCounter < target && System.currentTimeMillis() < end) sleep(5);
    }

    public static int state() {
        try {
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

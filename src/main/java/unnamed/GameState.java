package unnamed;

import javax.microedition.lcdui.Graphics;

/** The match screen. */
public final class GameState extends BaseCanvas {
    public static boolean human;
    public static boolean showPick;
    public static byte pickHint;
    public static byte fieldData;
    public static String countryName;
    public static String rivalName;
    public static short[] teamStats = new short[44];
    public static short[] rivalStats = new short[44];
    public static int difficulty;
    public static boolean busy;
    public static Actor[] players;
    public static int pending;
    public static int pointsA;
    public static int pointsB;
    public static int goalsA;
    public static int goalsB;
    private static int half;

    /** The side whose formation is mirrored to the other end: 1 in the first half, 2 after. */
    public static int currentType() {
        return half == 0 ? 1 : 2;
    }

    public final void update() {
    }

    public final void render(Graphics g) {
    }

    public final void handleKey(int keyCode) {
    }
}

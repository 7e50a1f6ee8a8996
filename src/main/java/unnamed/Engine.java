package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The one Canvas of the program: it runs the frame loop for the current screen, reads keys,
 * resources and record stores, and plays the music.
 */
public final class Engine extends Canvas implements Runnable {
    public static Engine display;

    public MIDlet midlet;
    public Thread thread;
    /**
     * Milliseconds per frame: 50 gives at most 20 frames a second.
     */
    public long frameTime = 50L;
    public int frameCounter;
    public boolean soundOn = true;
    // 0-3 the 2, 8, 4, 6 keys, 4 the 5 key, 8-11 up, down, left, right, 12 fire, 13 and 14 the
    // left and right soft keys.
    public int[] keyCodes = {KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5, 0, 0, 0, -1, -2, -3, -4, -5, -6, -7};
    private BaseCanvas screen;
    private boolean running;
    private boolean destroy;
    // Bits by keyCodes index: the keys held now, and those pressed since the last update, so a
    // press shorter than a frame is still seen once.
    private int keysHeld;
    private int keysPressed;
    /**
     * Holds up to 16 presses for handleKey. Presses beyond that are dropped until the loop drains
     * the queue.
     */
    private int[] keyQueue = new int[16];
    private int queued;

    public static void init(MIDlet midlet) {
        display = new Engine();
        display.midlet = midlet;
        display.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(display);
        display.running = true;
        display.thread = new Thread(display);
        display.thread.start();
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /** Ends the loop; the current screen's exit() runs, then the MIDlet is destroyed if asked. */
    public void requestExit(boolean destroy) {
        this.destroy = destroy;
        running = false;
    }

    /** Makes next the current screen, unloading the old one's resources and loading its own. */
    public synchronized void commit(BaseCanvas next) {
        // Committing the current screen again does nothing, so its resources are not reloaded.
        if (next == screen) return;
        if (screen != null) screen.unloadResources();
        // next loads before screen is set, so the loop and paint only reach it once loaded.
        next.loadResources();
        screen = next;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Presses are taken one at a time under the lock, and handleKey runs outside it, so
            // keyPressed is not held up while a screen handles a key.
            while (screen != null) {
                int key;
                synchronized (this) {
                    if (queued == 0) break;
                    key = keyQueue[0];
                    // queued drops by one, then the rest shift forward, so presses keep their
                    // order.
                    System.arraycopy(keyQueue, 1, keyQueue, 0, --queued);
                }
                screen.handleKey(key);
            }
            if (screen != null) screen.update();
            // Cleared after update, so a short press seen by isKeyDown this frame is not seen
            // again in the next.
            keysPressed = 0;
            frameCounter++;
            repaint();
            // Blocks until paint has run, so render never overlaps the next update.
            serviceRepaints();
            // Sleeps out the rest of the frame, and a late frame still sleeps 1 ms. With 50 ms
            // frames and 35 ms of work, rest is 15.
            long rest = frameTime - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        screen.exit();
        if (destroy) midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        if (screen != null) screen.render(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                // The loop does not stop at a match, so a code in several slots sets every
                // matching bit.
                keysHeld |= 1 << i;
                keysPressed |= 1 << i;
            }
        }
        // Every press is queued, whether it is in keyCodes or not.
        if (queued < keyQueue.length) keyQueue[queued++] = keyCode;
    }

    protected synchronized void keyReleased(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) keysHeld &= ~(1 << i);
        }
    }

    /** Whether the key keyCodes[index] is held, or was pressed since the last update. */
    public boolean isKeyDown(int index) {
        return ((keysHeld | keysPressed) & (1 << index)) != 0;
    }

    protected void hideNotify() {
        // While hidden the screen is muted. When shown again it is unmuted and handleBack runs.
        if (screen != null) screen.setMuted(true);
    }

    protected void showNotify() {
        if (screen != null) {
            screen.setMuted(false);
            screen.handleBack();
        }
    }

    /** The image, or null when it can't be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buffer, offset, length);
            // A stream that ends early throws rather than leaving the buffer part filled.
            if (n < 0) throw new EOFException();
            offset += n;
            length -= n;
        }
    }

    /** A resource's bytes, or null when it is missing. */
    public byte[] readFile(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** The store's records in order, an empty one as null; null when there is no store. */
    public static byte[][] readSlot(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[][] records = new byte[store.getNumRecords()][];
            for (int i = 0; i < records.length; i++) {
                // writeSlot deletes and recreates the store, so its records have ids 1 to n, and
                // record i + 1 fills slot i.
                records[i] = store.getRecord(i + 1);
                // Empty records stand for the nulls that writeSlot writes as length 0.
                if (records[i] != null && records[i].length == 0) records[i] = null;
            }
            store.closeRecordStore();
            return records;
        } catch (Exception e) {
            return null;
        }
    }

    /** Replaces the store's records with these; a null record is written empty. */
    public static void writeSlot(String name, byte[][] records) {
        try {
            // Deleting first drops records left from a longer earlier list. A missing store
            // throws, and that is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < records.length; i++) {
                store.addRecord(records[i], 0, records[i] == null ? 0 : records[i].length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Big-endian: 0x01020304 is written as the bytes 1, 2, 3, 4.
     */
    public static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static int readInt(byte[] buffer, int offset) {
        // The top byte needs no mask, because shifting by 24 pushes its sign-extended bits out.
        // The others are masked to 0-255, so FF FF FF FE reads as -2.
        return buffer[offset] << 24 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset + 2] & 0xFF) << 8 | buffer[offset + 3] & 0xFF;
    }

    /** A realized player for the resource, or null where there is no sound. */
    public Object loadMidi(String path, String type) {
        try {
            // Any failure, including a device without media support, gives null, and playMidi
            // ignores a null player.
            Player player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            player.realize();
            return player;
        } catch (Throwable e) {
            return null;
        }
    }

    public void playMidi(Object player, int loops) {
        // Nothing plays with sound off or without a player.
        if (player == null || !soundOn) return;
        try {
            ((Player) player).setLoopCount(loops);
            ((Player) player).start();
        } catch (Throwable e) {
        }
    }

    public void stopMidi(Object player) {
        try {
            ((Player) player).stop();
        } catch (Throwable e) {
        }
    }

    public void closeMidi(Object player) {
        ((Player) player).close();
    }
}

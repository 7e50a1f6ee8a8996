/*
 * Acts as the MIDlet entry point and a set of shared static helpers for the game. startApp builds
 * the engine, configuration, menu font, Game, main menu canvas and GameState only once, then shows
 * the menu. destroyApp stops the display loop and waits for its thread. The static state ties the
 * helpers together: soundEnabled is read from and written to the "CONFIG" slot and gates music,
 * and midiPlayer with currentTrack records the one loaded MIDI player. The other helpers wrap text
 * by glyph width, do integer math, make random numbers, slice tile sheets and read fixed-size
 * resource records.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.Engine;
import unnamed.Game;
import unnamed.GameState;
import unnamed.ImageSheetLoader;
import unnamed.MainMenuCanvas;

public class App extends MIDlet {
    public static Game game;
    public static MainMenuCanvas screen;
    public static GameState world;
    public static BitmapFont menuFont;

    public static boolean soundEnabled;
    public static boolean ready;

    /**
     * playMusic sets midiPlayer and currentTrack together and stopMusic clears both, so a non-null
     * currentTrack names the loaded track.
     */
    public static Object midiPlayer = null;
    private static String currentTrack = null;

    public static Random random = new Random(System.currentTimeMillis());

    public App() {
    }

    public void startApp() throws MIDletStateChangeException {
        try {
            // Setup runs only while Engine.display is null, so later startApp calls after a pause
            // keep the existing objects.
            if (Engine.display == null) {
                Engine.init(this);
                Engine.display.frameTime = 61L;
                // loadConfig runs before any screen exists, so soundEnabled is settled before the
                // menu can start music.
                loadConfig();
                getMenuFont();
                game = new Game();
                screen = new MainMenuCanvas();
                world = new GameState();
                Engine.display.commit(screen);
            }
        } catch (Exception e) {
            // Setup errors are printed and not rethrown, so the MIDlet stays started even when
            // setup is incomplete.
            e.printStackTrace();
            System.out.println("C:" + e);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Clearing the running flag first lets the loop thread finish, and the join then makes
        // destroyApp return only after it has.
        Engine.display.setRunning(false);
        try {
            if (Engine.display.thread.isAlive()) {
                Engine.display.thread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits text into lines whose glyph advances fit maxWidth, breaking after the last space or
     * newline and hard-breaking when a line has none; the source is the string text, or the
     * resource at path when text is null. A maxWidth of 0 turns off width wrapping, so only
     * newlines split lines.
     */
    public static String[] wrapText(String path, BitmapFont font, int maxWidth, String text) {
        int charIndex = 0;
        char[] buffer = new char[256];
        Vector lines = new Vector();
        String[] result = null;
        int lineWidth = 0;
        int lastBreak = 0;
        boolean unicodeMode = false;
        InputStream resource = null;

        if (path != null) {
            resource = Engine.display.getClass().getResourceAsStream(path);
        }

        char nextChar = ' ';
        int textPos = 1;
        DataInputStream dataStream = null;

        if (resource != null && text == null) {
            dataStream = new DataInputStream(resource);
            try {
                int firstByte = dataStream.readByte() & 0xFF;
                // A first byte of 0xFE marks a file of 16-bit big-endian chars, and the byte after
                // it is skipped; otherwise each byte is one char.
                if (firstByte == 0xFE) {
                    dataStream.readByte();
                    unicodeMode = true;
                    nextChar = dataStream.readChar();
                } else {
                    nextChar = (char) firstByte;
                }
            } catch (Exception e) {
            }
        }

        try {
            if (dataStream == null) {
                // With a text source the end is reached when charAt runs past the last char; that
                // exception, not EOF, closes the last line. With no text and no resource, the
                // result is null.
                nextChar = text.charAt(0);
            }
            // Example with maxWidth 20, every advance 5 and text "ab cd": "ab " fills 15, "c"
            // reaches 20, and "d" would make 25, so "ab" is emitted, "c" moves to index 0 and "d"
            // is handled again, giving ["ab", "cd"].
            while (true) {
                boolean advance = true;
                buffer[charIndex] = nextChar;

                if (nextChar == ' ' || nextChar == '\n') {
                    lastBreak = charIndex;
                }

                int charWidth = 0;
                if (maxWidth != 0) {
                    charWidth = font.glyphAdvance(nextChar);
                }

                if (nextChar == '\n' || lineWidth + charWidth > maxWidth) {
                    // A break point inside the line exists, so the line is cut there; with
                    // lastBreak 0 there is none and the whole buffer becomes a hard-broken line.
                    if (maxWidth != 0 && lastBreak < charIndex) {
                        lineWidth = 0;
                        if (lastBreak > 0) {
                            lines.addElement(new String(buffer, 0, lastBreak));
                            lastBreak++;
                            int writeIndex;
                            // Copies the chars after the break to the front and adds up their
                            // advances, so the new line starts with its true width.
                            for (writeIndex = 0; lastBreak < charIndex; writeIndex++) {
                                buffer[writeIndex] = buffer[lastBreak];
                                lineWidth += font.glyphAdvance(buffer[writeIndex]);
                                lastBreak++;
                            }
                            charIndex = writeIndex;
                        } else {
                            lines.addElement(new String(buffer, 0, charIndex));
                            charIndex = 0;
                        }
                    } else {
                        // On a newline, lastBreak equals charIndex, so the line ends just before
                        // the '\n'.
                        lines.addElement(new String(buffer, 0, lastBreak));
                        charIndex = 0;
                        lineWidth = 0;
                    }

                    lastBreak = 0;
                    // after a width wrap the current character is placed again on the new line
                    advance = (nextChar == '\n');
                } else {
                    charIndex++;
                    lineWidth += charWidth;
                }

                if (advance) {
                    if (text == null) {
                        if (unicodeMode) {
                            nextChar = dataStream.readChar();
                        } else {
                            nextChar = (char) (dataStream.readByte() & 0xFF);
                        }
                    } else {
                        nextChar = text.charAt(textPos++);
                    }
                }
            }
        } catch (EOFException e) {
            lines.addElement(new String(buffer, 0, charIndex));
            result = new String[lines.size()];
            lines.copyInto(result);
        } catch (Exception e) {
            if (text != null) {
                lines.addElement(new String(buffer, 0, charIndex));
                result = new String[lines.size()];
                lines.copyInto(result);
            }
        }

        try {
            dataStream.close();
        } catch (Exception e) {
        }

        lines.removeAllElements();
        return result;
    }

    public static int sign(int value) {
        if (value < 0) return -1;
        if (value > 0) return 1;
        return 0;
    }

    /**
     * The bounds may come in either order: clamp(15, 10, 0) swaps them to 0..10 and returns 10.
     */
    public static int clamp(int value, int a, int b) {
        int min = a, max = b;
        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        if (value < min) value = min;
        if (value > max) value = max;
        return value;
    }

    /**
     * Cuts the sheet row by row into tileW by tileH images, so a 128x64 sheet with 32-pixel tiles
     * gives 8 tiles and the tile at row r, column c is at index r*4+c. Any failure returns null or
     * a partly filled array.
     */
    public static Image[] loadTiles(String indexPath, String imagePath, int tileW, int tileH) {
        Image[] tiles = null;
        try {
            ImageSheetLoader loader = new ImageSheetLoader();
            Image sheet = loader.loadImage(indexPath, imagePath);
            tiles = new Image[sheet.getWidth() / tileW * (sheet.getHeight() / tileH)];
            int tileIndex = 0;
            for (int y = 0; y < sheet.getHeight(); y += tileH) {
                for (int x = 0; x < sheet.getWidth(); x += tileW) {
                    tiles[tileIndex++] = Image.createImage(tileW, tileH);
                    tiles[tileIndex - 1].getGraphics().drawImage(sheet, -x, -y, 0);
                }
            }
        } catch (Exception e) {
        }
        System.gc();
        return tiles;
    }

    /**
     * Moves current toward target by step without passing it: approach(7, 10, 5) gives 12, which
     * is clamped to 10.
     */
    public static int approach(int current, int target, int step) {
        if (current != target) {
            if (current < target) {
                current += step;
                if (current > target) return target;
            } else {
                current -= step;
                if (current < target) return target;
            }
        }
        return current;
    }

    public static int randomBelow(int max) {
        // Masking the sign bit keeps the value non-negative before the modulo, so the result is in
        // 0..max-1, and max must be positive.
        return (random.nextInt() & Integer.MAX_VALUE) % max;
    }

    public static int randomRange(int min, int max) {
        // Both ends are included: randomRange(3, 5) takes the value modulo 3, giving 3, 4 or 5.
        return min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }

    public static final void playMusic(String name, int loops) {
        // A request for the track already loaded does nothing, so it is not restarted.
        if (soundEnabled && !name.equals(currentTrack)) {
            stopMusic();
            // stopMusic has just cleared midiPlayer whenever one existed, so this check passes and
            // "/name.mid" is loaded fresh.
            if (midiPlayer == null) {
                currentTrack = name;
                midiPlayer = Engine.display.loadMidi("/" + name + ".mid", "audio/midi");
            }
            Engine.display.playMidi(midiPlayer, loops);
        }
    }

    public static final void stopMusic() {
        if (midiPlayer != null) {
            currentTrack = null;
            Engine.display.stopMidi(midiPlayer);
            Engine.display.closeMidi(midiPlayer);
            midiPlayer = null;
            System.gc();
        }
    }

    public static final BitmapFont getMenuFont() {
        if (menuFont == null) {
            menuFont = new BitmapFont("/font_menu.fnt");
        }
        return menuFont;
    }

    /**
     * Reads record number offset from a file of records that are each buffer.length + 3 bytes: a
     * 2-byte big-endian value, one skipped byte, then buffer.length bytes copied into buffer. With
     * a 10-byte buffer, offset 2 skips 26 bytes. Returns -1 if the resource is absent.
     */
    public static int readResource(String path, byte[] buffer, int offset) throws IOException {
        int result = -1;
        InputStream stream;
        if ((stream = Engine.display.getClass().getResourceAsStream(path)) != null) {
            stream.skip(offset * (buffer.length + 3));
            int value = stream.read() << 8 | stream.read();
            stream.read();
            Engine.readFully(stream, buffer, 0, buffer.length);
            stream.close();
            result = value;
        }
        return result;
    }

    public static void loadConfig() {
        soundEnabled = false;
        byte[][] data = Engine.readSlot("CONFIG");
        try {
            // A stored 0 means sound on; a missing or empty slot throws, and sound then defaults
            // to on.
            soundEnabled = (data[0][0] == 0);
            data[0] = null;
        } catch (Exception e) {
            soundEnabled = true;
        }
    }

    public static void saveConfig() {
        byte[][] data = new byte[1][1];
        // Stores the inverse flag that loadConfig expects, with 0 meaning sound on.
        data[0][0] = (byte) (soundEnabled ? 0 : 1);
        Engine.writeSlot("CONFIG", data);
    }
}

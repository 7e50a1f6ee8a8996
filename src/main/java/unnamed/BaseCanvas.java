package unnamed;

import javax.microedition.lcdui.Graphics;

/** A screen that the Engine runs: one at a time is current. */
public abstract class BaseCanvas {
    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void handleKey(int keyCode);

    /**
     * Engine.commit calls this before the screen becomes current.
     */
    public void loadResources() {
    }

    public void unloadResources() {
    }

    public void exit() {
    }

    public void setMuted(boolean muted) {
    }

    /**
     * Engine calls this when shown again and ignores the result.
     */
    public boolean handleBack() {
        return false;
    }
}

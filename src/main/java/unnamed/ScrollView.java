/*
 * Shows a vertically scrolling view of sprites and images placed at content coordinates. addSprite
 * keeps parallel lists of sprites and their positions and grows the content size and the scroll
 * limit. update turns two held keys into a velocity with a cap and decay, and moves scrollY within
 * its limits. paint draws everything shifted by the scroll offset, inside a clip the size of the
 * view, then restores the caller's clip and translation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollView {
    /**
     * images and imagePos are parallel lists, as are sprites and spritePos: element i of each
     * position list is an {x, y} pair for element i of its item list.
     */
    public Vector images = new Vector();
    public Vector imagePos = new Vector();
    public Vector sprites = new Vector();
    public Vector spritePos = new Vector();
    public int scrollX;
    public int scrollY;
    public int contentWidth;
    public int contentHeight;
    public int viewWidth;
    public int viewHeight;
    /**
     * Set by addSprite; update keeps scrollY at or below this value.
     */
    public int maxScroll;
    public int bgColor;
    public int offsetY;
    /**
     * Ranges from -8 to 8. Negative values scroll up, and each call to update moves it one step
     * back toward 0 when no key is held.
     */
    public int scrollVelocity;
    public int savedClipX;
    public int savedClipY;
    public int savedClipWidth;
    public int savedClipHeight;
    public Image currentImage;
    public Sprite currentSprite;

    public ScrollView() {
    }

    public ScrollView(int width, int height, int bgColor) {
        this.init(width, height, bgColor);
    }

    private void init(int width, int height, int bgColor) {
        this.reset();
        this.bgColor = bgColor;
        this.viewWidth = width;
        this.viewHeight = height;
        this.contentHeight = 0;
        this.contentWidth = 0;
        this.scrollY = 0;
        this.scrollX = 0;
        this.offsetY = 0;
    }

    /**
     * Each sprite is released before the lists are cleared, so the view gives up the sprites it
     * held.
     */
    private void reset() {
        this.imagePos.removeAllElements();
        this.spritePos.removeAllElements();
        this.images.removeAllElements();

        for (int index = this.sprites.size() - 1; index >= 0; --index) {
            Sprite sprite = (Sprite)this.sprites.elementAt(index);
            sprite.release();
        }

        this.sprites.removeAllElements();
        this.offsetY = 0;
        this.contentHeight = 0;
        this.contentWidth = 0;
        this.scrollY = 0;
        this.scrollX = 0;
    }

    public final void addSprite(Sprite sprite, int x, int y) {
        this.sprites.addElement(sprite);
        int[] pos = {x, y};
        this.spritePos.addElement(pos);
        int extent;
        if ((extent = x + sprite.width) > this.contentWidth) {
            this.contentWidth = extent;
        }

        if ((extent = y + sprite.height) > this.contentHeight) {
            this.contentHeight = extent;
        }

        // This goes negative when content is shorter than the view, and update then keeps scrollY
        // at 0.
        this.maxScroll = this.contentHeight - this.viewHeight;
    }

    public final void update() {
        // Holding key 8 drives the velocity toward -8 and key 9 toward +8. With both keys held,
        // the two steps cancel. Example: key 9 held for three calls from rest gives velocities 1,
        // 2 and 3, which scroll by 6 in all. After release the velocity falls back 2, 1, 0.
        if (Engine.display.isKeyDown(8)) {
            if (--this.scrollVelocity < -8) {
                this.scrollVelocity = -8;
            }
        } else if (this.scrollVelocity < 0) {
            ++this.scrollVelocity;
        }

        if (Engine.display.isKeyDown(9)) {
            if (++this.scrollVelocity > 8) {
                this.scrollVelocity = 8;
            }
        } else if (this.scrollVelocity > 0) {
            --this.scrollVelocity;
        }

        this.scrollY += this.scrollVelocity;
        // Checked before the 0 clamp, so content shorter than the view stays at the top.
        if (this.scrollY >= this.maxScroll) {
            this.scrollY = this.maxScroll;
        }

        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
    }

    public final void paint(Graphics g) {
        // The caller's clip is saved here so it can be restored once drawing within the view's own
        // clip is done.
        this.savedClipX = g.getClipX();
        this.savedClipY = g.getClipY();
        this.savedClipWidth = g.getClipWidth();
        this.savedClipHeight = g.getClipHeight();
        g.translate(0, this.offsetY);
        // A negative bgColor skips the fill, so whatever is already drawn shows through.
        if (this.bgColor >= 0) {
            g.setColor(this.bgColor);
            g.fillRect(0, 0, this.viewWidth, this.viewHeight);
        }

        g.setClip(0, 0, this.viewWidth, this.viewHeight);

        int[] pos;
        int index;
        for (index = 0; index < this.sprites.size(); ++index) {
            pos = (int[])this.spritePos.elementAt(index);
            this.currentSprite = (Sprite)this.sprites.elementAt(index);
            // Items whose top edge lies at or below the bottom edge of the visible window are
            // skipped.
            if (pos[1] < this.scrollY + this.viewHeight && pos[1] + this.currentSprite.height > 0) {
                this.currentSprite.draw(g, pos[0] - this.scrollX, pos[1] - this.scrollY);
            }
        }

        for (index = 0; index < this.images.size(); ++index) {
            pos = (int[])this.imagePos.elementAt(index);
            this.currentImage = (Image)this.images.elementAt(index);
            if (pos[1] < this.scrollY + this.viewHeight && pos[1] + this.currentImage.getHeight() > 0) {
                g.drawImage(this.currentImage, pos[0] - this.scrollX, pos[1] - this.scrollY, 0);
            }
        }

        g.translate(0, -this.offsetY);
        g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }
}

/*
 * Holds two same-sized offscreen images with their Graphics contexts and draws into whichever one
 * is current, while draw copies that image onto a GameMap's graphics at a given point. swapBuffers
 * scrolls the picture by drawing the current image at an offset into the other image and then
 * making that one current. The package-private constructor allocates both images; dispose and
 * releaseBuffers drop them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DoubleBuffer extends Sprite {
    private Image buffers[];
    private int current;
    protected final int width;
    protected final int height;
    private Graphics[] graphics;
    private boolean released;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void drawPixel(int color, int x, int y) {
        graphics[current].setColor(color);
        graphics[current].fillRect(x, y, 1, 1);
    }

    public void clearToColor(int color) {
        graphics[current].setColor(color);
        graphics[current].fillRect(0, 0, width, height);
    }

    public void draw(GameMap canvas, int x, int y) {
        canvas.graphics.drawImage(buffers[current], x, y, 0);
    }

    public static void fillRect(DoubleBuffer buffer, int color, int x, int y, int width, int height) {
        buffer.graphics[buffer.current].setColor(color);
        buffer.graphics[buffer.current].fillRect(x, y, width, height);
    }

    protected static void releaseBuffers(DoubleBuffer buffer) {
        buffer.buffers = null;
        buffer.graphics = null;
    }

    /**
     * The released flag turns any later call into a no-op.
     */
    public final void dispose() {
        if (!released) {
            released = true;
            buffers = null;
            graphics = null;
        }
    }

    DoubleBuffer(int width, int height, boolean flag) {
        this(width, height);
        buffers = new Image[2];
        graphics = new Graphics[2];
        int count = buffers.length;
        for (int i = 0; i < count; i++) {
            buffers[i] = Image.createImage(width, height);
            graphics[i] = buffers[i].getGraphics();
            graphics[i].setClip(0, 0, width, height);
        }
    }

    // Draws the current buffer shifted into the other one and makes that one current.
    public void swapBuffers(int dx, int dy) {
        // A zero offset skips the copy. Example: with current 0 and dx 4, image 0 is drawn 4
        // pixels to the right into image 1, which becomes current, and the 4-pixel strip it leaves
        // uncovered still holds image 1's older content.
        if (dx != 0 || dy != 0) {
            int next = 1 - current;
            graphics[next].drawImage(buffers[current], dx, dy, 0);
            current = next;
        }
    }

    protected DoubleBuffer(int i, int j) {
        released = false;
        width = i;
        height = j;
    }
}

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

    public void drawPixel(int i, int j, int k) {
        graphics[current].setColor(i);
        graphics[current].fillRect(j, k, 1, 1);
    }

    public void clearToColor(int i) {
        graphics[current].setColor(i);
        graphics[current].fillRect(0, 0, width, height);
    }

    public void draw(GameMap canvas, int i, int j) {
        canvas.graphics.drawImage(buffers[current], i, j, 0);
    }

    public static void fillRect2(DoubleBuffer buffer, int i, int j, int k, int l, int i1) {
        buffer.graphics[buffer.current].setColor(i);
        buffer.graphics[buffer.current].fillRect(j, k, l, i1);
    }

    protected static void releaseBuffers(DoubleBuffer buffer) {
        buffer.buffers = null;
        buffer.graphics = null;
    }

    public final void dispose() {
        if (!released) {
            released = true;
            DoubleBuffer buffer = this;
            buffer.buffers = null;
            buffer.graphics = null;
        }
    }

    DoubleBuffer(int i, int j, boolean flag) {
        this(i, j);
        buffers = new Image[2];
        graphics = new Graphics[2];
        int l = buffers.length;
        for (int i1 = 0; i1 < l; i1++) {
            buffers[i1] = Image.createImage(i, j);
            graphics[i1] = buffers[i1].getGraphics();
            graphics[i1].setClip(0, 0, i, j);
        }
    }

    // Draws the current buffer shifted into the other one and makes that one current.
    public void swapBuffers(int i, int j) {
        if (i != 0 || j != 0) {
            int k = 1 - current;
            graphics[k].drawImage(buffers[current], i, j, 0);
            current = k;
        }
    }

    protected DoubleBuffer(int i, int j) {
        released = false;
        width = i;
        height = j;
    }
}

/*
 * Declares a drawable area: its size, its Graphics context, a rectangle fill and an area repaint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Surface {
    void fillRect(int x, int y, int width, int height);
    int getWidth();
    int getHeight();
    Graphics getGraphics();
    void repaintArea(int x, int y, int width, int height);
}

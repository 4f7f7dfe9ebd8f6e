/*
 * Drawable with a width and height, painted onto a GameMap at x, y.
 */
package unnamed;

public abstract class Sprite {
    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void draw(GameMap map, int x, int y);
}

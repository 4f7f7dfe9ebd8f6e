/*
 * Wraps one image as a Sprite whose size comes straight from the image and which draws through the
 * map's graphics.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A drawable wrapping one immutable image (as loaded by GameMap.openImage).
 */
public final class ImageSprite extends Sprite {
    private final Image image;

    public ImageSprite(Image image) {
        // A null image is rejected here so the size and draw methods never see null.
        if (image == null) {
            throw Logger.argumentError(1229867348);
        }
        this.image = image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void draw(GameMap map, int x, int y) {
        // In MIDP an anchor of 0 means TOP|LEFT, so (x, y) is the image's upper-left corner.
        map.graphics.drawImage(image, x, y, 0);
    }
}

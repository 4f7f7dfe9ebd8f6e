/*
 * Shows one sprite tile inside a layout node in one of three alignment modes read by drawContent;
 * with no tile, mode 1 fills the viewport with a solid colour instead. In mode 2 the node's bounds
 * are set to the sprite's size at prepare-draw time, and again whenever the tile or mode changes
 * while the node has an owner. copyStateTo copies the mode and the tile, while copyStateInto
 * copies only the mode and the base state.
 */
package unnamed;

public class ImageItem extends LayoutNode {
    /**
     * -1 means no tile, and every drawing branch checks for it.
     */
    protected short tileIndex = -1;
    private int alignMode;
    private int color = 0x864405;

    public ImageItem(boolean flag) {
        this();
    }

    protected void onPrepareDraw(GameMap canvas) {
        reset();
    }

    protected final void setTileIndex(short i1) {
        // Only a real change triggers re-measuring and relayout, and only while attached, since
        // reset reads sprite sizes through getCanvas.
        if (tileIndex != i1) {
            tileIndex = i1;
            if (hasOwner()) {
                reset();
                refreshLayout();
            }
        }
    }

    public final ImageItem setAlignMode(int i) {
        if (alignMode != i) {
            alignMode = i;
            if (hasOwner()) {
                reset();
                refreshLayout();
            }
        }
        return this;
    }

    public ImageItem setTile(short i) {
        setTileIndex(i);
        return this;
    }

    protected ImageItem() {
        super(false);
    }

    protected void copyStateTo(LayoutNode node) {
        copyStateInto(node);
        ImageItem k = (ImageItem) node;
        k.setTile(tileIndex);
    }

    protected void copyStateInto(LayoutNode node) {
        super.copyStateTo(node);
        ImageItem k = (ImageItem) node;
        k.setAlignMode(alignMode);
    }

    private void reset() {
        if (alignMode == 2)
            setBounds(getCanvas().getSpriteWidth(tileIndex), getCanvas().getSpriteHeight(tileIndex));
    }

    // Mode 0 centres the tile, mode 1 tiles it over the visible area, mode 2 draws it at the origin.
    protected final void drawContent(GameMap canvas) {
        if (alignMode != 0) {
            if (alignMode == 2) {
                if (tileIndex != -1)
                    canvas.drawSpriteAt(tileIndex, 0, 0);
            } else
            if (alignMode == 1)
                if (tileIndex != -1) {
                    int i = canvas.getSpriteWidth(tileIndex);
                    int j = canvas.getSpriteHeight(tileIndex);
                    Token r = canvas.getViewport();
                    // Tiling starts on the tile grid line at or before the viewport corner, so
                    // tiles keep fixed positions as the viewport moves. For example, left 37 with
                    // width 16 starts at 32, then 48, 64 and so on, until the position passes
                    // right.
                    int k = r.left / i * i;
                    int l = r.top / j * j;
                    short s = r.right;
                    short s1 = r.bottom;
                    for (int i1 = l; i1 <= s1; i1 += j)
                        for (int j1 = k; j1 <= s; j1 += i)
                            canvas.drawSpriteAt(tileIndex, j1, i1);

                } else {
                    Token r1 = canvas.getViewport();
                    canvas.fillRect(color, r1.left, r1.top, r1.getWidth(), r1.getHeight());
                }
        } else
        if (tileIndex != -1)
            canvas.drawSpriteAt(tileIndex, getSpanEnd((byte) 0) - canvas.getSpriteWidth(tileIndex) >> 1, getSpanEnd((byte) 1) - canvas.getSpriteHeight(tileIndex) >> 1);
        canvas.setDirtyRect();
    }
}

/*
 * Hosts a GameMap grid with a fixed odd width and height and a tile size, created on prepare-draw
 * from the canvas and the style registry and rendered into the node's span. Each tick forwards the
 * elapsed value to the grid's objects and requests relayout. A size-4013 message calls moveTo on
 * the grid's player with getCenterTile for both coordinates. Reset and removal dispose the grid's
 * objects and drop the grid.
 */
package unnamed;

public final class Viewport extends LayoutNode implements MessageHandler {
    private final int height;
    private final int width;
    private final int tileSize;
    private GameMap grid;

    protected void onReset() {
        super.onReset();
        grid.disposeObjects();
        grid = null;
    }

    protected void onTick(int i) {
        grid.notifyObjectsTick(i);
        refreshLayout();
    }

    protected void onRemoved() {
        if (grid != null) {
            grid.disposeObjects();
            grid = null;
        }
    }

    protected void onPrepareDraw(GameMap canvas) {
        grid = new GameMap(canvas, getStyles().getRegistry(), width, height, tileSize);
    }

    protected void drawContent(GameMap canvas) {
        grid.renderMap(getSpanEnd((byte) 0), getSpanEnd((byte) 1));
    }

    public void onMessage(Object obj, Buffer message) {
        if (message.size == 4013)
            grid.getPlayer().moveTo(grid.getCenterTile(), grid.getCenterTile());
    }

    public Viewport(int i, int j, int k) {
        super(false);
        // Both dimensions must be odd
        if ((j & 1) != 0 && (i & 1) != 0) {
            height = j;
            width = i;
            tileSize = k;
            setExpanded(true);
            setJustify((byte) 2);
            return;
        } else {
            throw Logger.argumentError(861296723);
        }
    }

    public GameMap getMap() {
        return grid;
    }
}

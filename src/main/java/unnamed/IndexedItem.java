package unnamed;

public class IndexedItem extends Control {
    private short index = -1;

    public short getIndex () {
        return this.index;
    }

    public IndexedItem setIndex (final short newIndex) {
        if (this.index != newIndex) {
            this.index = newIndex;

            if (this.hasOwner()) {
                this.setCaption(this.getContainer().getString(this.index));
            }
        }

        return this;
    }

    protected void onPrepareDraw (final GameMap graphics) {
        this.setCaption(this.getContainer().getString(this.index));

        super.onPrepareDraw(graphics);
    }

    protected void copyStateTo (final LayoutNode t) {
        super.copyStateTo(t);

        ((IndexedItem) t).setIndex(this.index);
    }
}

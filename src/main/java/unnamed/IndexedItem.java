/*
 * A control whose text is looked up from its container by an index (-1 at start). The lookup runs
 * when the index changes while the control has an owner, and again before every draw.
 */
package unnamed;

public class IndexedItem extends Control {
    private short index = -1;

    public short getTextIndex () {
        return this.index;
    }

    public IndexedItem setIndex (final short newIndex) {
        if (this.index != newIndex) {
            this.index = newIndex;

            // Without an owner there is no container yet, so the text waits for the next draw.
            if (this.hasOwner()) {
                this.setText(this.getContainer().getText(this.index));
            }
        }

        return this;
    }

    protected void onPrepareDraw (final GameMap graphics) {
        this.setText(this.getContainer().getText(this.index));

        super.onPrepareDraw(graphics);
    }

    protected void copyStateTo (final LayoutNode t) {
        super.copyStateTo(t);

        ((IndexedItem) t).setIndex(this.index);
    }
}

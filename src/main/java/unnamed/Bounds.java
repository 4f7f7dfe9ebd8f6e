package unnamed;

/**
 * Pair of scroll arrows (the node shown above and the node shown below a
 * scrolling widget). Widgets register it as {@link ActionListener}; whenever
 * a visible widget scrolls or is laid out again, the arrows show whether
 * there is more content before or after, on the widget itself or in further
 * pages announced by the server ({@link #showArrows}).
 */
public class Bounds implements ActionListener {
    private final LayoutNode before;

    private final LayoutNode after;

    private boolean moreBefore;

    private boolean moreAfter;

    public Bounds(final LayoutNode before, final LayoutNode after) {
        this.before = before;
        this.after = after;
    }

    /** Forgets the server pages and hides both arrows. */
    public void clear() {
        this.moreBefore = false;
        this.moreAfter = false;

        this.show(false, false);
    }

    /** Sets whether the server has pages before / after the shown one. */
    public void showArrows(final boolean before, final boolean after) {
        this.moreBefore = before;
        this.moreAfter = after;

        this.show(before, after);
    }

    public void onAction(final LayoutNode item, final byte action) {
        switch (action) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6: {
                // only the widget on screen drives the arrows it shares with hidden ones
                if (item.isLaidOut()) {
                    this.show(this.moreBefore || item.isOverfilled((byte) 1), this.moreAfter || item.isUnderfilled((byte) 1));
                }
            } break;
        }
    }

    private void show(final boolean before, final boolean after) {
        if (this.before != null) {
            this.before.setEnabled(before);
        }

        if (this.after != null) {
            this.after.setEnabled(after);
        }
    }
}

/*
 * Edit field that displays its string through a TextLayout, rebuilt when the text changes while
 * attached and on every prepare-draw. onStateChange rewraps the layout to the node's span width:
 * state 4 for any new width, and state 6 only to narrow it, falling back to unlimited width
 * through getChildArray when nothing was rewrapped. Bounds follow the layout's line width and
 * height, with 10 more in height for BaseScreen.player while playing once its text is taller than
 * 5.
 */
package unnamed;

public final class TextField extends EditField {
    private String text;
    private byte alignment;
    public TextLayout layout;
    /**
     * lineWidth is canvas stat 2 for the current style, refreshed on prepare-draw and on style
     * change, and it is the divisor for the line steps in canShrink.
     */
    private int lineWidth;
    private boolean dirty;
    protected void onReset() {
        reset();
    }

    public String getText() {
        return text;
    }

    public EditField setText(String s) {
        // Equal strings change nothing; a detached field only stores the text until onPrepareDraw
        // builds the layout.
        if (!Logger.sameString(text, s)) {
            text = s;
            if (hasOwner())
                rebuild();
        }
        return this;
    }

    public TextField setAlignment(byte b) {
        if (alignment != b) {
            alignment = b;
            if (layout != null) {
                applyAlignment();
            }
        }
        return this;
    }

    /**
     * Alignment 2 aims at the full limit width, 1 at half of it and anything else at 0;
     * layoutLines centres each line on this target.
     */
    private void applyAlignment() {
        int t;
        switch (alignment) {
        case 2:
            t = layout.getWidth();
            break;

        case 1:
            t = layout.getWidth() >> 1;
            break;

        default:
            t = 0;
            break;
        }
        layout.setTargetWidth(t);
    }

    // Scrolls by one line step; returns false when no further scrolling is possible.
    protected boolean canShrink(byte edgeIndex) {
        boolean ok;
        switch (edgeIndex) {
        case 0:
            // Edge 0 passes setSizeRange the previous multiple of lineWidth below the limit, or
            // one full step back when the limit already sits on one: with step 12, limit 30 gives
            // 24 and limit 24 gives 12.
            if (getFreeSpace((byte) 1) > 0) {
                int t = getLimit((byte) 1) % lineWidth;
                int u = getLimit((byte) 1);
                if (t == 0)
                    t = lineWidth;
                setSizeRange(0, u - t);
                ok = getLimit((byte) 1) > 0;
            } else {
                ok = false;
            }
            break;

        case 2:
            if (getFreeSpace((byte) 1) > 0) {
                // Edge 2 rounds the limit plus the span up to the next multiple: with step 12,
                // limit 0 and span 30 the remainder is 6, so the limit grows by 6 and its bottom
                // edge lands on 36.
                int t = (getLimit((byte) 1) + getSpanEnd((byte) 1)) % lineWidth;
                int u = getLimit((byte) 1);
                if (t == 0) {
                    t = lineWidth;
                } else {
                    t = lineWidth - t;
                }
                setSizeRange(0, u + t);
                ok = getLimit((byte) 1) < getFreeSpace((byte) 1);
            } else {
                ok = false;
            }
            break;

        default:
            ok = false;
            break;
        }
        return ok;
    }

    protected void onStateChange(byte b) {
        if (layout != null) {
            if (b == 4) {
                int i = getSpanEnd((byte) 0);
                if (i > 0 && i != layout.getLineWidth()) {
                    layout.setLimit(i);
                    applyAlignment();
                    dirty = true;
                    if (BaseScreen.playing && this == BaseScreen.player && layout.getHeight() > 5) {
                        setBounds(layout.getLineWidth(), layout.getHeight() + 10);
                    } else {
                        setBounds(layout.getLineWidth(), layout.getHeight());
                    }
                } else {
                    dirty = false;
                }
            }
            if (b == 6) {
                // With no rewrap pending, state 6 restores the unlimited layout; a span at least
                // as wide as the lines needs no change.
                if (!dirty) {
                    getChildArray();
                    return;
                }
                int i = getSpanEnd((byte) 0);
                if (i >= layout.getLineWidth()) {
                    dirty = false;
                    return;
                }
                layout.setLimit(i);
                applyAlignment();
                dirty = true;
                if (!BaseScreen.playing || this != BaseScreen.player || layout.getHeight() <= 5) {
                    setBounds(layout.getLineWidth(), layout.getHeight());
                    return;
                }
                setBounds(layout.getLineWidth(), layout.getHeight() + 10);
            }
        }
    }

    private void getChildArray() {
        // 65535 is the largest limit TextLayout stores, so lines break only at newlines or past
        // that width.
        layout.setLimit(65535);
        applyAlignment();
        dirty = true;
        if (BaseScreen.playing && this == BaseScreen.player && layout.getHeight() > 5) {
            setBounds(layout.getLineWidth(), layout.getHeight() + 10);
        } else {
            setBounds(layout.getLineWidth(), layout.getHeight());
        }
    }

    private void rebuild() {
        reset();
        if (text != null) {
            layout = TextLayout.parse(text).setStyle(getCanvas(), getStyle()).setColor(color);
            getChildArray();
        } else {
            layout = null;
            setBounds(0, 0);
        }
    }

    private void reset() {
        if (layout != null) {
            layout.release();
            layout = null;
            setBounds(0, 0);
        }
    }

    protected void drawContent(GameMap canvas) {
        if (layout != null) {
            // startX is the smallest left offset of any line, so shifting by its negative puts the
            // leftmost line at x 0.
            layout.draw(canvas, -layout.getStartX(), 0);
            canvas.setDirtyRect();
        }
    }

    protected void onStyleChanged(int i) {
        if (layout != null) {
            lineWidth = getCanvas().getStat((byte) 2, getStyle());
            layout.setStyle(getCanvas(), (byte) i);
            getChildArray();
        }
    }

    protected void onColorChanged(int i) {
        if (layout != null) {
            layout.setColor(i);
            refreshLayout();
        }
    }

    protected void copyStateTo(LayoutNode node) {
        super.copyStateTo(node);
        TextField r = (TextField) node;
        r.setAlignment(alignment);
    }

    protected void onPrepareDraw(GameMap canvas) {
        rebuild();
        lineWidth = canvas.getStat((byte) 2, getStyle());
    }

    /**
     * Clearing the text releases the layout through setText when the field still has an owner.
     */
    protected void onRemoved() {
        setText((String) null);
    }
}

package unnamed;

/*
 * Control: a single-line text label. Draws its text in the style and colour kept by
 * EditField (setStyle, setColor) and sizes itself to the text.
 * Base of IndexedItem (a label showing a string of the string table).
 */
public class Control extends EditField {
    private String text;

    public Control() {
        super();
    }

    public String getText() {
        return text;
    }

    public EditField setText(String value) {
        // Only a changed text is measured again. Without an owner there is no canvas yet, so
        // sizing waits for onPrepareDraw.
        if (!Logger.sameString(text, value)) {
            text = value;
            if (hasOwner()) {
                measure(getCanvas());
                refreshLayout();
            }
        }
        return this;
    }

    // the style changed
    protected void onStyleChanged(int style) {
        if (hasOwner()) {
            measure(getCanvas());
            refreshLayout();
        }
    }

    // the colour changed
    protected void onColorChanged(int color) {
        // A colour change does not change the size, so it asks for a redraw without measuring.
        if (hasOwner()) {
            refreshLayout();
        }
    }

    protected void onPrepareDraw(GameMap canvas) {
        measure(canvas);
    }

    private void measure(GameMap canvas) {
        if (text == null || text.length() == 0) {
            // Null or empty text takes no room.
            setBounds(0, 0);
        } else {
            byte style = getStyle();
            // the outlined style (1) draws two pixels wider and higher
            setBounds(canvas.stringWidth((byte) 0, style, text, 0, text.length()) + 2,
                    canvas.getStat((byte) 2, style) + 2);
        }
    }

    protected void drawContent(GameMap canvas) {
        if (text != null && text.length() != 0) {
            canvas.drawLabelSimple(getStyle(), text, color, 0, 0);
            canvas.setDirtyRect();
        }
    }
}

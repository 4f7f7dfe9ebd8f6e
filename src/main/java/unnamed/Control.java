package unnamed;

/*
 * Control: a single-line text label. Draws its text in the font and colour kept by
 * EditField (setFont = font, setColor = colour) and sizes itself to the text.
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
        if (!Logger.sameString(text, value)) {
            text = value;
            if (hasOwner()) {
                measure(getCanvas());
                refreshLayout();
            }
        }
        return this;
    }

    // the font changed
    protected void onFontChanged(int font) {
        if (hasOwner()) {
            measure(getCanvas());
            refreshLayout();
        }
    }

    // the colour changed
    protected void onColorChanged(int color) {
        if (hasOwner()) {
            refreshLayout();
        }
    }

    protected void onPrepareDraw(GameMap canvas) {
        measure(canvas);
    }

    private void measure(GameMap canvas) {
        if (text == null || text.length() == 0) {
            setBounds(0, 0);
        } else {
            byte font = getFont();
            // the outlined font (1) draws two pixels wider and higher
            setBounds(canvas.stringWidth((byte) 0, font, text, 0, text.length()) + 2,
                    canvas.getStat((byte) 2, font) + 2);
        }
    }

    protected void drawContent(GameMap canvas) {
        if (text != null && text.length() != 0) {
            canvas.drawLabelSimple(getFont(), text, color, 0, 0);
            canvas.setDirtyRect();
        }
    }
}

/*
 * Base for text nodes whose subclasses hold the text and react to style and colour changes.
 * setStyle and setColor call the hooks only when the value changes, and copyStateTo carries style,
 * colour and text to a copy.
 */
package unnamed;

public abstract class EditField extends LayoutNode {
    protected int color;

    private byte style;

    public abstract EditField setText (String text);

    public abstract String getText ();

    protected abstract void onStyleChanged (final int style);

    protected abstract void onColorChanged (final int color);

    public final byte getStyle () {
        return this.style;
    }

    protected void copyStateTo (final LayoutNode t) {
        super.copyStateTo(t);

        ((EditField) t).setStyle(this.style).setColor(this.color).setText(this.getText());
    }

    public boolean hasText (final boolean trim) {
        final String text = this.getText();

        // Returns true when the text is null or empty; with trim set, whitespace-only text also
        // counts as empty.
        return (text == null || (trim ? text.trim().length() == 0 : text.length() == 0));
    }

    public final EditField setColor (final int newColor) {
        if (this.color != newColor) {
            this.onColorChanged(this.color = newColor);
        }

        return this;
    }

    public final EditField setStyle (final byte newStyle) {
        if (this.style != newStyle) {
            this.onStyleChanged(this.style = newStyle);
        }

        return this;
    }

    protected EditField () {
        super(false);
    }
}

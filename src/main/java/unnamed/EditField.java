package unnamed;

public abstract class EditField extends LayoutNode {
    protected int color;

    private byte font;

    public abstract EditField setText (String text);

    public abstract String getText ();

    protected abstract void onFontChanged (final int font);

    protected abstract void onColorChanged (final int color);

    public final byte getFont () {
        return this.font;
    }

    protected void copyStateTo (final LayoutNode t) {
        super.copyStateTo(t);

        ((EditField) t).setFont(this.font).setColor(this.color).setText(this.getText());
    }

    public boolean hasText (final boolean trim) {
        final String text = this.getText();

        return (text == null || (trim ? text.trim().length() == 0 : text.length() == 0));
    }

    public final EditField setColor (final int newColor) {
        if (this.color != newColor) {
            this.onColorChanged(this.color = newColor);
        }

        return this;
    }

    public final EditField setFont (final byte newFont) {
        if (this.font != newFont) {
            this.onFontChanged(this.font = newFont);
        }

        return this;
    }

    protected EditField () {
        super(false);
    }
}

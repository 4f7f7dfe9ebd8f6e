package unnamed;

public abstract class EditField extends LayoutNode {
    protected int size;

    private byte align;

    public abstract EditField setText (String text);

    public abstract String getText ();

    protected abstract void getReference (final int config);

    protected abstract void getAttachment (final int style);

    public final byte getParentNode () {
        return this.align;
    }

    protected void copyStateTo (final LayoutNode t) {
        super.copyStateTo(t);

        ((EditField) t).redistribute(this.align).setSize(this.size).setText(this.getText());
    }

    public boolean hasText (final boolean trim) {
        final String text = this.getText();

        return (text == null || (trim ? text.trim().length() == 0 : text.length() == 0));
    }

    public final EditField setSize (final int newSize) {
        if (this.size != newSize) {
            this.getAttachment(this.size = newSize);
        }

        return this;
    }

    public final EditField redistribute (final byte newAlignment) {
        if (this.align != newAlignment) {
            this.getReference(this.align = newAlignment);
        }

        return this;
    }

    protected EditField () {
        super(false);
    }
}

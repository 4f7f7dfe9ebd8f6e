package unnamed;

/*
 * CheckBox: a square box node (UI-file type 12) that shows a check mark when checked.
 * The fire key toggles it while it has the focus.
 */
public class CheckBox extends LayoutNode {
    private boolean checked;

    public CheckBox() {
        super(false);
    }

    public CheckBox setChecked(boolean state) {
        if (checked != state) {
            checked = state;
            refreshLayout();
        }
        return this;
    }

    // the key hook of LayoutNode: 16 = fire
    protected boolean canShrink(byte key) {
        if (key == 16) {
            setChecked(!checked);
            return true;
        }
        return false;
    }

    protected void onPrepareDraw(GameMap canvas) {
        if (getOffsetAlt((byte) 0) == 0 && getOffsetAlt((byte) 1) == 0) {
            int side = canvas.getStat((byte) 2, (byte) 0);
            setBounds(side, side);
        }
    }

    protected void copyStateTo(LayoutNode node) {
        super.copyStateTo(node);
        ((CheckBox) node).setChecked(checked);
    }

    protected void drawContent(GameMap canvas) {
        int w = getSpanEnd((byte) 0);
        int h = getSpanEnd((byte) 1);
        int color = isTopLevel() ? 0xffffff : 0xa0a0a0;
        canvas.drawFrame(color, 0, 0, w, h);
        if (checked && w > 4 && h > 4) {
            canvas.fillRect(color, 2, 2, w - 4, h - 4);
        }
        canvas.setDirtyRect();
    }
}

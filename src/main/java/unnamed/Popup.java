package unnamed;

/**
 * Small one-row board shown over the map beside a soft key (id 101 = left,
 * 102 = right). The server fills it through message 4026 (icon, level and
 * value for this id) and updates the value through 4027; the value is drawn
 * under the cells with the popup's text anchor.
 */
public class Popup extends Board {
    private final byte id;

    private byte side;

    private int anchor;

    /**
     * -1 means there is no value; drawContent draws the text and tick only for a value of 0 or
     * more.
     */
    private int value = -1;

    /**
     * The level is added as "/level" only when it is above 0, so -1 shows the bare value.
     */
    private byte level = -1;

    public Popup(final byte id) {
        super();

        this.id = id;

        // hidden until the server fills it
        this.setEnabled(false);
    }

    /** Screen side the popup hangs from: 0 = left, 1 = right. */
    public Popup setSide(final int side) {
        // The layout is refreshed only on a real change.
        if (this.side != side) {
            this.side = (byte) side;

            this.refreshLayout();
        }

        return this;
    }

    /** Anchor of the value text (1 = centred, 4 = right aligned, else left). */
    public Popup setAlign(final int anchor) {
        if (this.anchor != anchor) {
            this.anchor = anchor;

            this.refreshLayout();
        }

        return this;
    }

    public void onMessage(final Object sender, final Buffer data) {
        super.onMessage(sender, data);

        switch (data.size) {
            case 4026: {
                if (data.getByte(0) == this.id) {
                    // bytes: id, kind, tile code high, tile code low, extra, level; int: value
                    final short code = (short) (data.getByte(2) * 256 + (data.getByte(3) & 0xFF));

                    this.level = data.getByte(5);
                    // The int index is counted apart from the byte indexes.
                    this.value = data.getInt(0);

                    // Code 0 empties the board and hides it again.
                    if (code == 0) {
                        this.reset();
                        this.setCellType(0, (short) -1);
                        this.setEnabled(false);
                    } else {
                        final GameMap canvas = this.getCanvas();
                        final short tile = canvas.resolveTileCode(code);

                        // cells as large as the icon
                        this.setCellSize(Math.max(canvas.getSpriteWidth(tile), canvas.getSpriteHeight(tile)));
                        this.setCellType(0, tile);
                        this.setEnabled(true);
                    }

                    this.refreshLayout();
                }
            } break;

            case 4027: {
                // 4027 replaces only the value; the icon and level from 4026 stay.
                if (data.getByte(0) == this.id) {
                    this.value = data.getInt(0);

                    this.refreshLayout();
                }
            } break;
        }
    }

    protected void drawContent(final GameMap graphics) {
        super.drawContent(graphics);

        if (this.value >= 0) {
            final int width = this.getSpanEnd((byte) 0);
            final int height = this.getSpanEnd((byte) 1);
            // With 16-pixel cells, cell is 18: right-aligned text sits at x 16 and centred text at
            // x 9.
            final int cell = this.getCellSize() + 2;

            final int x;

            // The right-align bit is tested before the centre bit, so right alignment wins when
            // both are set.
            if ((this.anchor & 4) != 0) {
                x = cell - 2;
            } else if ((this.anchor & 1) != 0) {
                x = cell >> 1;
            } else {
                x = 1;
            }

            // Value 5 with level 10 shows "5/10".
            final String text = (this.level > 0) ? (String.valueOf(this.value) + '/' + this.level) : String.valueOf(this.value);

            graphics.drawLabelAligned((byte) 0, text, 0xFFFFFF, x, height - 1, this.anchor | 8);

            // a tick on the screen side the popup hangs from
            final int edge = (this.side == 0) ? 0 : width - 1;

            // The tick is 3 pixels tall, on the last three rows.
            graphics.drawLine(0xFFFFFF, edge, height - 3, edge, height - 1);

            graphics.setDirtyRect();
        }
    }
}

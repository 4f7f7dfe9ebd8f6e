/*
 * Draws a framed on-screen key that shows one label from a fixed table and is highlighted while
 * pressed. keyIndex selects the label with an offset of one, so index -1 shows the first entry;
 * keyIndexOf maps a character back to that index. Labels whose first character
 * GameClient.isExtended accepts are drawn as tiles resolved through GameClient.charToIndex, the
 * rest as text. onPrepareDraw sizes the key to fit the widest label in the table.
 */
package unnamed;

public final class SoftKey extends LayoutNode {
    private static final String[] labels = Logger.split("-,Á,Â,¿,À,0,1,2,3,4,5,6,7,8,9,#,*,L,R", ',');
    private byte keyIndex = -1;
    private boolean pressed;
    public byte getKeyIndex() {
        return keyIndex;
    }

    public SoftKey setKeyIndex(byte b) {
        if (b != keyIndex) {
            keyIndex = b;
            refreshLayout();
        }
        return this;
    }

    public SoftKey setPressed(boolean flag) {
        if (flag != pressed) {
            pressed = flag;
            refreshLayout();
        }
        return this;
    }

    protected void copyStateTo(LayoutNode node) {
        super.copyStateTo(node);
        SoftKey copy = (SoftKey) node;
        copy.setPressed(pressed).setKeyIndex(keyIndex);
    }

    public static byte keyIndexOf(int i) {
        int l = labels.length;
        for (int j = 0; j < l; j++) {
            // Entry 0 is skipped, so the first label's character never matches, and only first
            // characters are compared; for example '0' at position 5 gives index 4.
            if (labels[j].charAt(0) == (char) i && j > 0)
                return (byte) (j - 1);
        }
        return -1;
    }

    /**
     * Measures label i the same way drawContent renders it: the tile sprite width for extended
     * characters and the string width otherwise.
     */
    private int getShortA(int i) {
        GameMap b = getCanvas();
        String s = labels[i];
        char c = s.charAt(0);
        if (GameClient.isExtended(c)) {
            int l = b.resolveTile((short) GameClient.charToIndex(c));
            return b.getSpriteWidth((short) l);
        } else {
            return b.stringWidth((byte) 0, (byte) 1, s, 0, s.length());
        }
    }

    protected void drawContent(GameMap canvas) {
        int k = getSpanEnd((byte) 0);
        int l = getSpanEnd((byte) 1);
        int j;
        if (!pressed) {
            j = 0xa0a0a0;
        } else {
            j = 0;
        }
        canvas.drawFrame(j, 0, 0, k, l);
        if (pressed)
            canvas.fillRect(0x883300, 1, 1, k - 2, l - 2);
        String s = labels[keyIndex + 1];
        char c = s.charAt(0);
        int i;
        if (!GameClient.isExtended(c)) {
            if (pressed) {
                i = 1;
            } else {
                i = 0;
            }
            if (pressed) {
                j = 0xffffff;
            } else {
                j = 0xa0a0a0;
            }
            canvas.drawLabelAligned((byte) i, s, j, k >> 1, l - 4, 17);
        } else {
            i = canvas.resolveTile((short) GameClient.charToIndex(c));
            canvas.drawSpriteAligned((short) i, k >> 1, l >> 1, 3);
        }
        canvas.setDirtyRect();
    }

    protected void onPrepareDraw(GameMap canvas) {
        int i = getShortA(0);
        int j = labels.length;
        for (int l = 1; l < j; l++) {
            int i1 = getShortA(l);
            i = Math.max(i, i1);
        }
        // The width adds 2 for the one-pixel frame on each side; the height is canvas stat 3 plus
        // 5.
        setBounds(i + 2, canvas.getStat((byte) 3, (byte) 1) + 5);
    }

    public SoftKey() {
        super(false);
    }
}

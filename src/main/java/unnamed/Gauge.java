package unnamed;

public final class Gauge extends LayoutNode implements MessageHandler {
    private int value;
    private int maxValue = 125;
    private byte mode;
    private int color;
    private int imageIndex;
    private byte direction;
    private int target;
    private byte border;
    public Gauge getByteA(int i) {
        maxValue = i;
        return this;
    }

    public Gauge setImageIndex(int i) {
        imageIndex = i;
        return this;
    }

    public Gauge getShortA(int i) {
        color = i;
        return this;
    }

    public Gauge redistribute(byte b) {
        direction = b;
        return this;
    }

    public Gauge updateBounds(byte b) {
        border = b;
        return this;
    }

    public Gauge updateExtent(byte b) {
        mode = b;
        return this;
    }

    public Gauge getAttachment(int i) {
        // Values at or beyond the ends are applied at once instead of animating
        if (i <= 0 || i >= 100) {
            value = i;
        }
        target = i;
        refreshLayout();
        return this;
    }

    public void onMessage(Object obj, Buffer message) {
        if (message.size == 4014 && message.getByte(0) == mode) {
            target = message.getInt(0);
            if (target > value && mode == 3) {
                value = target;
            }
            refreshLayout();
        } else if (message.size == 4018 && mode == 5 && BaseScreen.paused) {
            if (message.getInt(0) > 0) {
                color = 8750469;
            } else {
                color = 4210943;
            }
        } else {
            return;
        }
        return;
    }

    protected void onTick(int i) {
        int l = maxValue * i / 1000;
        i = target - value;
        if (i != 0) {
            value += Logger.clamp(i + Logger.signOf(i) >> 1, -l, l);
            refreshLayout();
        }
    }

    public Gauge() {
        super(false);
        getShortA(-1);
        setImageIndex(-1);
        setJustify((byte) 2);
    }

    protected void copyStateTo(LayoutNode node) {
        super.copyStateTo(node);
        Gauge j = (Gauge) node;
        j.updateExtent(mode).getShortA(color).setImageIndex(imageIndex).redistribute(direction).updateBounds(border).getByteA(maxValue);
    }

    protected void drawContent(GameMap canvas) {
        int l = value;
        int i;
        int j;
        int n;
        int m;
        if (direction == 0) {
            i = Logger.scale(0, getSpanEnd((byte) 0), l, 100);
            if (i == 0 && l > 0)
                i = 1;
            if (border != 0) {
                n = getSpanEnd((byte) 0) - i;
            } else {
                n = 0;
            }
            m = 0;
            j = getSpanEnd((byte) 1);
        } else {
            j = Logger.scale(0, getSpanEnd((byte) 1), l, 100);
            if (j == 0 && l > 0)
                j = 1;
            if (border != 0) {
                m = getSpanEnd((byte) 1) - j;
            } else {
                m = 0;
            }
            n = 0;
            i = getSpanEnd((byte) 0);
        }
        if (imageIndex != -1) {
            if (n > 0)
                canvas.fillRect(imageIndex, 0, 0, n, getSpanEnd((byte) 1));
            if (m > 0)
                canvas.fillRect(imageIndex, n, 0, i, m);
            if (n + i < getSpanEnd((byte) 0))
                canvas.fillRect(imageIndex, n + i, 0, getSpanEnd((byte) 0) - n - i, getSpanEnd((byte) 1));
            if (m + j < getSpanEnd((byte) 1))
                canvas.fillRect(imageIndex, n, m + j, i, getSpanEnd((byte) 1) - m - j);
        }
        if (color != -1)
            canvas.fillRect(color, n, m, i, j);
        canvas.setDirtyRect();
    }
}

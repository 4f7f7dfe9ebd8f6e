/*
 * Draws a bar sized by a percentage value that moves toward a target over ticks. Targets come from
 * setTarget or from size-4014 messages whose first byte equals stat. onTick closes part of the gap
 * on each tick, limited by rate, and drawContent scales the value against the span along the
 * chosen axis. copyStateTo passes the appearance settings and rate to another Gauge, but not value
 * or target.
 */
package unnamed;

public final class Gauge extends LayoutNode implements MessageHandler {
    private int value;
    private int rate = 125;
    private byte stat;
    private int color;
    private int background;
    private byte direction;
    private int target;
    private byte fromEnd;
    public Gauge setRate(int i) {
        rate = i;
        return this;
    }

    public Gauge setBackground(int i) {
        background = i;
        return this;
    }

    public Gauge setColor(int i) {
        color = i;
        return this;
    }

    public Gauge setDirection(byte b) {
        direction = b;
        return this;
    }

    public Gauge setFromEnd(byte b) {
        fromEnd = b;
        return this;
    }

    public Gauge setStat(byte b) {
        stat = b;
        return this;
    }

    public Gauge setTarget(int i) {
        // Values at or beyond the ends are applied at once instead of animating
        if (i <= 0 || i >= 100) {
            value = i;
        }
        target = i;
        refreshLayout();
        return this;
    }

    public void onMessage(Object obj, Buffer message) {
        if (message.size == 4014 && message.getByte(0) == stat) {
            target = message.getInt(0);
            // For stat 3 a rise jumps straight to the target, while a fall still animates.
            if (target > value && stat == 3) {
                value = target;
            }
            refreshLayout();
        } else if (message.size == 4018 && stat == 5 && BaseScreen.paused) {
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
        // rate is measured per 1000 tick units, so rate 125 with a tick of 100 gives maxStep 12.
        // The step tried is half the gap, (gap + signOf(gap)) >> 1, bounded by Logger.clamp to
        // plus or minus maxStep.
        int maxStep = rate * i / 1000;
        i = target - value;
        if (i != 0) {
            value += Logger.clamp(i + Logger.signOf(i) >> 1, -maxStep, maxStep);
            refreshLayout();
        }
    }

    public Gauge() {
        super(false);
        setColor(-1);
        setBackground(-1);
        setJustify((byte) 2);
    }

    protected void copyStateTo(LayoutNode node) {
        super.copyStateTo(node);
        Gauge copy = (Gauge) node;
        copy.setStat(stat).setColor(color).setBackground(background).setDirection(direction).setFromEnd(fromEnd).setRate(rate);
    }

    protected void drawContent(GameMap canvas) {
        int l = value;
        int i;
        int j;
        int n;
        int m;
        if (direction == 0) {
            // Direction 0 fills the width, any other direction the height. A nonzero value that
            // scales to 0 is drawn 1 pixel thick. fromEnd puts the fill against the far edge, so a
            // span of 50 with a fill of 20 starts at 30.
            i = Logger.scale(0, getSpanEnd((byte) 0), l, 100);
            if (i == 0 && l > 0)
                i = 1;
            if (fromEnd != 0) {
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
            if (fromEnd != 0) {
                m = getSpanEnd((byte) 1) - j;
            } else {
                m = 0;
            }
            n = 0;
            i = getSpanEnd((byte) 0);
        }
        // (n, m, i, j) is the filled rectangle. Up to four background rects cover the span before
        // and after it on each axis, and a colour of -1 skips that part.
        if (background != -1) {
            if (n > 0)
                canvas.fillRect(background, 0, 0, n, getSpanEnd((byte) 1));
            if (m > 0)
                canvas.fillRect(background, n, 0, i, m);
            if (n + i < getSpanEnd((byte) 0))
                canvas.fillRect(background, n + i, 0, getSpanEnd((byte) 0) - n - i, getSpanEnd((byte) 1));
            if (m + j < getSpanEnd((byte) 1))
                canvas.fillRect(background, n, m + j, i, getSpanEnd((byte) 1) - m - j);
        }
        if (color != -1)
            canvas.fillRect(color, n, m, i, j);
        canvas.setDirtyRect();
    }
}

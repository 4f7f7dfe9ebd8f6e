package unnamed;

/**
 * Single-line text entry. Text is typed as characters, with the number keys
 * (multi-tap) or, when stepped, by stepping the character before the caret
 * with up/down. The mode sets the letter case: 0 = lower, 1 = first letter
 * upper, 3 = upper, 2 = digits only (see {@link BaseScreen#cycleGauge}).
 * Select confirms and back on an empty entry cancels: both are reported to
 * the attached {@link ChangeListener}s (event 1 / 2) and the text (or null)
 * is handed to the game in message 8008 (BaseScreen: {@link GameMap#submitText(String)}).
 */
public class Linked extends LayoutNode implements Observer {
    /**
     * Key 4 + d types from set d, so key 6 types from "abc2". Each set ends with its digit.
     */
    private static final String[] KEY_CHARS = { " 0", ".,?!'\"-()@/:_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

    /**
     * Index 1 ('a') starts a new stepped character.
     */
    private static final String STEP_CHARS = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!-'";

    /** Time after which a multi-tap character is taken and the next press starts a new one. */
    private static final int TAP_TIMEOUT = 1000;

    private final StringBuffer text = new StringBuffer();

    private int caret;

    private int maximum;

    private int mode;

    private boolean inverted;

    private boolean stepped;

    private boolean editable;

    private boolean wrapAround;

    private byte style;

    private int color = 0xFFFFFF;

    private int fillColor = -1;

    private Buffer listeners;

    private byte tapKey = -1;

    private int tapIndex;

    private long tapTime;

    private int blink;

    public Linked() {
        super(false);

        this.setJustify((byte) 1);
    }

    public Linked setText(final String value) {
        this.text.setLength(0);

        if (value != null) {
            // Longer text is cut to the maximum.
            this.text.append((this.maximum > 0 && value.length() > this.maximum) ? value.substring(0, this.maximum) : value);
        }

        this.caret = this.text.length();
        this.tapKey = -1;

        this.refreshLayout();

        return this;
    }

    public String getText() {
        return this.text.toString();
    }

    /** Largest number of characters, 0 for no limit. */
    public Linked setMaximum(final int length) {
        this.maximum = Math.max(0, length);

        if (this.maximum > 0 && this.text.length() > this.maximum) {
            this.text.setLength(this.maximum);
            this.caret = Math.min(this.caret, this.maximum);

            this.refreshLayout();
        }

        return this;
    }

    /** Draws the entry with text and background colours swapped. */
    public Linked setInverted(final boolean state) {
        if (this.inverted != state) {
            this.inverted = state;

            this.refreshLayout();
        }

        return this;
    }

    public Linked setMode(final int newMode) {
        if (this.mode != newMode) {
            this.mode = newMode;
            this.tapKey = -1;

            this.refreshLayout();
        }

        return this;
    }

    public int getMode() {
        return this.mode;
    }

    /** Up/down step the character before the caret through the character set. */
    public Linked setStepped(final boolean state) {
        this.stepped = state;

        return this;
    }

    /** Left/right move the caret; otherwise the caret stays at the end and left deletes. */
    public Linked setEditable(final boolean state) {
        this.editable = state;

        if (!state) {
            this.caret = this.text.length();
        }

        return this;
    }

    /** Stepping past the last character of the set starts again at the first. */
    public Linked setWrapAround(final boolean state) {
        this.wrapAround = state;

        return this;
    }

    public Linked setColor(final int newColor) {
        if (this.color != newColor) {
            this.color = newColor;

            this.refreshLayout();
        }

        return this;
    }

    /** Background while the entry has the focus, -1 for none. */
    public Linked setFillColor(final int newColor) {
        if (this.fillColor != newColor) {
            this.fillColor = newColor;

            this.refreshLayout();
        }

        return this;
    }

    public Linked setStyle(final byte newStyle) {
        if (this.style != newStyle) {
            this.style = newStyle;

            this.refreshLayout();
        }

        return this;
    }

    /** The input part reporting confirm / cancel: the entry itself. */
    public Observer getObserver() {
        return this;
    }

    public void attach(final ChangeListener listener) {
        if (this.listeners == null) {
            this.listeners = new Buffer(2);
        }

        if (!this.listeners.contains(listener)) {
            this.listeners.push(listener);
        }
    }

    public void detach(final ChangeListener listener) {
        if (this.listeners != null && this.listeners.remove(listener) && this.listeners.getSize() == 0) {
            this.listeners = null;
        }
    }

    /** Moves the caret. */
    public void setValue(final int position) {
        this.tapKey = -1;
        // A non-editable entry keeps the caret at the end.
        this.caret = this.editable ? Math.max(0, Math.min(position, this.text.length())) : this.text.length();

        this.refreshLayout();
    }

    /** Empties the entry. */
    public void reset() {
        this.setText(null);
    }

    /** The confirmed text was taken: a pending multi-tap character is final. */
    public void acknowledge() {
        this.tapKey = -1;

        this.refreshLayout();
    }

    private void notifyListeners(final byte event) {
        if (this.listeners != null) {
            for (int i = 0, count = this.listeners.getSize(); i < count; ++i) {
                ((ChangeListener) this.listeners.objectAt(i)).onChange(this, event, this.text.length());
            }
        }
    }

    private void finish(final boolean confirmed) {
        this.notifyListeners(confirmed ? (byte) 1 : (byte) 2);

        // The text is posted only on confirm; cancel posts null.
        GameMap.instance.newPacket((short) 8008).addBoolean(confirmed).addObject(confirmed ? this.getText() : null).post();
    }

    private char applyMode(char c) {
        switch (this.mode) {
            case 1: {
                // first letter of the text or of a sentence upper case
                int i = this.caret - 1;

                while (i >= 0 && this.text.charAt(i) == ' ') {
                    --i;
                }

                if (i < 0 || ".?!".indexOf(this.text.charAt(i)) != -1) {
                    return Character.toUpperCase(c);
                }

                return c;
            }

            case 3:
                return Character.toUpperCase(c);

            default:
                return c;
        }
    }

    private boolean insert(final char c) {
        // A full entry refuses the character. tap then forgets the key so the next press does not
        // replace text.
        if (this.maximum > 0 && this.text.length() >= this.maximum) {
            return false;
        }

        this.text.insert(this.caret++, c);

        this.refreshLayout();

        return true;
    }

    private void delete() {
        if (this.caret > 0) {
            this.text.deleteCharAt(--this.caret);

            this.refreshLayout();
        }
    }

    private void tap(final byte key) {
        final long now = System.currentTimeMillis();
        final int digit = key - 4;

        // Digits mode types the key's digit directly, without multi-tap.
        if (this.mode == 2) {
            this.tapKey = -1;

            this.insert((char) ('0' + digit));

            return;
        }

        final String chars = KEY_CHARS[digit];

        // Pressing key 6 four times in a row types a, b, c, then 2, and a fifth press gives a
        // again. The caret check keeps a replacement from reaching before the text.
        if (key == this.tapKey && now - this.tapTime < TAP_TIMEOUT && this.caret > 0) {
            // same key again: replace the character just typed by the next one of the key
            this.tapIndex = (this.tapIndex + 1) % chars.length();

            this.text.setCharAt(this.caret - 1, this.applyModeBefore(chars.charAt(this.tapIndex)));

            this.refreshLayout();
        } else {
            this.tapIndex = 0;

            if (!this.insert(this.applyMode(chars.charAt(0)))) {
                this.tapKey = -1;

                return;
            }
        }

        this.tapKey = key;
        this.tapTime = now;
    }

    /** Letter case for a character replacing the one before the caret. */
    private char applyModeBefore(final char c) {
        // The case is decided as if the character were being typed at its own position. Otherwise,
        // in mode 1, the character being replaced would count as the preceding text.
        --this.caret;

        final char result = this.applyMode(c);

        ++this.caret;

        return result;
    }

    private void step(final int direction) {
        // With nothing before the caret, stepping starts a new character instead.
        if (this.caret == 0) {
            this.insert(STEP_CHARS.charAt(1));

            return;
        }

        // A character outside the set has index -1, so up gives 0 (space) and down gives -2, which
        // wraps or clamps.
        int index = STEP_CHARS.indexOf(this.text.charAt(this.caret - 1)) + direction;

        final int count = STEP_CHARS.length();

        if (index < 0) {
            index = this.wrapAround ? count - 1 : 0;
        } else if (index >= count) {
            index = this.wrapAround ? 0 : count - 1;
        }

        this.text.setCharAt(this.caret - 1, STEP_CHARS.charAt(index));

        this.refreshLayout();
    }

    protected boolean handlesKey(final char c) {
        // Control characters are left to the key code handling.
        if (c < ' ') {
            return false;
        }

        this.tapKey = -1;

        // Non-digits are swallowed in digits mode so nothing else acts on them.
        if (this.mode == 2 && (c < '0' || c > '9')) {
            return true;
        }

        this.insert(this.applyMode(c));

        return true;
    }

    protected boolean canShrink(final byte key) {
        if (key >= 4 && key <= 13) {
            this.tap(key);

            return true;
        }

        switch (key) {
            case 0:
            case 2: {
                if (this.stepped) {
                    this.tapKey = -1;

                    // Up steps forward through the set, down steps back.
                    this.step((key == 0) ? 1 : -1);

                    return true;
                }
            } break;

            case 1: {
                this.tapKey = -1;

                if (this.editable && this.caret < this.text.length()) {
                    ++this.caret;

                    this.refreshLayout();
                } else if (this.stepped && this.caret == this.text.length()) {
                    this.insert(STEP_CHARS.charAt(1));
                }

                return true;
            }

            case 3: {
                this.tapKey = -1;

                if (this.editable) {
                    if (this.caret > 0) {
                        --this.caret;

                        this.refreshLayout();
                    }
                } else {
                    // A non-editable entry keeps the caret at the end, so left deletes the last
                    // character.
                    this.delete();
                }

                return true;
            }

            case 16: {
                this.tapKey = -1;

                this.finish(true);

                return true;
            }

            case 17: {
                this.tapKey = -1;

                // Back deletes one character; only an empty entry cancels.
                if (this.text.length() > 0) {
                    this.delete();
                } else {
                    this.finish(false);
                }

                return true;
            }
        }

        return false;
    }

    protected void onTick(final int elapsed) {
        if (this.isTopLevel()) {
            final boolean shown = this.blink < 500;

            // The counter runs modulo 1000 and the caret shows in its first half. A redraw is
            // asked for only when that visibility flips.
            this.blink = (this.blink + elapsed) % 1000;

            if (shown != (this.blink < 500)) {
                this.refreshLayout();
            }
        }
    }

    protected void onPrepareDraw(final GameMap graphics) {
        // one text line high unless the layout gives a height
        if (this.getOffsetAlt((byte) 1) == 0) {
            this.setBounds(-1, graphics.getStat((byte) 2, this.style) + 2);
        }
    }

    protected void drawContent(final GameMap graphics) {
        final int width = this.getSpanEnd((byte) 0);
        final int height = this.getSpanEnd((byte) 1);

        // Inverted draws text in colour 0 on a fill of the text colour.
        final int foreground = this.inverted ? 0 : this.color;

        if (this.inverted) {
            graphics.fillRect(this.color, 0, 0, width, height);
        } else if (this.fillColor != -1 && this.isTopLevel()) {
            graphics.fillRect(this.fillColor, 0, 0, width, height);
        }

        final String value = this.text.toString();

        final int caretX = graphics.stringWidth((byte) 0, this.style, value, 0, this.caret);

        // keep the caret in view
        final int shift = Math.max(0, caretX - (width - 3));

        if (value.length() > 0) {
            graphics.drawLabelSimple(this.style, value, foreground, 1 - shift, 1);
        }

        if (this.isTopLevel() && this.blink < 500) {
            graphics.drawLine(foreground, caretX + 1 - shift, 1, caretX + 1 - shift, height - 2);
        }

        graphics.setDirtyRect();
    }

    protected void copyStateTo(final LayoutNode t) {
        // setMaximum precedes setText, so the copied text is cut to the copy's maximum.
        super.copyStateTo(t);

        ((Linked) t).setMaximum(this.maximum).setInverted(this.inverted).setMode(this.mode).setStepped(this.stepped).setEditable(this.editable).setWrapAround(this.wrapAround).setColor(this.color).setFillColor(this.fillColor).setStyle(this.style).setText(this.getText());
    }
}

/*
 * Lays out a sequence of Tokens as wrapped, aligned lines and draws them. parse builds the tokens
 * from a string through GameClient and collects them in a shared Buffer while holding its lock.
 * Changing the limit, target or style sets dirty, and getLineWidth, getStartX, getHeight and draw
 * each call layoutLines first, which recomputes positions only while dirty. draw skips break
 * tokens and hands style and colour to the rest.
 */
package unnamed;

public final class TextLayout extends Sprite {
    private Token[] elements;
    private short firstBaseline;
    private short totalHeight;
    private short lineWidth;
    private short targetWidth;
    /**
     * Kept as a short and read through getWidth masked with 0xffff, so the initial -1 reads as
     * 65535 and the limit covers 0 to 65535.
     */
    private short limitWidth;
    private boolean dirty;
    private int color;
    private int startX;
    private static final Buffer parseCache = new Buffer(192);
    private byte style;

    public int getLineWidth() {
        layoutLines();
        return lineWidth;
    }

    public int getStartX() {
        layoutLines();
        return startX;
    }

    public TextLayout setColor(int value) {
        color = value;
        return this;
    }

    public int getHeight() {
        layoutLines();
        return totalHeight;
    }

    public int getWidth() {
        return limitWidth & 0xffff;
    }

    TextLayout(Token token[]) {
        elements = token;
        style = -1;
        limitWidth = -1;
        setColor(0);
        dirty = true;
    }

    public TextLayout setLimit(int i) {
        if (getWidth() != i) {
            limitWidth = (short) Logger.clamp(i, 0, 65535);
            dirty = true;
        }
        return this;
    }

    public TextLayout setTargetWidth(int i) {
        if (targetWidth != (short) i) {
            targetWidth = (short) i;
            dirty = true;
        }
        return this;
    }

    // Breaks the elements into lines that fit the width limit and positions them.
    private void layoutLines() {
        if (dirty) {
            // startX begins at the limit and falls to the smallest line offset seen.
            startX = getWidth();
            firstBaseline = -1;
            lineWidth = 0;
            totalHeight = 0;
            int i = 0;
            while (i < elements.length) {
                // Break tokens at the start of a line are skipped; if only breaks remain, layout
                // ends.
                while (i < elements.length && elements[i].isBreak())
                    i++;
                if (i == elements.length)
                    break;
                int j = 0;
                int k = i;
                while (k < elements.length) {
                    Token token = elements[k];
                    // getStyle is summed here as the token's width, each capped at the limit. The
                    // token that stops a line is left for the next line, and a non-word token
                    // right before it is left out too; a newline as the very first token forms a
                    // line by itself.
                    if (token.isNewline() || j > 0 && j + token.getStyle() > getWidth()) {
                        if (k > i && !elements[k - 1].isWord())
                            k--;
                        break;
                    }
                    token.setLeft(j);
                    j += Math.min(getWidth(), token.getStyle());
                    k++;
                }
                int l;
                if (k <= i) {
                    l = k;
                } else {
                    k--;
                    l = k;
                }
                // Trailing breaks stay in the line but no longer count toward its width.
                for (; k > i && elements[k].isBreak(); k--)
                    j -= elements[k].getStyle();
                lineWidth = (short) Math.max(lineWidth, j);
                int i1 = totalHeight;
                int j1 = totalHeight;
                int k1 = Logger.clamp(targetWidth - (j >>> 1), 0, getWidth() - j);
                startX = (short) Math.min(startX, k1);
                int l1 = 0;
                // The line's baseline is its top plus the deepest token depth, and each token's
                // bottom is that baseline minus its own depth. The line reaches down to the
                // largest bottom plus getGroup, which becomes the next line's top.
                for (int i2 = i; i2 <= l; i2++)
                    l1 = Math.max(l1, elements[i2].getDepth());
                if (firstBaseline == -1)
                    firstBaseline = (short) (j1 + l1);
                int j2 = 0;
                for (; i <= l; i++) {
                    Token item = elements[i];
                    item.setLeft(item.getLeft() + k1);
                    item.setBottom((j1 + l1) - item.getDepth());
                    j2 = Math.max(j2, item.getBottom() + item.getGroup());
                }

                i = l + 1;
                totalHeight = (short) (i1 + (short) (j2 - j1));
            }
            dirty = false;
        }
    }

    public void draw(GameMap canvas, int x, int y) {
        layoutLines();
        int k = 0;
        for (int l = elements.length; k < l; k++)
            if (!elements[k].isBreak())
                elements[k].draw(canvas, x, y, style, color);
    }

    public TextLayout setStyle(GameMap canvas, byte value) {
        if (style != value) {
            style = value;
            int j = 0;
            for (int k = elements.length; j < k; j++)
                elements[j].loadState(canvas, value);
            dirty = true;
        }
        return this;
    }

    public void release() {
        if (elements != null) {
            int i = 0;
            for (int j = elements.length; i < j; i++)
                elements[i].recycle();
            elements = null;
        }
    }

    public static TextLayout parse(String s) {
        synchronized (parseCache) {
            char chars[] = s.toCharArray();
            int i = 0;
            while (i < chars.length)  {
                if (chars[i] == '\032')
                    chars[i] = '?';
                i++;
            }
            String s1 = "";
            i = 0;
            while (i < chars.length)  {
                s1 = (new StringBuffer()).append(s1).append(chars[i]).toString();
                i++;
            }
            s1 = (new StringBuffer()).append(s1).append('\0').toString();
            // Text and offset tokens are cut from this edited copy s1, in which each \032 has
            // become '?' and a '\0' is appended, rather than from s.
            GameClient tokenizer = new GameClient(s1);
            while (true) {
                int j = tokenizer.nextToken();
                if (j == -1)
                    break;
                // Kinds 1 to 4 become marker, newline, text-span and offset tokens; -1 ends the
                // loop, and any other kind throws Logger.error.
                switch (j) {
                case 1:
                    parseCache.push(Token.createMarker());
                    break;

                case 2:
                    parseCache.push(Token.newline());
                    break;

                case 3:
                    parseCache.push(Token.ofText(s1, tokenizer.getTokenStart(), tokenizer.getTokenLength()));
                    break;

                case 4:
                    parseCache.push(Token.fromOffset(GameClient.charToIndex(s1.charAt(tokenizer.getTokenStart()))));
                    break;

                default:
                    throw Logger.error(1311912526, String.valueOf(j));
                }
            }
            // The shared cache is copied out and cleared while the lock is held, so the next parse
            // starts from an empty buffer.
            Token parsed[] = new Token[parseCache.getSize()];
            parseCache.toArray(parsed);
            parseCache.clear();
            return new TextLayout(parsed);
        }
    }
}

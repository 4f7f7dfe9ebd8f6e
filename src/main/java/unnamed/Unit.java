/*
 * Map actor whose tile position lives in bytes[8] and bytes[9]; its pixel position is derived from
 * them plus a shrinking offset, which gives smooth moves. startMove records the offset and
 * duration, and update counts the remaining time down and advances an animation counter every 200
 * ms. draw picks a cached body tile from sprite id, facing and frame. A name or speech label is
 * drawn on the pass stored in bytes[7], and kind 4 units also get a strength bar.
 */
package unnamed;

public class Unit extends Actor {
    /**
     * Move duration used by moveByDirection; startMove treats 0 or less as an instant jump.
     */
    public static int defaultDelay = 1000;
    private String name;
    private TextLayout label;
    private byte strength;

    public final int getTileX() {
        return this.bytes[8];
    }

    public final byte getKind() {
        return this.bytes[10];
    }

    public final byte getState() {
        return this.bytes[1];
    }

    /**
     * A move is in progress while its remaining time in shorts[1] is positive.
     */
    public final boolean isMoving() {
        if (this.shorts[1] > (short) 0) {
            return true;
        }
        return false;
    }

    Unit(int typeId, byte team, boolean flag) {
        super(typeId, 7);
        this.bytes[2] = team;
        this.setFlag(16, flag);
        // -1 marks the cached body tile as stale, so draw looks it up again.
        this.shorts[5] = -1;
    }

    public final byte getTeam() {
        return this.bytes[2];
    }

    @Override
    protected void releaseLabel() {
        if (this.label != null) {
            this.label.release();
            this.label = null;
        }
    }

    public final int getTileY() {
        return this.bytes[9];
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isAt(int x, int y) {
        if (this.bytes[8] == (byte) x && this.bytes[9] == (byte) y) {
            return true;
        }
        return false;
    }

    public void move(byte dx, byte dy) {
        // Shifts the tile only; no slide offset is set, unlike startMove.
        this.bytes[8] += dx;
        this.bytes[9] += dy;
    }

    public void moveByDirection(byte dir) {
        int stepX = GameMap.dirDx(dir);
        int stepY = GameMap.dirDy(dir);
        this.startMove(this.bytes[8] + stepX, this.bytes[9] + stepY, defaultDelay);
    }

    public void moveTo(int x, int y) {
        this.startMove(x, y, 0);
    }

    @Override
    public void update(int elapsed) {
        super.update(elapsed);
        // bytes[5] accumulates milliseconds as an unsigned byte. A value of 150 plus an elapsed 80
        // gives 230, which stores 30 and bumps the frame counter; the bump also makes the cached
        // tile stale.
        int frameTime = (this.bytes[5] & 255) + elapsed;
        if (frameTime >= 200) {
            this.bytes[5] = (byte) (frameTime % 200);
            ++this.bytes[4];
            this.shorts[5] = -1;
        } else {
            this.bytes[5] = (byte) frameTime;
        }

        if (this.shorts[1] > (short) 0) {
            // Offsets longer than two tiles in total, counting |dx| + |dy|, end the slide at once
            // instead of animating it.
            if (Math.abs(this.shorts[2]) + Math.abs(this.shorts[3]) <= (this.map.getTileSize() + this.map.getTileSize())) {
                this.shorts[1] -= (short) elapsed;
                if (this.shorts[1] <= (short) 0) {
                    this.shorts[1] = 0;
                    // Applies the facing that face deferred while the unit was moving.
                    this.face(this.bytes[3], false);
                }
            } else {
                this.shorts[1] = 0;
            }
        }

        // shorts[6] is the label's time left; when it runs out, refresh rebuilds the name label,
        // if any.
        if (this.shorts[6] > (short) 0) {
            this.shorts[6] -= (short) elapsed;
            if (this.shorts[6] <= (short) 0) {
                this.refresh();
            }
        }
    }

    /**
     * Call while bytes[8] and bytes[9] still hold the old tile. The offset is old pixel position
     * minus target, e.g. with tile size 16, moving from tile 2 to 3 gives 32 - 48 = -16. The tile
     * is switched afterwards, and the pixel getters add the scaled offset back.
     */
    protected final void startMove(int x, int y, int duration) {
        if (duration > 0) {
            this.shorts[2] = (short) (this.getPixelX() - x * this.map.getTileSize());
            this.shorts[3] = (short) (this.getPixelY() - y * this.map.getTileSize());
            this.shorts[1] = (short) duration;
            this.shorts[0] = (short) duration;
        } else {
            this.shorts[1] = 0;
        }

        this.bytes[8] = (byte) x;
        this.bytes[9] = (byte) y;
    }

    public Unit(byte team, boolean flag) {
        this(11, team, flag);
    }

    /**
     * With deferWhileMoving set during a move, only the pending facing in bytes[3] changes, and
     * the visible one waits for the move to end.
     */
    public final void face(byte state, boolean deferWhileMoving) {
        if (!this.isMoving() || !deferWhileMoving) {
            this.bytes[1] = state;
            this.shorts[5] = -1;
        }

        this.bytes[3] = state;
    }

    private static TextLayout loadLabel(String text, int color) {
        return TextLayout.parse(text).setColor(color);
    }

    public void setStatus(byte strength) {
        this.strength = strength;
    }

    public final void setInfo(byte kind, String name, short spriteId, byte marker) {
        this.name = name;
        this.bytes[10] = kind;
        this.bytes[6] = marker;
        this.shorts[4] = spriteId;
        this.shorts[5] = -1;
        this.refresh();
    }

    public final void say(String text, int color, byte layer, int duration) {
        if (this.label != null) {
            this.label.release();
            this.label = null;
        }

        this.bytes[7] = layer;
        this.label = loadLabel(text, color);
        if (duration <= 0) {
            // Default display time grows with length: a 5-char line lasts 1250 + 5 * 85 = 1675.
            duration = 1250 + text.length() * 85;
        }

        this.shorts[6] = (short) duration;
    }

    /**
     * Rebuilds the name label, shown only with flag 16 and only for kinds 3, 4 and 1, each in its
     * own color. It also drops any timed line by zeroing shorts[6].
     */
    public final void refresh() {
        if (this.label != null) {
            this.label.release();
            this.label = null;
        }

        if (this.hasFlag(16)) {
            this.bytes[7] = 1;
            if (this.bytes[10] != 3) {
                if (this.bytes[10] != 4) {
                    if (this.bytes[10] == 1) {
                        this.label = loadLabel(this.name, 65280);
                    }
                } else {
                    this.label = loadLabel(this.name, 16719904);
                }
            } else {
                this.label = loadLabel(this.name, 16776960);
            }
        }

        this.shorts[6] = 0;
    }

    @Override
    public void draw(GameMap gameMap, byte pass) {
        int pixelX = this.getPixelX();
        int pixelY = this.getPixelY();
        if (gameMap.isRectVisible(pixelX, pixelY, this.map.getTileSize(), this.map.getTileSize())) {
            if (pass == 0) {
                if (this.shorts[5] == -1) {
                    short baseSprite = this.shorts[4];
                    byte state = this.bytes[1];
                    int frame;
                    if (this.isMoving()) {
                        // While moving, the frame alternates between 1 and 2 with the counter's
                        // parity; standing uses 0.
                        frame = (this.bytes[4] & 1) + 1;
                    } else {
                        frame = 0;
                    }

                    this.shorts[5] = gameMap.lookupTileAt(baseSprite, state, (byte) frame);
                }

                gameMap.drawSpriteAt(this.shorts[5], pixelX, pixelY);
                // Overlay tile for the marker, indexed by the marker minus 1.
                gameMap.drawSpriteAt(gameMap.resolveDirTile(this.bytes[6] - 1), pixelX, pixelY);
            }

            if (this.label != null && this.bytes[7] == pass) {
                this.label.setStyle(gameMap, (byte) 1).setLimit(this.map.getVisibleWidth());
                int centerX = pixelX + this.map.getHalfTile();
                int halfWidth = this.label.getLineWidth() >> 1;
                int labelY = pixelY - this.label.getHeight();
                if (this.getKind() == 4) {
                    --labelY;
                }

                // The label is centred when it fits between scrollX and the view's right edge.
                // Otherwise it is drawn from scrollX with a width up to the unit's centre, and its
                // y is raised to at least getScrollOffsetY.
                if (centerX - halfWidth >= this.map.getScrollX() && centerX + halfWidth <= this.map.getViewRight()) {
                    int halfClip = this.map.getVisibleWidth() >> 1;
                    this.label.setTargetWidth(halfClip).draw(gameMap, centerX - halfClip, labelY);
                } else {
                    this.label.setTargetWidth(centerX - this.map.getScrollX()).draw(gameMap, this.map.getScrollX(), Math.max(this.map.getScrollOffsetY(), labelY));
                }
            }

            // Kind 4 strength bar: a frame one pixel wider than the tile on each side, filled by
            // Logger.scaleValue of strength out of 100 and never narrower than 1 pixel.
            if (pass == this.bytes[7] && this.getKind() == 4) {
                gameMap.drawFrame(0, pixelX - 1, pixelY - 3, this.map.getTileSize() + 2, 3);
                gameMap.drawFrame(65280, pixelX, pixelY - 2, Math.max(Logger.scaleValue(0, this.map.getTileSize(), this.strength, 100), 1), 1);
            }
        }

    }

    public final int getPixelY() {
        int position = this.bytes[9] * this.map.getTileSize();
        short remaining = this.shorts[1];
        if (remaining != 0) {
            position += this.shorts[3] * remaining / this.shorts[0];
        }

        return position;
    }

    public final int getPixelX() {
        int position = this.bytes[8] * this.map.getTileSize();
        short remaining = this.shorts[1];
        if (remaining != 0) {
            // The offset shrinks with remaining over duration: with offset -16, duration 1000 and
            // 500 left, 48 - 8 gives 40.
            position += this.shorts[2] * remaining / this.shorts[0];
        }

        return position;
    }
}

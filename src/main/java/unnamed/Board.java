/*
 * Draws a grid of square cells with grid lines, optional sprites and labels per cell, and at most
 * one selected cell that pulses through SHADES while the board is top-level. Selection changes
 * reach attached ChangeListeners as event 0 with the new index, a confirm as event 1, and a cancel
 * or an unmatched key as event 2. Boards attached to the same owner key share a static registry.
 * Arrow keys that leave one board's edge move the selection to whichever enabled, ready board
 * covers that spot in their shared coordinate space. Keys not found here are tried on the other
 * boards. Changing rows or columns discards the cell types.
 */
package unnamed;

public class Board extends LayoutNode implements Observer, MessageHandler {
    /**
     * Fill colours for the selected cell, indexed by phase / SHADE_STEP. The values rise to the
     * fourth entry and then fall back, so the highlight pulses.
     */
    protected static final int[] SHADES = { 0x404040, 0x606060, 0x808080, 0xA0A0A0, 0x808080, 0x606060 };

    /**
     * Equals 300 / 6 = 50, so phase 0..299 maps to indices 0..5; for example, phase 175 gives
     * index 3.
     */
    protected static final int SHADE_STEP = 300 / SHADES.length;

    /**
     * Maps an owner key to a Buffer list of the boards attached under it. Every access to it is
     * synchronized on it.
     */
    private static final Logger REGISTRY = new Logger(6);

    /**
     * Requested size plus one: the pixel stride between grid lines. It is read through a 0xFF mask
     * because the byte may hold a negative value.
     */
    private byte cellSize;

    /**
     * Half the requested size plus one, used as the sprite anchor offset from a cell's top-left
     * corner.
     */
    private byte inset;

    private byte columns;

    private byte rows;

    /**
     * One key code per cell in row-major order. chooseByKey matches against it, and drawContent
     * draws labels from it when showValues is set.
     */
    protected byte[] cellIds;

    /**
     * Sprite index per cell in row-major order, with -1 for an empty cell. It stays null until the
     * first setCellTypeAt and is dropped again when rows or columns change.
     */
    private short[] cellTypes;

    protected boolean showValues;

    /**
     * Row-major index of the selected cell, or -1 when nothing is selected.
     */
    protected short selected;

    /**
     * Pulse counter kept in 0..299 by onTick.
     */
    protected short phase;

    /**
     * Left edge of this board in the coordinate space shared by all boards of the same owner.
     * moveSelection uses it.
     */
    private byte originX;

    private byte originY;

    /**
     * Multiplies columns to give this board's width in the shared space. The constructor sets it
     * to 1, as the initializer does for repeatY.
     */
    private byte repeatX;

    private byte repeatY = 1;

    /**
     * Registry key given to attach(Object). While it is null, moves wrap inside this board only.
     */
    private Object owner;

    /**
     * A negative value draws no background fill and clears the expanded flag.
     */
    private int background;

    private Buffer listeners;

    /**
     * Other boards of the same owner check this flag before moving the selection or passing a key
     * here.
     */
    protected boolean ready;

    public Board setOriginX (final int origin) {
        this.originX = (byte) origin;

        return this;
    }

    public Board setOriginY (final int origin) {
        this.originY = (byte) origin;

        return this;
    }

    public Board setCellIds (final byte[] ids) {
        this.cellIds = ids;

        return this;
    }

    /**
     * Splits a row-major index into column and row; with 4 columns, index 9 selects column 1, row
     * 2.
     */
    public void setValue(int cellIndex) {
        selectCell(cellIndex % columns, cellIndex / columns);
    }

    public Board setCellType (final int cellIndex, final short newType) {
        setCellTypeAt(cellIndex % columns, cellIndex / columns, newType);

        return this;
    }

    private void updateSize () {
        // The extra pixel leaves room for the closing grid line; 3 columns at stride 17 give 52.
        setBounds(columns * cellSize + 1, rows * cellSize + 1);
    }

    public int getCellSize () {
        // Undoes the +1 stored by setCellSize. The mask reads the byte as unsigned, so a stored
        // (byte) 200 gives 199, not -57.
        return (cellSize & 0xFF) - 1;
    }

    public int getRow () {
        // Integer division of the row-major index; getColumn takes the remainder.
        return (selected != -1) ? (selected / columns) : -1;
    }

    public int getColumn () {
        return (selected != -1) ? (selected % columns) : -1;
    }

    public void reset () {
        // Does nothing when no cell is selected. Otherwise the layout is refreshed before the
        // index is cleared, and listeners get event 0 with -1.
        if (selected != -1) {
            this.refreshLayout();

            selected = -1;

            notifyListeners((byte) 0, selected);
        }
    }

    /** The listener took the confirmed cell: the selection is dropped. */
    public void acknowledge () {
        this.reset();
    }

    /**
     * The pulse only advances while a cell is selected and the board is top-level. The modulo
     * keeps phase inside the SHADES range.
     */
    protected void onTick (final int generation) {
        if (selected != -1 && isTopLevel()) {
            phase = (short) ((phase + generation) % 300);

            this.refreshLayout();
        }
    }

    /**
     * Selects the first cell whose key code equals c and reports it as confirmed with event 1.
     * Returns false when cellIds is null or has no match.
     */
    protected boolean chooseByKey (final byte c) {
        if (cellIds != null) {
            for (int i = 0; i < cellIds.length; ++i) {
                if (c == cellIds[i]) {
                    // Clamping keeps the cell inside the grid when cellIds is longer than columns
                    // × rows.
                    selectCell(Logger.clamp(i % columns, 0, columns - 1), Logger.clamp(i / columns, 0, rows - 1));

                    notifyListeners((byte) 1, selected);

                    return true;
                }
            }
        }

        return false;
    }

    protected void notifyListeners (final byte event, final int data) {
        if (listeners != null) {
            for (int i = 0, count = listeners.getSize(); i < count; ++i) {
                ((ChangeListener) listeners.objectAt(i)).onChange(this, event, data);
            }
        }
    }

    public void detach (final ChangeListener listener) {
        // The list is dropped once its last listener is removed, and the next attach creates it
        // again.
        if (listeners != null && listeners.remove(listener) && listeners.getSize() == 0) {
            listeners = null;
        }
    }

    /**
     * Duplicates are not checked, so a listener attached twice is notified twice.
     */
    public void attach (final ChangeListener listener) {
        if (listeners == null) {
            listeners = new Buffer(3);
        }

        listeners.push(listener);
    }

    public Board setRepeatX (final int cellWidth) {
        this.repeatX = (byte) cellWidth;

        return this;
    }

    public Board setRepeatY (final int cellHeight) {
        this.repeatY = (byte) cellHeight;

        return this;
    }

    public Board setCellSize (final int size) {
        if (getCellSize() != size) {
            // For size 16 the stride becomes 17 and the inset 9. The early check skips the resize
            // when the size is unchanged.
            this.cellSize = (byte) (size + 1);
            this.inset = (byte) ((size >> 1) + 1);

            this.updateSize();
        }

        return this;
    }

    public Board setRows (final int newRows) {
        if (getSpanEnd((byte) 1) != newRows) {
            this.rows = (byte) newRows;
            // Cell indices depend on the grid shape, so the old types are discarded and rebuilt
            // lazily by setCellTypeAt.
            this.cellTypes = null;

            this.updateSize();
        }

        return this;
    }

    public Board setColumns (final int newColumns) {
        if (getSpanEnd((byte) 0) != newColumns) {
            this.columns = (byte) newColumns;
            // Dropped for the same reason as in setRows.
            this.cellTypes = null;

            this.updateSize();
        }

        return this;
    }

    public Board() {
        super(false);

        this.repeatX = 1;
        this.selected = -1;
        this.background = -1;

        this.setJustify((byte) 1);

        this.ready = true;
    }

    protected void onRemoved () {
        // Removes this board from its owner's list, and removes the key once no boards remain, so
        // the registry holds no empty lists.
        if (this.owner != null) {
            synchronized (REGISTRY) {
                final Buffer boards = (Buffer) REGISTRY.get(this.owner);

                boards.remove(this);

                if (boards.getSize() == 0) {
                    REGISTRY.remove(this.owner);
                }
            }
        }
    }

    /**
     * The board joins the list for this key. A list of capacity 6 is created for the first board
     * with a given key.
     */
    public void attach (final Object key) {
        this.owner = key;

        synchronized (REGISTRY) {
            Buffer boards = (Buffer) REGISTRY.get(key);

            if (boards == null) {
                REGISTRY.put(key, boards = new Buffer(6));
            }

            boards.push(this);
        }
    }

    public void onMessage (final Object sender, final Buffer data) {
        // The Buffer's size field carries the message code here, not a length.
        switch (data.size) {
            case 5000: {
                switch (data.getByte(0)) {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                    case 7:
                    case 9:
                    case 17: {
                        // Labels are shown only if there are key codes to draw them from.
                        this.showValues = this.cellIds != null;

                        this.refreshLayout();
                    } break;

                    default:
                }
            } break;

            case 5001: {
                this.showValues = false;

                this.refreshLayout();
            } break;
        }
    }

    public Board setBackground (final int color) {
        if (this.background != color) {
            this.background = color;

            // A negative colour turns the background fill off.
            this.setExpanded(color >= 0);

            this.refreshLayout();
        }

        return this;
    }

    public Board setCellTypeAt (final int x, final int y, final short newType) {
        if (this.cellTypes == null) {
            // The first call allocates the whole grid and marks every cell empty with -1.
            this.cellTypes = new short[this.columns * this.rows];

            for (int i = 0, count = this.cellTypes.length; i < count; ++i) {
                this.cellTypes[i] = -1;
            }
        }

        final int index = (y * this.columns + x);

        // Redraws only when the type really changes.
        if (this.cellTypes[index] != newType) {
            this.cellTypes[index] = newType;

            this.refreshLayout();
        }

        return this;
    }

    public Board selectCell (final int x, final int y) {
        // No bounds check here; callers pass in-range or wrapped coordinates.
        final int index = (y * this.columns + x);

        if (index != this.selected) {
            this.refreshLayout();
            this.refreshLayout();

            this.selected = (short) index;

            // Pixel top of the selected row. The two checks below compare its top and bottom
            // edges, adjusted by getBaseWeight and getStretchWeight, with the value from
            // getLimit((byte) 1). When the row falls outside, a new value is passed to
            // setSizeRange.
            final int cellY = y * this.cellSize;

            final int scrollY = this.getLimit((byte) 1);

            int scrollResult = cellY - this.getBaseWeight((byte) 1);

            if (scrollResult < scrollY) {
                this.setSizeRange(0, scrollResult);
            }

            scrollResult = (cellY + this.cellSize + 1 + this.getStretchWeight((byte) 1)) - this.getSpanEnd((byte) 1);

            if (scrollResult - scrollY > 0) {
                this.setSizeRange(0, scrollResult);
            }

            // Event 0 is sent only when the selection actually changed, because of the check
            // above.
            this.notifyListeners((byte) 0, this.selected);
        }

        return this;
    }

    protected void drawContent (final GameMap graphics) {
        final int scrollY = this.getLimit((byte) 1);

        final Token clip = graphics.getViewport();

        if (this.background >= 0) {
            graphics.fillRect(this.background, 0, this.getLimit((byte) 1), this.getSpanEnd((byte) 0), this.getSpanEnd((byte) 1));
        }

        int i;

        final short xMax = clip.right;

        // Vertical lines start at the first stride multiple inside the clip. With stride 17 and
        // clip.left 20, (20 + 16) / 17 = 2 gives x = 34.
        for (i = ((clip.left + this.cellSize - 1) / this.cellSize) * this.cellSize; i <= xMax; i += this.cellSize) {
            graphics.drawLine(0, i, scrollY, i, scrollY + this.getSpanEnd((byte) 1));
        }

        final short yMax = clip.bottom;

        // Horizontal lines use the same rounding against clip.top.
        for (i = ((clip.top + this.cellSize - 1) / this.cellSize) * this.cellSize; i <= yMax; i += this.cellSize) {
            graphics.drawLine(0, 0, i, this.getSpanEnd((byte) 0), i);
        }

        if (this.selected != -1) {
            final int xPos = (this.selected % this.columns) * this.cellSize;
            final int yPos = (this.selected / this.columns) * this.cellSize;

            // The frame is stride + 1 wide, so it covers both grid lines around the selected cell.
            graphics.drawFrame(0xFFFFFF, xPos, yPos, this.cellSize + 1, this.cellSize + 1);

            // The pulse colour is used only when top-level; otherwise the fill is a fixed colour.
            graphics.fillRect((this.isTopLevel()) ? Board.SHADES[this.phase / Board.SHADE_STEP] : 0xA0A0A0, xPos + 1, yPos + 1, this.cellSize - 1, this.cellSize - 1);
        }

        if (this.cellTypes != null) {
            // Only cells touching the clip are visited. With stride 17 and a clip from top 0 to
            // bottom 51, rows 0 to 2 are drawn.
            for (int row = clip.top / this.cellSize, lastRow = (clip.bottom - 1) / this.cellSize; row <= lastRow; ++row) {
                for (int col = clip.left / this.cellSize, lastCol = (clip.right - 1) / this.cellSize; col <= lastCol; ++col) {
                    final short index = this.cellTypes[row * this.columns + col];

                    if (index != -1) {
                        graphics.pushViewport();

                        // Clips drawing to the cell's interior so a sprite cannot paint over the
                        // grid lines. popClip below restores the previous clip.
                        graphics.setClipRect(col * this.cellSize + 1, row * this.cellSize + 1, this.cellSize - 1, this.cellSize - 1, (byte) 0);

                        // The sprite is anchored inset pixels from the cell's corner.
                        graphics.drawSpriteAligned(index, col * this.cellSize + this.inset, row * this.cellSize + this.inset, 3);

                        if (this.showValues) {
                            // The cell's key code minus 4 is passed to Logger.labelOf for the
                            // text. This needs cellIds to cover every cell that has a type.
                            graphics.drawLabelSimple((byte) 0, Logger.labelOf(this.cellIds[row * this.columns + col] - 4), 0xFFFFFF, col * this.cellSize, row * this.cellSize);
                        }

                        graphics.popClip();
                    }
                }
            }
        }

        graphics.setDirtyRect();
    }

    /**
     * Handles keys only while a cell is selected. Codes 0 to 3 move up, right, down and left, 16
     * confirms with event 1, and 17 cancels with event 2.
     */
    protected boolean canShrink (final byte c) {
        if (this.selected != -1) {
            if (c == 0) {
                this.moveSelection(0, -1);

                return true;
            }

            if (c == 1) {
                this.moveSelection(1, 0);

                return true;
            }

            if (c == 3) {
                this.moveSelection(-1, 0);

                return true;
            }

            if (c == 2) {
                this.moveSelection(0, 1);

                return true;
            }

            if (c == 16) {
                this.notifyListeners((byte) 1, this.selected);

                return true;
            }

            if (c == 17) {
                this.reset();

                this.notifyListeners((byte) 2, 0);

                return true;
            }

            // For a key with no cell here, every enabled, ready board of the same owner, including
            // this one, gets a trial selection at (0, 0) and is reset if its chooseByKey fails.
            if (!this.chooseByKey(c)) {
                final Object owner = this.owner;

                if (owner != null) {
                    Buffer boards;

                    synchronized (REGISTRY) {
                        boards = (Buffer) REGISTRY.get(owner);
                    }

                    for (int i = 0; i < boards.getSize(); ++i) {
                        final Board board = (Board) boards.objectAt(i);

                        if (board.isEnabled() && board.ready) {
                            this.reset();

                            board.selectCell(0, 0);

                            if (board.chooseByKey(c)) {
                                return true;
                            }

                            board.reset();
                        }
                    }

                    // Sent when no board matched. The method still returns false so the key can be
                    // handled elsewhere.
                    this.notifyListeners((byte) 2, this.selected);
                }

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Moves by one cell. Inside the board, or with no owner, the result goes through Logger.wrap
     * with this board's size; otherwise the search continues across the owner's boards.
     */
    private void moveSelection (final int dx, final int dy) {
        final int x = this.getColumn() + dx;
        final int y = this.getRow() + dy;

        final Object key = this.owner;

        if (key != null && (x < 0 || x >= this.columns || y < 0 || y >= this.rows)) {
            Buffer buffer;
            Board target;

            synchronized (REGISTRY) {
                target = null;

                buffer = (Buffer) REGISTRY.get(key);
            }

            // Bounding box of all the owner's boards in shared coordinates. Each board spans
            // originX to originX + repeatX × columns − 1.
            int minX = Integer.MAX_VALUE, minY = minX, maxX = Integer.MIN_VALUE, maxY = maxX;

            for (int i = 0, count = buffer.getSize(); i < count; ++i) {
                target = (Board) buffer.objectAt(i);

                minX = Math.min(minX, target.originX);
                minY = Math.min(minY, target.originY);

                maxX = Math.max(maxX, target.originX + target.repeatX * target.columns - 1);
                maxY = Math.max(maxY, target.originY + target.repeatY * target.rows - 1);
            }

            // The target cell in shared coordinates. It is checked before any further step, so a
            // neighbouring board that covers it directly is chosen first.
            int globalX = x + this.originX, globalY = y + this.originY;

            // step through the combined area of all boards of this owner, wrapping at its edges,
            // until an enabled board covers the position
            globalXY: do {
                // Leaving the bounding box on one side re-enters it on the opposite side.
                if (globalX > maxX) {
                    globalX = minX;
                }

                if (globalX < minX) {
                    globalX = maxX;
                }

                if (globalY > maxY) {
                    globalY= minY;
                }

                if (globalY < minY) {
                    globalY = maxY;
                }

                for (int i = 0, count = buffer.getSize(); i < count; ++i) {
                    target = (Board) buffer.objectAt(i);

                    if (target.isEnabled() && target.ready && Logger.inRange(globalX, target.originX, target.originX + target.repeatX * target.columns - 1) && Logger.inRange(globalY, target.originY, target.originY + target.repeatY * target.rows - 1)) {
                        break globalXY;
                    }

                    target = null;
                }

                // If no board covers the spot, the step is repeated in the same direction.
                globalX += dx;
                globalY += dy;
            } while (target == null);

            this.reset();

            // The offset from the target's origin goes through Logger.wrap with the target's
            // column and row counts. With an origin of 4, global x 4 selects column 0.
            target.selectCell(Logger.wrap(globalX - target.originX, target.columns), Logger.wrap(globalY - target.originY, target.rows)).attachToRoot(true);
        } else {
            this.selectCell(Logger.wrap(x, this.columns), Logger.wrap(y, this.rows));
        }
    }
}

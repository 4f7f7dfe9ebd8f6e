/*
 * Keeps a table of cell values and turns it into row nodes on the grid. Configuration sets the
 * column tags and kinds, styles, options and row pool; setRowCount then sizes the cell table,
 * setCell, setRowValue and setRowFlag fill it, and commitRows builds one node per row. Row nodes
 * come from the pool, or are cloned from the first row taken once the pool is empty, and removing
 * them hands them back. The selection is a row index moved by keys through move and select, which
 * restyle rows and tell the attached listeners; scrolling works in whole rows measured from one
 * row node.
 */
package unnamed;

/*
 * Grid: a scrolling list of table rows. Each row is a node taken from a pool of
 * prepared row templates (filled by LayoutNode.populateList; a row removed from the
 * grid goes back to its pool). A column writes its cell values into the row child
 * carrying the column's tag (see findByDepth): kind 1 = text, 2 = image tile,
 * 4 = icon code. Styles recolour tagged children of normal (state 1) and selected
 * or marked (state 2) rows. The rows are the grid's children, one per grid line;
 * the grid scrolls them itself. Keys move the selection; listeners receive
 * onChange(grid, 0 moved | 1 chosen | 2 cancelled, row).
 */
public class Grid extends LayoutNode implements Observer {
    // option bits, per axis (0 = horizontal, 1 = vertical)
    private static final int SELECTABLE = 0x01;
    /**
     * Each option takes two bits: the horizontal setting at the constant and the vertical one
     * shifted left by one, so WRAP covers 0x04 and 0x08 and the constants sit two bits apart.
     */
    private static final int WRAP = 0x04;
    private static final int AUTO_SCROLL = 0x10;

    /**
     * Indexed by column; a tag of -1 leaves the column unwritten in commitRows.
     */
    private int[] columnTags = new int[0];
    private byte[] columnKinds = new byte[0];

    /**
     * Four parallel arrays indexed by style number, always resized together by setStyleCount.
     */
    private byte[] styleStates = new byte[0];
    private int[] styleTags = new int[0];
    private int[] styleColors = new int[0];
    private int[] styleFills = new int[0];

    /**
     * Spare row nodes; template is the first node ever taken and is cloned once the pool is empty.
     */
    private Buffer pool;
    private LayoutNode template;
    private int pageRows = 1;

    private int rowCount;
    /**
     * Row-major: with 3 columns, row 2 column 1 sits at 2 * 3 + 1 = 7.
     */
    private Object[] cells;
    /**
     * Per-row icon value; -1 means none.
     */
    private int[] rowValues;
    private byte[] rowFlags;
    /**
     * Committed row nodes in row order, so entry i is the node of cell row i, which restyle and
     * showRow rely on.
     */
    private final Buffer rows = new Buffer(8);

    private int selected = -1;
    private int options;
    private boolean compact;
    private int spacing;
    /**
     * -1 means no background; drawContent fills only for values of 0 or more.
     */
    private int background = -1;
    private Buffer listeners;

    public Grid() {
        super(false);
    }

    // -- configuration

    public Grid setColumnCount(int count) {
        // The old rows go back to the pool before the arrays change, and the cell table is
        // dropped, so setRowCount must follow any change of column count.
        removeRows();
        columnTags = new int[count];
        columnKinds = new byte[count];
        for (int i = 0; i < count; i++) {
            columnTags[i] = -1;
        }
        cells = null;
        rowCount = 0;
        return this;
    }

    public Grid defineColumn(int column, int tag, byte kind) {
        columnTags[column] = tag;
        columnKinds[column] = kind;
        return this;
    }

    public Grid setStyleCount(int count) {
        styleStates = new byte[count];
        styleTags = new int[count];
        styleColors = new int[count];
        styleFills = new int[count];
        return this;
    }

    // state 1 = normal row, 2 = selected or marked row; fill 0 = no background
    public Grid defineStyle(int index, byte state, int tag, int color, int fill) {
        styleStates[index] = state;
        styleTags[index] = tag;
        styleColors[index] = color;
        styleFills[index] = fill;
        return this;
    }

    public Grid setRowBuffer(Buffer rowPool, int visibleRows) {
        // On a new pool the old rows are returned to the old one first, and the template is
        // forgotten because its clones would join the new pool.
        if (rowPool != pool) {
            removeRows();
            pool = rowPool;
            template = null;
        }
        pageRows = Math.max(1, visibleRows);
        return this;
    }

    public Grid setPageRows(int visibleRows) {
        pageRows = Math.max(1, visibleRows);
        return this;
    }

    // a compact grid is as high as its rows; otherwise it fills its cell
    public Grid setCompact(boolean state) {
        compact = state;
        toggleFlagsXor(hasRightMark((byte) 0), !state);
        return this;
    }

    // gap in pixels below each row
    public Grid setSpacing(int pixels) {
        // Already committed rows are placed again so the new gap shows without another commitRows.
        if (spacing != pixels) {
            spacing = pixels;
            for (int i = 0, l = rows.getSize(); i < l; i++) {
                placeRow((LayoutNode) rows.objectAt(i), i);
            }
        }
        return this;
    }

    public Grid setBackgroundColor(int color) {
        if (background != color) {
            background = color;
            refreshLayout();
        }
        return this;
    }

    public Grid setSelectable(boolean horizontal, boolean vertical) {
        return setOption(SELECTABLE, horizontal, vertical);
    }

    public Grid setScrollWrap(boolean horizontal, boolean vertical) {
        return setOption(WRAP, horizontal, vertical);
    }

    public Grid setAutoScroll(boolean horizontal, boolean vertical) {
        return setOption(AUTO_SCROLL, horizontal, vertical);
    }

    // bit 0/1 selectable, 2/3 wrap, 4/5 auto scroll (horizontal/vertical)
    public Grid setOptions(int bits) {
        // Only the six option bits are kept.
        options = bits & 0x3f;
        return this;
    }

    private Grid setOption(int bit, boolean horizontal, boolean vertical) {
        // Example: setOption(WRAP, false, true) clears 0x04 and sets 0x08.
        options = horizontal ? options | bit : options & ~bit;
        bit <<= 1;
        options = vertical ? options | bit : options & ~bit;
        return this;
    }

    private boolean hasOption(int bit, int axis) {
        // Example: hasOption(AUTO_SCROLL, 1) tests 0x20.
        return (options & (bit << axis)) != 0;
    }

    // -- rows

    public Grid setRowCount(int count) {
        // A negative count gives an empty table; rowValues start at -1 and the selection is
        // cleared, as the old indexes no longer mean anything.
        removeRows();
        rowCount = Math.max(0, count);
        cells = new Object[rowCount * columnTags.length];
        rowValues = new int[rowCount];
        rowFlags = new byte[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rowValues[i] = -1;
        }
        selected = -1;
        return this;
    }

    public Grid setCell(int row, int column, Object value) {
        // No bounds check: row must be below the row count and column below the column count.
        cells[row * columnTags.length + column] = value;
        return this;
    }

    // the row's icon: shown in the image columns whose cell is empty
    public Grid setRowValue(int row, int value) {
        rowValues[row] = value;
        return this;
    }

    // flag 1 = the row cannot be selected, 2 = the row is marked (drawn in the selected style)
    public Grid setRowFlag(int row, byte flag, boolean state) {
        rowFlags[row] = (byte) (state ? rowFlags[row] | flag : rowFlags[row] & ~flag);
        return this;
    }

    // builds the row nodes from the cells; top scrolls back to the first row
    public Grid commitRows(boolean top) {
        // Rows of the previous commit return to the pool first, so takeRow reuses them.
        removeRows();
        if (pool == null && rowCount > 0) {
            throw Logger.stateError(1196577111);
        }
        for (int i = 0; i < rowCount; i++) {
            LayoutNode row = takeRow();
            for (int c = 0; c < columnTags.length; c++) {
                if (columnTags[c] != -1) {
                    LayoutNode node = row.findByDepth(columnTags[c]);
                    Object value = cells[i * columnTags.length + c];
                    // An empty image or icon cell falls back to the row value, boxed as Integer so
                    // fillCell reads it as a tile or index.
                    if (value == null && columnKinds[c] != 1 && rowValues[i] != -1) {
                        value = new Integer(rowValues[i]);
                    }
                    if (node != null) {
                        fillCell(node, columnKinds[c], value);
                    }
                }
            }
            placeRow(row, i);
            // Selected or marked rows take style state 2, all others state 1.
            applyStyle(row, isHighlighted(i) ? (byte) 2 : (byte) 1);
            rows.push(row);
            addChild(row);
        }
        // Drops a selection that no longer points at a row.
        if (selected >= rowCount) {
            selected = -1;
        }
        if (top) {
            setSizeRange(-1, 0);
        }
        return this;
    }

    public Grid clearRows() {
        removeRows();
        rowCount = 0;
        cells = null;
        rowValues = null;
        rowFlags = null;
        selected = -1;
        setSizeRange(-1, 0);
        return this;
    }

    // empties and hides the grid
    public void close() {
        clearRows();
        setEnabled(false);
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean hasRows() {
        return rowCount > 0;
    }

    /**
     * Measured on the first committed row, else on a pooled node, else on the template; 0 when
     * none exists, which makes the scroll methods return 0.
     */
    public int getRowHeight() {
        LayoutNode row = null;
        if (rows.getSize() > 0) {
            row = (LayoutNode) rows.objectAt(0);
        } else if (pool != null && pool.getSize() > 0) {
            row = (LayoutNode) pool.objectAt(pool.getSize() - 1);
        } else {
            row = template;
        }
        if (row == null) {
            return 0;
        }
        return row.getPreferredSize((byte) 1) + row.getTrailingSpace((byte) 1) + row.getLeadingSpace((byte) 1);
    }

    private LayoutNode takeRow() {
        LayoutNode row;
        // The first call must find a pooled node, since the template is only set from a node taken
        // here; clones get the same pool so their removal returns them there.
        if (pool.getSize() > 0) {
            row = (LayoutNode) pool.pop();
        } else if (template != null) {
            row = template.cloneNode().setPool(pool);
        } else {
            throw Logger.stateError(1196577112);
        }
        if (template == null) {
            template = row;
        }
        return row;
    }

    private void placeRow(LayoutNode row, int index) {
        // The row is positioned by its index; three margins are read back from the row and the
        // fourth is replaced by the grid spacing.
        row.setAxisOffsets(0, index);
        row.setMargins(row.getTrailingSpace((byte) 0), row.getTrailingSpace((byte) 1),
                row.getLeadingSpace((byte) 0), spacing);
    }

    // removing a row hands it back to its pool
    private void removeRows() {
        while (rows.getSize() > 0) {
            removeChild((LayoutNode) rows.pop());
        }
    }

    private void fillCell(LayoutNode node, byte kind, Object value) {
        switch (kind) {
        case 2:
        case 4:
            if (node instanceof ImageItem) {
                // A value that is neither Integer nor Short, null included, sets tile -1.
                short tile = -1;
                if (value instanceof Integer) {
                    tile = (short) ((Integer) value).intValue();
                } else if (value instanceof Short) {
                    tile = ((Short) value).shortValue();
                }
                // an icon code is resolved to its tile once the grid is on screen
                if (kind == 4 && tile != -1 && hasOwner()) {
                    tile = getCanvas().resolveTile(tile);
                }
                ((ImageItem) node).setTile(tile);
            } else if (node instanceof IndexedItem && value instanceof Integer) {
                ((IndexedItem) node).setIndex((short) ((Integer) value).intValue());
            }
            break;
        default:
            // Text columns and any kind other than 2 or 4 write text; a null value clears it.
            if (node instanceof EditField) {
                ((EditField) node).setText(value == null ? null : value.toString());
            }
            break;
        }
    }

    private void applyStyle(LayoutNode row, byte state) {
        for (int i = 0; i < styleStates.length; i++) {
            if (styleStates[i] == state) {
                LayoutNode node = row.findByDepth(styleTags[i]);
                if (node instanceof EditField) {
                    ((EditField) node).setColor(styleColors[i]);
                } else if (node instanceof TextureBox) {
                    ((TextureBox) node).setColor(styleColors[i]).setFill(styleFills[i] != 0 ? styleFills[i] : -1);
                }
            }
        }
    }

    private boolean isHighlighted(int row) {
        // Marked rows are drawn like the selected one.
        return row == selected || (rowFlags[row] & 2) != 0;
    }

    private void restyle(int row) {
        // Ignores -1 and rows whose nodes are not committed yet.
        if (row >= 0 && row < rows.getSize()) {
            applyStyle((LayoutNode) rows.objectAt(row), isHighlighted(row) ? (byte) 2 : (byte) 1);
        }
    }

    // -- selection

    public int getSelectedRow() {
        return selected;
    }

    public Grid setSelectedRow(int row) {
        // Example with 5 rows: 7 becomes 4 and anything below -1 becomes -1; an empty grid always
        // clears the selection.
        select(rowCount == 0 ? -1 : Logger.clamp(row, -1, rowCount - 1));
        return this;
    }

    private void select(int row) {
        if (row != selected) {
            int old = selected;
            selected = row;
            restyle(old);
            restyle(row);
            // Auto scroll on either axis brings the new row into view.
            if (row != -1 && (hasOption(AUTO_SCROLL, 1) || hasOption(AUTO_SCROLL, 0))) {
                showRow(row);
            }
            // Listeners hear event 0 also when the selection is cleared, with -1 as data.
            notifyListeners((byte) 0, row);
        }
    }

    // a row selected before commitRows has no node to show yet
    private void showRow(int row) {
        if (row < rows.getSize()) {
            ((LayoutNode) rows.objectAt(row)).relayout();
        }
    }

    private boolean move(int step, int axis) {
        if (rowCount == 0 || !hasOption(SELECTABLE, axis)) {
            return false;
        }
        int row = selected;
        // Example: rows 0 to 4, selected 3, step 1, row 4 flagged 1, wrap on: row 4 is skipped and
        // row 0 gets selected.
        for (int tries = 0; tries < rowCount; tries++) {
            if (row == -1) {
                row = step > 0 ? 0 : rowCount - 1;
            } else {
                row += step;
            }
            if (row < 0 || row >= rowCount) {
                if (!hasOption(WRAP, axis)) {
                    return false;
                }
                // Wrapping jumps to the far end rather than taking a remainder: a page of 5 from
                // row 8 of 10 reaches 13 and lands on row 0.
                row = row < 0 ? rowCount - 1 : 0;
            }
            // Rows flagged 1 are skipped; after rowCount tries every candidate was disabled and
            // nothing changes.
            if ((rowFlags[row] & 1) == 0) {
                select(row);
                return true;
            }
        }
        return false;
    }

    // the key hook of LayoutNode: 0 up, 2 down, 3 left, 1 right (a page), 16 fire, 17 back
    protected boolean canShrink(byte key) {
        switch (key) {
        case 0:
            return move(-1, 1);
        case 2:
            return move(1, 1);
        case 3:
            // Left and right page by pageRows and are governed by the horizontal option bits.
            return move(-pageRows, 0);
        case 1:
            return move(pageRows, 0);
        case 16:
            if (selected != -1) {
                notifyListeners((byte) 1, selected);
                return true;
            }
            return false;
        case 17:
            // Back is always consumed, even with no selection, so data may be -1.
            notifyListeners((byte) 2, selected);
            return true;
        default:
            return false;
        }
    }

    public void setValue(int row) {
        setSelectedRow(row);
    }

    public void reset() {
        select(-1);
    }

    // the choice was taken: rows marked meanwhile are drawn again in their style
    public void acknowledge() {
        // Restyles every committed row.
        for (int i = 0, l = rows.getSize(); i < l; i++) {
            restyle(i);
        }
    }

    public void attach(ChangeListener listener) {
        // The list is created on demand; detach drops it once it is empty.
        if (listeners == null) {
            listeners = new Buffer(2);
        }
        listeners.push(listener);
    }

    public void detach(ChangeListener listener) {
        if (listeners != null && listeners.remove(listener) && listeners.getSize() == 0) {
            listeners = null;
        }
    }

    private void notifyListeners(byte event, int data) {
        if (listeners != null) {
            // a listener may detach itself in its callback: the ones attached now are told
            Object[] told = listeners.toArray(new Object[listeners.getSize()]);
            for (int i = 0; i < told.length; i++) {
                ((ChangeListener) told[i]).onChange(this, event, data);
            }
        }
    }

    // -- scrolling, by rows

    public Grid scrollTo(int row) {
        // Example: row 3 with rows 20 pixels high scrolls to 60; negative rows count as row 0.
        setSizeRange(-1, Math.max(0, row) * getRowHeight());
        return this;
    }

    public int getScrollPosition() {
        int height = getRowHeight();
        // Rounds up: a limit of 45 with 20-pixel rows gives (45 + 19) / 20 = 3.
        return height > 0 ? (getLimit((byte) 1) + height - 1) / height : 0;
    }

    public int getMaxScroll() {
        int height = getRowHeight();
        // Same rounding up, applied to the free space.
        return height > 0 ? (getFreeSpace((byte) 1) + height - 1) / height : 0;
    }

    protected void onRemoved() {
        // Row nodes go back to their pool when the grid is removed.
        removeRows();
    }

    protected void drawContent(GameMap canvas) {
        if (background >= 0) {
            // Fills from the limit on each axis to the span end.
            canvas.fillRect(background, getLimit((byte) 0), getLimit((byte) 1), getSpanEnd((byte) 0), getSpanEnd((byte) 1));
            canvas.setDirtyRect();
        }
    }

    protected void copyStateTo(LayoutNode node) {
        // The copy gets the configuration and the same pool but no rows, cells, selection or
        // listeners; setColumnCount also clears any rows it had.
        super.copyStateTo(node);
        Grid grid = (Grid) node;
        grid.setColumnCount(columnTags.length);
        for (int i = 0; i < columnTags.length; i++) {
            grid.defineColumn(i, columnTags[i], columnKinds[i]);
        }
        grid.setStyleCount(styleStates.length);
        for (int i = 0; i < styleStates.length; i++) {
            grid.defineStyle(i, styleStates[i], styleTags[i], styleColors[i], styleFills[i]);
        }
        grid.setOptions(options);
        grid.setRowBuffer(pool, pageRows).setCompact(compact).setSpacing(spacing).setBackgroundColor(background);
    }
}

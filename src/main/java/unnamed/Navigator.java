/*
 * Keyboard focus over a tree of SoftKey nodes. Up and down keys move a cursor between rows by grid
 * alignment, wrapping at the ends. Activating a key finds its owner node to the right in the same
 * row, brings it to the root and listens to it. Change events 1 or 2, or message 8008, deactivate
 * it. Cursor moves, activation changes and key presses with no owner are posted through the
 * registry as messages 8005, 8006 and 8007.
 */
package unnamed;

public final class Navigator extends LayoutNode implements ChangeListener, MessageHandler {
    /**
     * Message source for posts made with obtain(code)...post().
     */
    private final Logger registry = new Logger(this);

    /**
     * Result slot written by search when it finds a match.
     */
    private Object target;

    private SoftKey cursor;

    /**
     * True while the cursor's owner node is active.
     */
    private boolean active;

    public Logger getRegistry () {
        return this.registry;
    }

    public void onChange (final Observer item, final byte event, final int data) {
        // Events 1 and 2 from the active owner end the activation.
        if (event == 1 || event == 2) {
            this.setActive((LayoutNode) item, false);
        }
    }

    public void onMessage (final Object sender, final Buffer data) {
        if (data.size == 8008) {
            this.setActive((LayoutNode) sender, false);
        }
    }

    /**
     * Codes 0 and 2 move up and down, 16 activates, and 17 deactivates. Code 16 while already
     * active falls through to the key search below.
     */
    protected boolean canShrink (final byte c) {
        switch (c) {
            case 0: {
                this.move(-1);

                return true;
            }

            case 2: {
                this.move(1);

                return true;
            }

            case 16: {
                if (!this.active) {
                    this.activate();

                    return true;
                }
            } break;

            case 17: {
                if (this.active) {
                    this.setActive(this.findOwner(this.cursor), false);

                    return true;
                }
            }
        }

        // Any other code selects the SoftKey whose key index matches, provided its depth is 30,
        // and activates it.
        if (this.search(this, (byte) 1, c) && ((LayoutNode) this.target).getDepth() == 30) {
            this.setCursor((SoftKey) this.target);

            this.activate();

            return true;
        }

        return false;
    }

    public Navigator moveToKey (final byte c) {
        if (this.search(this, (byte) 1, c)) {
            this.setCursor((SoftKey) this.target);
        }

        return this;
    }

    /**
     * The editor is the depth-31 node to the right of the key in the same row. Its absence is an
     * error.
     */
    private EditField findEditor (final SoftKey element) {
        if (this.searchAncestors(element, (byte) 2, 31)) {
            return (EditField) this.target;
        }

        throw Logger.createError(860500808);
    }

    /**
     * The owner is the depth-32 node to the right of the key. Null means the key has no owner.
     */
    private LayoutNode findOwner (final SoftKey element) {
        if (this.searchAncestors(element, (byte) 2, 32)) {
            return (LayoutNode) this.target;
        }

        return null;
    }

    protected void onPrepareDraw (final GameMap graphics) {
        // Marks every key as pressed before finding the first depth-30 node, which must exist.
        this.search(this, (byte) 0, 1);

        if (!this.search(this, (byte) 2, 30)) {
            throw Logger.createError(859910216);
        }

        SoftKey cursor;

        // Climbs upward through findNeighbor until nothing is above, so the cursor starts on the
        // topmost key.
        do {
            cursor = (SoftKey) this.target;

            this.target = Navigator.findNeighbor(cursor, -1);
        } while (this.target != null);

        this.setCursor(cursor);
    }

    private void move (final int offset) {
        final boolean active = this.active;

        // The old owner is deactivated first, so listeners never see two owners active at once.
        if (active) {
            this.setActive(this.findOwner(this.cursor), false);
        }

        SoftKey result, cursor = this.cursor;

        if ((result = (SoftKey) Navigator.findNeighbor(cursor, offset)) != null) {
            this.setCursor(result);
        } else {
            // With no neighbour in that direction, the cursor walks to the far end instead, so
            // moving down from the last key wraps to the first.
            while ((result = (SoftKey) Navigator.findNeighbor(cursor, -offset)) != null) {
                cursor = result;
            }

            this.setCursor(cursor);
        }

        // Reactivates for the new key. If it has no owner, the navigator itself is attached to the
        // root.
        if (active) {
            final LayoutNode owner = this.findOwner(this.cursor);

            if (owner != null) {
                this.setActive(owner, true);
            } else {
                this.attachToRoot(true);
            }
        }
    }

    public Navigator activate () {
        final LayoutNode owner = this.findOwner(this.cursor);

        if (owner != null) {
            this.setActive(owner, true);
        } else {
            // A key without an owner is reported with message 8007 carrying the cursor.
            this.registry.obtain((short) 8007).addObject(this.cursor).post();
        }

        return this;
    }

    private void setCursor (final SoftKey item) {
        if (item != this.cursor) {
            if (this.cursor != null) {
                // The old key's editor drops back to style 0 and colour 0; the new one gets style
                // 1 and colour 0xFFFFFF.
                this.findEditor(this.cursor).setStyle((byte) 0).setColor(0);
            }

            this.cursor = item;

            if (this.cursor != null) {
                this.findEditor(this.cursor).setStyle((byte) 1).setColor(0xFFFFFF).relayout();

                this.registry.obtain((short) 8005).addObject(this.cursor).post();
            }
        }
    }

    /**
     * Posts 8006 with the flag, cursor and owner before changing the pressed state or
     * subscriptions.
     */
    private void setActive (final LayoutNode owner, final boolean active) {
        this.active = active;

        this.registry.obtain((short) 8006).addBoolean(active).addObject(this.cursor).addObject(owner).post();

        if (active) {
            // While active only the cursor key is pressed. While inactive every key is pressed, as
            // in onPrepareDraw.
            this.search(this, (byte) 0, 0);
            this.cursor.setPressed(true);

            owner.attachToRoot(true);

            // The navigator subscribes through the owner's observer or the owner itself, so its
            // onChange gets the owner's events. The else branch unsubscribes in the same way.
            if (owner instanceof Linked) {
                ((Linked) owner).getObserver().attach(this);
            }

            if (owner instanceof Observer) {
                ((Observer) owner).attach(this);
            }
        } else {
            this.search(this, (byte) 0, 1);
            this.attachToRoot(true);

            if (owner instanceof Linked) {
                ((Linked) owner).getObserver().detach(this);
            }

            if (owner instanceof Observer) {
                ((Observer) owner).detach(this);
            }
        }
    }

    /**
     * Finds the node in the same column, offset rows away, skipping empty slots inside the
     * parent's row range.
     */
    private static LayoutNode findNeighbor (final LayoutNode source, int offset) {
        LayoutNode result = null;

        final LayoutNode container = source.getParent();

        if (container != null) {
            final int colIndex = source.getAlignment((byte) 0);
            int rowIndex = source.getAlignment((byte) 1) + offset;

            while (Logger.inRange(rowIndex - container.getHalfOffset((byte) 1), 0, container.getTrailingWeight((byte) 1) - 1)) {
                if ((result = container.findByPosition(colIndex, rowIndex)) != null) {
                    break;
                }

                rowIndex += offset;
            }

            // Past the parent's range, the parent's own neighbour is found recursively. Its last
            // row is entered when moving up and its first row when moving down. Recursion stops at
            // the Navigator.
            if (result == null && !(container instanceof Navigator)) {
                if ((result = Navigator.findNeighbor(container, offset)) != null) {
                    return result.findByPosition(source.getAlignment((byte) 0), result.getHalfOffset((byte) 1) + ((offset == -1) ? (result.getTrailingWeight((byte) 1) - 1) : 0));
                }
            }
        }

        return result;
    }

    /**
     * Depth-first, pre-order walk. Method 0 sets the pressed state on every SoftKey and never
     * stops early. Method 1 finds a SoftKey by key index, and method 2 finds a node by depth; both
     * store the hit in target and stop at the first one.
     */
    private boolean search (final LayoutNode item, final byte method, final int arg) {
        boolean result = false;

        switch (method) {
            case 0: {
                if (item instanceof SoftKey) {
                    ((SoftKey) item).setPressed(arg != 0);
                }
            } break;

            case 1: {
                if (item instanceof SoftKey && ((SoftKey) item).getKeyIndex() == arg) {
                    this.target = item;

                    result = true;
                }
            } break;

            case 2: {
                if (item.getDepth() == arg) {
                    this.target = item;

                    result = true;
                }
            } break;
        }

        if (!result) {
            for (int i = 0, count = item.getChildCount(); i < count; ++i) {
                if (this.search(item.getChild(i), method, arg)) {
                    return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Searches, rather than ancestors, the nodes after node in the same row of its parent, from
     * the next column to the end of the parent's column range, together with their subtrees.
     */
    private boolean searchAncestors (final LayoutNode node, final byte method, final int arg) {
        final LayoutNode container = node.getParent();
        final int rowIndex = node.getAlignment((byte) 1);

        for (int colIndex = node.getAlignment((byte) 0) + 1, count = container.getHalfOffset((byte) 0) + container.getTrailingWeight((byte) 0) - 1; colIndex <= count; ++colIndex) {
            final LayoutNode child = container.findByPosition(colIndex, rowIndex);

            if (!(child == null || !this.search(child, method, arg))) {
                return true;
            }
        }

        return false;
    }

    public Navigator () {
        super(false);
    }
}

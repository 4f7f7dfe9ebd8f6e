/*
 * Builds a tree of nodes that lay out, scroll, draw and tick their children on a grid of slots
 * along two axes. A root node made with the three-argument constructor owns the canvas, container
 * and style context. Each parent keeps one slot array per axis, indexed by a child's alignment
 * minus an origin. Adding, moving or resizing a child rewrites those slots and sets dirty bits
 * that climb toward the root. syncWithCanvas then runs clearPending, whose applyChanges pass
 * places children and spreads spare space, and afterwards layoutChildren redraws only the nodes
 * refreshLayout flagged. A focus chain through attachment slot 0 routes keys and affects child
 * draw order.
 */
package unnamed;

/**
 * As a comparer it orders a parent's children whenever getChildBuffer re-sorts them.
 */
public class LayoutNode implements Comparer, Renderable {
	//---------------------------------------------------
	
	private static final int
		FLAG_DIRTY_MASK		= 0x03e000,
		FLAG_VISIBLE_MASK	= 0x600000,
		FLAG_PENDING_MASK	= 0x1c0000;
	
	//---------------------------------------------------
	
	private short[] sizeOffsets;
	/**
	 * Slots 0-1 hold the start per axis, 2-3 the placed extent, 4-5 the explicit bounds, 6 the
	 * tick countdown and 7 the axis-1 offset; readers return 0 while the array is absent.
	 */
	private short[] extentValues;
	
	/**
	 * Slots 0-1 hold the base insets, 2-3 the stretch insets, 4-5 the signed slot origin and 6-7
	 * the slot count, each per axis.
	 */
	private byte[] byteWeights;
	/**
	 * Slots 0-1 hold the alignment (slot index), 2-3 the priority, 4-5 and 6-7 the two margins, 8
	 * the sort index, 9 the value read by getDepth and 10 the axis-0 offset.
	 */
	private byte[] byteLimits;
	
	/**
	 * Bits: 0x1 enabled, 0x2 hides overlapped nodes, 0x4 sorts first, 0x8 children need sorting,
	 * 0x10 skips drawContent, 0x20 disposed, 0x40-0xF00 per-axis marks, 0x1000 laid out,
	 * 0x2000-0x10000 placement and redistribution per axis, 1<<17 a descendant is dirty,
	 * 0x40000-0x100000 ticking, 0x200000 redraw self, 0x400000 redraw descendants.
	 */
	private int flags;
	
	/**
	 * Slot 0 is the focused child, 1 the child buffer, 2-3 the per-axis slot arrays, and 4-7 (root
	 * only) the canvas, container, styles and dirty-region node.
	 */
	private Object[] attachments;
	/**
	 * Slot 0 is the parent, 1 the owning root, 2 the listener buffer and 3 the pool buffer.
	 */
	private Object[] references;
	
	//---------------------------------------------------
		
	public final LayoutNode setPool(Buffer data) {
		// Once set, releaseToPool returns this node to the buffer and dispose stops before tearing
		// the node down.
		setReference(3, data);
		return this;
	}
	
	/**
	 * Stores byte 9, the value that getDepth and findByDepth match against.
	 */
	public final LayoutNode setGravity(int level) {
		setByteLimit(9, level);
		return this; 
	}
	
	protected LayoutNode(boolean full) {
		// Bit 0x1 marks the node enabled; bit 0x10, taken from full, makes layoutChildren skip
		// drawContent for this node.
		setFlag(1, true);
		setFlag(16, full);
	}
	
	public LayoutNode() {
		setFlag(17, true);
	}
	
	/**
	 * Called children-first once a removed subtree has lost its owner reference, so getCanvas and
	 * related lookups throw here.
	 */
	protected void onReset() {
		
	}
	
	/**
	 * Called from dispose before the children are disposed and the state arrays are dropped.
	 */
	protected void onRemoved() {
		
	}
	
	/**
	 * Runs inside a clip of this node's rectangle, with the view shifted by the start minus the
	 * scroll offset; exceptions are reported and swallowed.
	 */
	protected void drawContent(GameMap canvas) {
		
	}
	
	protected void onAfterDraw(GameMap canvas) {
		
	}
	
	/**
	 * Called by tick when bit 0x80000 is set, or when bit 0x40000 is set and the node is enabled.
	 */
	protected void onTick(int elapsed) {
		
	}
	
	/**
	 * Called after the whole subtree has been given its owner, so getCanvas works here.
	 */
	protected void onPrepareDraw(GameMap canvas) {
		
	}
	
	/**
	 * Receives the codes passed to fireEvent, before any registered listener does.
	 */
	protected void onStateChange(byte event) {
		
	}
	
	private void setParentRef(LayoutNode node) {
		setReference(0, node);
	}
	
	/**
	 * Fallback for keyPressed when the focused child does not take the key.
	 */
	protected boolean canShrink(byte axis) {
		return false;
	}
	
	protected boolean canGrow(byte axis) {
		return false;
	}
	
	protected boolean handlesKey(char key) {
		return false;
	}
	
	/**
	 * The extent placeInSlot wrote, read unsigned.
	 */
	public final int getSpanEnd(byte axis) {
		return getExtentValue(2 + axis) & 0xffff;
	}
		
	public final int getStart(byte axis) {
		return getExtentValue(axis + 0);
	}
	
	public final int getAlignment(byte axis) {
		return getByteLimit(axis + 0);
	}
	
	public final int getTrailingSpace(byte axis) {
		return getByteLimit(axis + 4);
	}
	
	public final byte getPriority(byte axis) {
		return getByteLimit(axis + 2);
	}
	
	public final int getLeadingSpace(byte axis) {
		return getByteLimit(axis + 6);
	}
	
	/**
	 * Space by which the preferred size exceeds the placed extent; preferred 120 and extent 100
	 * give 20, and the scroll offset is clamped to this.
	 */
	public final int getFreeSpace(byte axis) {
		return Math.max(0, getPreferredSize(axis) - getSpanEnd(axis));
	}
	
	/**
	 * Extent left over once both insets are taken out, never below 0.
	 */
	public int getSlack(byte axis) {
		return Math.max(0, getSpanEnd(axis) - getTotalWeight(axis)); 
	}

	/**
	 * Side-0 marks; the parent counts them per slot and, when there is spare space, gives it only
	 * to marked slots.
	 */
	public final LayoutNode setFixedAxes(boolean hori, boolean vert) {
		setFlagSide((byte) 0, (byte) 0, hori);
		setFlagSide((byte) 1, (byte) 0, vert);
		return this; 
	}
	
	/**
	 * Side-2 marks; the parent uses them for negative slack, which is applied only when at most
	 * one slot is marked.
	 */
	public final LayoutNode setWrapAxes(boolean hori, boolean vert) {
		setFlagSide((byte) 0, (byte) 2, hori);
		setFlagSide((byte) 1, (byte) 2, vert);
		return this; 
	}
	
	/**
	 * The values are slot indices in the parent, clamped to -128..127.
	 */
	public final LayoutNode setAxisOffsets(int xpos, int ypos) {
		setPosition((byte) 0, xpos);
		setPosition((byte) 1, ypos);
		return this; 
	}
	
	/**
	 * Ends are inclusive, so 0..2 makes three slots starting at origin 0.
	 */
	public final LayoutNode setAxisSpans(int xpos1, int ypos1, int xpos2, int ypos2) {
		resizeSlots((byte) 0, xpos1, xpos2 - xpos1 + 1);
		resizeSlots((byte) 1, ypos1,  ypos2 - ypos1 + 1);
		return this;
	}
	
	/**
	 * The focus chain is asked first, deepest node first, so the top-level node gets the key
	 * before its ancestors.
	 */
	public final boolean keyPressed(int axis) {
		if ((attachments != null)) {
			LayoutNode child = ((LayoutNode) attachments[0]);
			if ((child != null) && child.keyPressed(axis)) {
				return true;
			}
		}
		
		try {
			return canShrink((byte) axis); 
		} catch (Throwable err) {
			throw Logger.wrapError(1264005208, err, getClass().getName());
		}
	}
	
	public final boolean keyReleased(int axis) {
		if ((attachments != null)) {
			LayoutNode child = ((LayoutNode) attachments[0]);
			if ((child != null) && child.keyReleased(axis)) {
				return true;
			}
		}
		
		try {
			return canGrow((byte) axis); 
		} catch (Throwable err) {
			throw Logger.wrapError(825835856, err, getClass().getName());
		}
	}
	
	/**
	 * The child is asked first; this node's handler runs only when the child declines, because of
	 * the short-circuit.
	 */
	public final boolean handlesKeyEvent(char key) {
		if ((attachments != null)) {
			LayoutNode child = ((LayoutNode) attachments[0]);
			return ((child != null) && child.handlesKeyEvent(key)) || (handlesKey(key)); 
		} else {
			return handlesKey(key);
		}
	}
	
	/**
	 * Without a size array the explicit bounds stand in for the preferred size.
	 */
	public int getPreferredSize(byte axis) {
		return (sizeOffsets != null) ? (sizeOffsets[0 + axis] & 0xffff) : (getOffsetAlt(axis));
	}
	
	/**
	 * Sum of this node's slot sizes on the axis, maintained by updateSlotSize.
	 */
	private int getPackedSize(byte axis) {
		return (sizeOffsets != null) ? (sizeOffsets[2 + axis] & 0xffff) : (0);
	}
	
	public final int getStretchWeight(byte axis) {
		return (byteWeights != null) ? ((byteWeights[2 + axis]) & 0xff) : (0);
	}
	
	public final int getBaseWeight(byte axis) {
		return (byteWeights != null) ? ((byteWeights[0 + axis]) & 0xff) : (0);
	}
	
	public int getTrailingWeight(byte axis) {
		return (byteWeights != null) ? ((byteWeights[6 + axis]) & 0xff) : (0);
	}
	
	public final int getTotalWeight(byte axis) {
		return (byteWeights != null) ? ((byteWeights[0 + axis] & 0xff) + (byteWeights[2 + axis] & 0xff)) : (0);
	}
	
	/**
	 * Not masked, because the slot origin may be negative after resizeSlots grows the array
	 * forward.
	 */
	public int getHalfOffset(byte axis) {
		return (byteWeights != null) ? (byteWeights[4 + axis]) : (0);
	}
	
	/**
	 * True when the scroll offset is below the free space, that is, when it can still move
	 * further.
	 */
	public boolean isUnderfilled(byte axis) {
		return (getLimit(axis) < getFreeSpace(axis)) ? (true) : (false); 
	}
	
	public boolean isOverfilled(byte axis) {
		return (getLimit(axis) > 0) ? (true) : (false); 
	}
	
	protected boolean hasFlag(int flag) {
		return ((flags & flag) != 0) ? (true) : (false);
	}
	
	/**
	 * Reads the buffer directly, so it never triggers the pending sort.
	 */
	public final int getChildCount() {
		Buffer children = ((Buffer) getAttachment(1));
		return (children != null) ? (children.getSize()) : (0);
	}
	
	public final int getOffsetAlt(byte axis) {
		return getExtentValue(4 + axis) & 0xffff;
	}
	
	public final int getDepth() {
		return (getByteLimit(9) & 0xff);
	}
	
	public final boolean isEnabled() {
		return hasFlag(0x0001);
	}
	
	public final boolean isLaidOut() {
		return hasFlag(0x1000);
	}
	
	private LayoutNode getFocusedChild() {
		return (LayoutNode) getAttachment(0);
	}
	
	private LayoutNode getOwnerNode() {
		return (LayoutNode) getReference(1);
	}
	
	public final LayoutNode getParent() {
		return (LayoutNode) getReference(0);
	}
	
	/**
	 * Fires event 3 only; it changes no marks.
	 */
	public final LayoutNode clearMarks() {
		fireEvent((byte) 3);
		return this;
	}
	
	public final int getIndex() {
		return getByteLimit(8); 
	}
	
	public final boolean isDetached() {
		return hasFlag(0x0020); 
	}
	
	/**
	 * Nodes with bit 0x4 come first and top-level nodes last; ties fall back to the sort index in
	 * byte 8.
	 */
	public final int compare(Object obj1, Object obj2) {
		LayoutNode node1 = (LayoutNode) obj1;
		LayoutNode node2 = (LayoutNode) obj2;

		if (node1.hasFlag(0x4)) {
			if (!node2.hasFlag(0x4)) {
				return -1;
			}
		} else if (node2.hasFlag(0x4)) {
			if (!node1.hasFlag(0x4)) {
				return 1;
			}
		} 
		
		if (node1.isTopLevel()) {
			if (!node2.isTopLevel()) {
				return 1;
			}
		} else if (node2.isTopLevel()) {
			if (!node1.isTopLevel()) {
				return -1;
			}		
		} 
						
		return Logger.compare(node1.getIndex(), node2.getIndex());
	}
	
	/**
	 * Needs an accessible no-argument constructor on the runtime class; the new node then receives
	 * this node's settings and cloned children.
	 */
	public final LayoutNode cloneNode() {
		LayoutNode instance;
		
		try {
			instance = (LayoutNode) getClass().newInstance();
		} catch (Exception err) {
			throw Logger.wrapFailure(1379031617, err);
		}
		
		copyStateTo(instance);
		return instance;
	}
	
	/**
	 * Fills the buffer with the node and then one clone for each loop step while i counts up to
	 * the buffer's object capacity, each tied to the buffer as its pool.
	 */
	public static Buffer populateList(Buffer buff, LayoutNode node) {
		int i = 1;
		buff.clear();
		buff.push(node.setPool(buff));
				
		while (i < buff.getObjectCapacity()) {
			buff.push(node.cloneNode().setPool(buff));
			i++;
		}
		
		return buff;
	}
	
	public final LayoutNode clearChildren() {
		while (getChildCount() > 0) {
			removeChildAt(0);
		}
		
		return this;
	}
	
	/**
	 * Returns false when no pool is set, so dispose goes on to tear the node down.
	 */
	private boolean releaseToPool() {
		if (getReference(3) != null) {
			((Buffer) getReference(3)).push(this);
			return true;
		} else {
			return false;
		}
	}
	
	public final boolean hasOwner() {
		return (getOwnerNode() != null) ? (true) : (false);
	}
	
	private boolean hasParent() {
		return (getReference(0) != null) ? (true) : (false);
	}
	
	/**
	 * True for a parentless node or when the parent's focus points here, meaning this node is on
	 * the focus chain.
	 */
	private boolean isLinkedToParent() {
		LayoutNode sibling = getParent();
		return (sibling == null) || (sibling.getFocusedChild() == this);
	}
	
	/**
	 * Absolute position: each ancestor adds its own position plus its base inset minus its scroll
	 * offset. A child at 5 inside a parentless node at 10 with inset 2 and offset 0 ends up at 17.
	 */
	public final int getTotalSize(byte axis) {
		int start = getStart(axis);
		LayoutNode sibling = getParent();
		
		if (sibling != null) {
			start += sibling.getTotalSize(axis) + 
				sibling.getBaseWeight(axis) - 
				sibling.getLimit(axis); 			
		} 
		
		return start;
	}
	
	public final boolean hasLeftMark(byte axis) {
		return hasFlag((axis == 0) ? (0x0040) : (0x0080)); 
	}
	
	public final boolean hasRightMark(byte axis) {
		return hasFlag((axis == 0) ? (0x0400) : (0x0800)); 
	}
	
	public final boolean hasTopMark(byte axis) {
		return hasFlag((axis == 0) ? (0x0100) : (0x0200)); 
	}
	
	/**
	 * Climbs to the topmost ancestor and disposes the whole tree from there.
	 */
	public void detachFromRoot() {
		LayoutNode node = this;
		
		while (node.getParent() != null) {
			node = node.getParent();
		}
		
		node.dispose();
	}
	
	private Object[] getChildArray() {
		Buffer children = (getChildBuffer());
		return (children == null) ? (null) : (children.objects); 
	}
	
	/**
	 * Sorting is deferred until the buffer is next read through here; anything that changes sort
	 * order only sets bit 0x8.
	 */
	private Buffer getChildBuffer() {
		Buffer objects = ((Buffer) getAttachment(1));
		
		if (hasFlag(0x0008)) {
			if (objects != null) {
				objects.sort(this);
			}
			
			setFlag(0x0008, false);
		}
		
		return objects;
	}
	
	/**
	 * Mode 0 clears both tick bits, mode 1 ticks while enabled, mode 2 always ticks; modes 1 and 2
	 * leave the other bit untouched, and other values change nothing.
	 */
	public LayoutNode setJustify(byte mode) {
		switch (mode) {
		case 0:
			setFlag(0x080000, false);
			setFlag(0x040000, false);
			
			if (hasParent()) {
				getParent().markTicking(false);
			}
			
			break;
		case 1:
			setFlag(0x040000, true);
			
			if (hasParent()) {
				getParent().markTicking(true);
			}
			
			break;
		case 2:
			setFlag(0x080000, true);
	
			if (hasParent()) {				
				getParent().markTicking(true);
			}
			
			break;
		}
		
		return this;
	}
	
	/**
	 * Drops the previous focus subtree, then recursively makes each ancestor focus this branch, so
	 * the chain runs unbroken from the root down.
	 */
	private void focusChild(LayoutNode child) {
		LayoutNode focused = getFocusedChild();
		
		if ((focused != null) && (focused != child)) {
			focused.attachToRoot(false);
		}
		
		setAttachment(0, child);
		
		if (hasParent()) {
			getParent().focusChild(this);
		} 
	}
	
	/**
	 * When recursing, ancestors get bit 1<<17 and the climb stops at the first ancestor that has
	 * it already, so a marked node is assumed to have marked ancestors.
	 */
	private void propagateFlag(int flags, boolean recurse) {
		LayoutNode node = this;
		node.setFlag(flags, true);
		if (recurse) {
			node = (node).getParent();
			while ((node != null) && ((node.flags & (1 << 17)) == 0)) {
				node.setFlag((1 << 17), true);
				node = (node).getParent();
			}
				
		}
	}
	
	/**
	 * Each slot is three shorts: size, cumulative end position, and mark counts with side 0 in the
	 * high byte and side 2 in the low byte.
	 */
	private void setSlotPosition(byte axis, int slot, int value) {
		((short[]) attachments[2 + axis])[slot * 3 + 1] = (short) value;
	}
	
	private int getSlotSize(byte axis, int slot) {
		return ((short[]) attachments[2 + axis])[slot * 3] & 0xffff;
	}
	
	/**
	 * Any nonzero side reads the low byte; side 0 reads the high byte.
	 */
	private int getSlotValue(byte axis, byte side, int slot) {
		int value = ((short[]) attachments[2 + axis])[slot * 3 + 2] & 0xffff;
		return (side != 0) ? (value & 0xff) : (value >> 8);
	}
	
	private void setFlag(int flag, boolean state) {
		if (state) {
			flags |= flag;
		} else {
			flags &= ~flag;
		}
	}
	
	/**
	 * Each setter returns true only when the stored value changes, and callers use that to decide
	 * whether to mark dirty.
	 */
	private boolean setSizeOffset(int slot, int value) {
		if (sizeOffsets == null) { 
			sizeOffsets = new short[4];
		}
		
		if (sizeOffsets[slot] != (short) value) {
			sizeOffsets[slot] = (short) value;
			return true;
		} 
		
		return false;
	}
	
	/**
	 * A zero write does not allocate the array, since reads of an absent array already give 0.
	 */
	private boolean setExtentValue(int slot, int value) {
		if (extentValues == null) { 
			if (value != 0) {
				extentValues = new short[8];
			} else {
				return false;
			}
		}
		
		if (extentValues[slot] != (short) value) {
			extentValues[slot] = (short) value;
			return true;
		} 
		
		return false;
	}
	
	private boolean setByteLimit(int slot, int value) {
		if (byteLimits == null) { 
			if (value != 0) {
				byteLimits = new byte[11];
			} else {
				return false;
			}
		}
		
		if (byteLimits[slot] != (byte) value) {
			byteLimits[slot] = (byte) value;
			return true;
		} else {
			return false;
		}
	}
	
	private boolean setByteWeight(int slot, int value) {
		if (byteWeights == null) { 
			 byteWeights = new byte[8];
		}
		
		if (byteWeights[slot] != (byte) value) {
			byteWeights[slot] = (byte) value;
			return true;
		} else {
			return false;
		}
	}
	
	private void setAttachment(int slot, Object value) {
		if (attachments == null) { 
			attachments = new Object[4];
		}
		
		attachments[slot] = value;
	}
	
	/**
	 * A null write does not allocate the array, since reads of an absent array already give null.
	 */
	private void setReference(int slot, Object value) {
		if (references == null) {
			if (value == null) {
				return;
			} else {
				references = new Object[4];
			}
		}
		
		references[slot] = value;
	}
	
	/**
	 * Throws a state error when the node has no owner or the owner has no canvas.
	 */
	public final GameMap getCanvas() {
		LayoutNode owner = getOwnerNode();
		GameMap obj = (owner == null) ? (null) : ((GameMap) owner.getAttachment(4));
		
		if (obj == null) {
			throw Logger.stateError(1481328449);
		}
		
		return obj;
	}
	
	public final GameClient getContainer() {
		LayoutNode holder = getOwnerNode();
		
		if (holder != null) {
			GameClient client = ((GameClient) holder.getAttachment(5));
			
			if (client == null) {
				throw Logger.stateError(1480083000);
			}
			
			return client;
		} else {
			throw Logger.stateError(844318542);
		}
	}
	
	public final Context getStyles() {
		LayoutNode owner = getOwnerNode();
		
		if (owner == null) { 
			throw Logger.stateError(1145262150);
		}
		
		Context context = ((Context) owner.getAttachment(6));

		if (context == null) {
			throw Logger.stateError(1180251481);
		}

		return context; 
	}
	
	/**
	 * Repeats the pass on the root while dirty bits remain, because work done during a pass,
	 * including event callbacks, can set them again.
	 */
	public LayoutNode clearPending() {
		LayoutNode node = (getOwnerNode());

		if (node != null) {
			while ((node.flags & FLAG_DIRTY_MASK) != 0) {
				node.applyChanges(null);
			}
		}
	
		return this;
	}
	
	public final LayoutNode detachNode() {
		LayoutNode parent = getParent();
		
		if (parent != null) {
			parent.removeChild(this);
		}
		
		return this;
	}
	
	/**
	 * The non-short-circuit | makes both writes happen; the axis-0 pair is top and left, and the
	 * axis-1 pair is bottom and right.
	 */
	public final LayoutNode setMargins(int top, int bottom, int left, int right) {
		LayoutNode sibling = getParent();
		
		if ((setByteLimit(4, (byte) Logger.clamp(top, -0x80, 0x7f)) | 
			setByteLimit(6, (byte) Logger.clamp(left, -0x80, 0x7f))) && 
			(sibling != null)) {
			
			int align = getAlignment((byte) 0);
			sibling.updateSlotSize((byte) 0, align, this, false);
			propagateFlag(0x2000, true);
		}
		
		if ((setByteLimit(5, (byte) Logger.clamp(bottom, -0x80, 0x7f)) | 
			setByteLimit(7, (byte) Logger.clamp(right, -0x80, 0x7f))) && 
			(sibling != null)) {
							
			int align = getAlignment((byte) 1);
			sibling.updateSlotSize((byte) 1, align, this, false);
			propagateFlag(0x4000, true);
		} 
	
		return this;
	}
	
	/**
	 * Values are clamped to 0..255; either changed inset recomputes the preferred size and marks
	 * the parent chain for redistribution.
	 */
	public final LayoutNode setInsets(int minw, int minh, int maxw, int maxh) {
		boolean updateW = false;
		boolean updateH = false;
		
		updateW = setByteWeight((byte) 0, Logger.clamp(minw, 0, 0xff)) | setByteWeight((byte) 2, Logger.clamp(maxw, 0, 0xff));
		updateH |= setByteWeight((byte) 1, Logger.clamp(minh, 0, 0xff)) | setByteWeight((byte) 3, Logger.clamp(maxh, 0, 0xff));
		
		if (updateW) {
			updatePreferredSize((byte) 0);
			propagateFlag(0x008000, true);
		}

		if (updateH) {
			updatePreferredSize((byte) 1);
			propagateFlag(0x010000, true);
		}
		
		return this;
	}
	
	/**
	 * -1 leaves an axis alone; 0xa000 and 0x14000 set both the placement and the redistribution
	 * bits for the axis.
	 */
	public final LayoutNode setBounds(int pwidth, int pheight) {
		if ((pwidth != -1) && setExtentValue(4, (short) Logger.clamp(pwidth, 0, 65535))) {
			updatePreferredSize((byte) 0);
			propagateFlag(0x00a000, true);
		}
		
		if ((pheight != -1) && setExtentValue(5, (short) Logger.clamp(pheight, 0, 65535))) {
			updatePreferredSize((byte) 1);
			propagateFlag(0x014000, true);
		}
		
		return this;
	}
	
	/**
	 * Priorities choose placement within a slot: 0 centres, 2 aligns to the end, and any other
	 * value aligns to the start.
	 */
	public final LayoutNode setStyleFlags(byte flag0, byte flag1) {
		if (setByteLimit(2, flag0)) {
			propagateFlag(0x2000, true);
		}
		
		if (setByteLimit(3, flag1)) {
			propagateFlag(0x4000, true);
		}
		
		return this;
	}
	
	/**
	 * Writes the sort index used by compare and asks the parent to re-sort.
	 */
	public final LayoutNode setDepth(int value) {		
		if (setByteLimit(8, value)) {
			LayoutNode sibling = getParent();
			
			if (sibling != null) {
				sibling.setFlag(0x0008, true);
			}
		}
		
		return this;
	}
	
	public final LayoutNode removeChild(LayoutNode node) {
		Buffer children = getChildBuffer();
		
		if (children != null) {
			int index = children.indexOf(node);
			
			if (index != -1) {
				removeChildAt(index);
			}
		}
			
		return this;
	}
	
	/**
	 * Starts a countdown that tick lowers by the elapsed time; a positive value also switches the
	 * node to always tick.
	 */
	public final LayoutNode setWeight(int value) {
		setExtentValue(6, (short) value);
		if (value > 0) {
			setJustify((byte) 2);
		}
		return this;		
	}
		
	public final LayoutNode setEnabled(boolean state) {
		if (hasFlag(0x0001) != state) {
			setFlag(0x0001, state);
			updateLaidOut();
		}

		return this;
	}
	
	/**
	 * Changes sort order and the edge where refreshLayout stops climbing, so it refreshes and
	 * re-sorts the parent.
	 */
	public final LayoutNode setExpanded(boolean state) {
		if (hasFlag(0x0004) != state) {
			setFlag(0x0004, state);
			refreshLayout();
			
			if (hasParent()) {
				getParent().setFlag(0x0008, true);
			}
		}

		return this;		
	}
	
	/**
	 * Turning it on while the node is laid out disables overlapping wrapping nodes at once.
	 */
	public final LayoutNode setWrapping(boolean state) {
		if (hasFlag(0x0002) != state) {
			setFlag(0x0002, state);
			
			if (state && hasFlag(0x1000) && hasParent()) {
				hideOverlapped(getParent(), this);
			}
		}
		
		return this;
	}
		
	/**
	 * A pooled node is only unlinked or returned to its pool and keeps its state; otherwise it is
	 * torn down and marked with 0x20, so a second call does nothing.
	 */
	public final void dispose() {
		if (!isDetached()) {
			if (!hasParent()) {
				if (releaseToPool()) {
					return;
				}
			} else {
				getParent().removeChild(this);
				
				if (getReference(3) != null) {
					return;
				}
			}
			onRemoved();
			
			// Each child's dispose removes it from this buffer, so the count drops and the loop
			// ends.
			while (getChildCount() > 0) {
				getChild(0).dispose();
			}
			
			fireEvent((byte) 2);
			
			byteLimits = null;
			extentValues = null;
			references = null;
			byteWeights = null;
			sizeOffsets = null;
			attachments = null;
			setFlag(0x0020, true);
		}
	}
	
	/**
	 * The root counts as laid out when it has an owner; every other node follows its parent.
	 */
	private void updateLaidOut() {
		boolean state;
		if (hasParent()) {
			state = getParent().isLaidOut();
		} else {
			state = hasOwner();
		}
		
		updateLayoutState(state);
	}

	/**
	 * True for the deepest node of the focus chain in an owned tree.
	 */
	public final boolean isTopLevel() {
		return isLinkedToParent() && (getAttachment(0) == null) && hasOwner();
	}
	
	/**
	 * Scroll offset, stored in byte 10 for axis 0 and in short 7 for axis 1; layoutChildren
	 * subtracts it when drawing.
	 */
	public final int getLimit(byte axis) {
		return (axis == 0) ? (getByteLimit(10) & 0xff) : (getExtentValue(7) & 0xffff);
	}
	
	/**
	 * Re-clamps the offset to 0..getFreeSpace after a size change, so a shrink of content pulls
	 * the offset back.
	 */
	private void updateBounds(byte axis) {
		if (axis == 0) {
			if (setByteLimit(10, (byte) Logger.clamp(getByteLimit(10) & 0xff, 0, getFreeSpace((byte) 0)))) {
				refreshLayout();
			}
			
			clearMarks();
		} else {
			if (setExtentValue(7, (short) Logger.clamp(getExtentValue(7) & 0xffff, 0, getFreeSpace((byte) 1)))) {
				refreshLayout();
			}

			clearMarks();
		}
	}
	
	/**
	 * -1 skips an axis, and each new offset is clamped to the free space.
	 */
	public final LayoutNode setSizeRange(int maxx, int maxy) {
		int b0 = (maxx == -1) || !setByteLimit(10, (byte) Logger.clamp(maxx, 0, getFreeSpace((byte) 0))) ? (0) : (1);
		int b1 = (maxy == -1) || !setExtentValue(7, (short) Logger.clamp(maxy, 0, getFreeSpace((byte) 1))) ? (0) : (1);
		
		if ((b0 | b1) != 0) {
			refreshLayout();
			clearMarks();
		}
		
		return this;
	}
	
	/**
	 * Each right mark is flipped only when it differs from the request, so the call sets the marks
	 * to the given values.
	 */
	public final LayoutNode toggleFlagsXor(boolean netw, boolean neth) {
		int b0 = hasFlag(0x0400) != netw ? (1) : (0);
		int b1 = hasFlag(0x0800) != neth ? (1) : (0);
		
		if (b0 != 0) {
			flags ^= 0x0400;
			propagateFlag(0x2000, true);
		}

		if (b1 != 0) {
			flags ^= 0x0800;
			propagateFlag(0x4000, true);
		}
		
		return this;
	}
	
	/**
	 * Makes a root that owns itself, uses the canvas view size as its bounds and puts itself at
	 * the top of its focus chain.
	 */
	public LayoutNode(Context context, GameMap canvas, GameClient container) {
		this();
		
		if (context == null) {
			throw Logger.argumentError(1196251443);
		}
		
		if (container == null) {
			throw Logger.argumentError(1128942936);
		}
		
		setReference(1, this);
		attachments = new Object[8];
		setAttachment(4, canvas);
		setAttachment(5, container);
		setAttachment(6, context);
		setFlag(0x1000, true);
		
		setBounds(canvas.getViewWidth(), canvas.getViewHeight());
		attachToRoot(true);
	}

	public final void addListener(ActionListener listener) {
		Buffer buffer = ((Buffer) getReference(2));

		if (buffer == null) {
			buffer = new Buffer(2);
			setReference(2, buffer);
		}

		buffer.push(listener);
	}
	
	public final LayoutNode reserveChildren(int amount) {
		Buffer buffer = ((Buffer) getAttachment(1));
		
		if (buffer == null) {
			setAttachment(1, new Buffer(amount));
		} else {
			buffer.ensureObjectCapacity(amount);
		}
		
		return this;
	}
	
	public final LayoutNode getChild(int index) {
		Buffer buffer = getChildBuffer();
		return (buffer != null) ? ((LayoutNode) buffer.objectAt(index)) : (null);
	}
	
	private Object getAttachment(int slot) {
		return (attachments != null) ? (attachments[slot]) : (null);
	}
	
	private Object getReference(int slot) {
		return (references != null) ? (references[slot]) : (null);
	}
	
	private byte getByteLimit(int index) {
		return (byteLimits != null) ? (byteLimits[index]) : (0);
	}
	
	private short getExtentValue(int index) {
		return (extentValues != null) ? (extentValues[index]) : (0);
	}
	
	private int getSlotPosition(byte axis, int slot) {
		return (slot >= 0) ? (((short[])attachments[axis + 2])[slot * 3 + 1]) : (0);
	}
	
	/**
	 * A child that grows past the slot size becomes the new maximum directly. A shrink or removal
	 * rescans all siblings with that alignment. Slot 20 with a child shrinking from 20 to 10 and a
	 * sibling at 15 gives 15, and the packed size drops by 5.
	 */
	private void updateSlotSize(byte axis, int align, LayoutNode child, boolean removal) {
		int pos = getSlotSize(axis, align - getHalfOffset(axis));
		int size = child.getPreferredSize(axis) + child.getTrailingSpace(axis) + child.getLeadingSpace(axis);
		
		if (removal || (size <= pos)) {
			Object[] nodes = getChildArray();
			size = 0;
			
			for (int i = 0, l = getChildCount(); i < l; i++) {
				LayoutNode node = ((LayoutNode) nodes[i]);
				if (node.getAlignment(axis) == align) {
					size = Math.max(size, node.getPreferredSize(axis) + node.getTrailingSpace(axis) + node.getLeadingSpace(axis));
				}
			}
		}
		
		if (pos != size) {
			setSizeOffset(2 + axis, ((sizeOffsets != null) ? (sizeOffsets[2 + axis]) : (0)) + size - pos);
			((short[])attachments[axis + 2])[(align - getHalfOffset(axis)) * 3] = (short) size;
			updatePreferredSize(axis);
			propagateFlag((axis == 0) ? (0x008000) : (0x010000), true);
		}
	}
	
	/**
	 * Distributes the slack, or the negative slack, over marked slots and stores each slot's
	 * cumulative end position.
	 */
	private void redistribute(byte axis) {
		if (getChildCount() > 0) {
			Object[] nodes = getChildArray();
			// Inner extent minus content minus insets; a negative result switches to the side-2
			// marks.
			int slack = getSpanEnd(axis) - getPackedSize(axis) - getTotalWeight(axis);
			
			int side = (slack >= 0) ? (0) : (2);
			int slots = 0;
			
			for (int pos = 0, l = getTrailingWeight(axis); pos < l; pos++) {
				if (getSlotValue(axis, (byte) side, pos) > 0) {
					slots++;
				}		
			}
			
			// negative slack is only applied when at most one slot can take it
			if ((side != 2) || (slots <= 1)) {
				int quot, reserve, step;
				
				// Slack 10 over three marked slots gives quot 3 and reserve 1, so the first marked
				// slot gets 4 and the others 3. Sizes 20, 30 and 10 then end at 24, 57 and 70.
				if (slots > 0) {
					quot = slack / slots;
					reserve = slack % slots;
					step = Logger.sign(reserve);
				} else {
					quot = 0;
					step = 0;
					reserve = 0;
				}

				int childPos = 0;
				
				// changed slots hold the complement of their position until the children are marked
				for (int pos = 0, l = getTrailingWeight(axis); pos < l; pos++) {
					childPos += getSlotSize(axis, pos);
					
					if ((slots > 0) && (getSlotValue(axis, (byte) side, pos) > 0)) {
						childPos += quot;
	
						// Only a positive remainder is handed out; with a single slot the
						// remainder is always 0.
						if (reserve > 0) {
							childPos += step;
							reserve -= step;
						}		
					}
					
					if (childPos != getSlotPosition(axis, pos)) {
						setSlotPosition(axis, pos, ~childPos);
					}		
				}
				
				int offs = getHalfOffset(axis);
				for (int i = 0, l = getChildCount(); i < l; i++) {
					LayoutNode node = ((LayoutNode) nodes[i]);
					
					int pos = node.getAlignment(axis) - offs;
					
					// A child's slot spans from the previous slot's end to its own, so a change to
					// either end needs a new placement.
					if (((pos > 0) && (getSlotPosition(axis, pos - 1) < 0)) || (getSlotPosition(axis, pos) < 0)) {
						node.propagateFlag((axis == 0) ? (0x002000) : (0x004000), false);
					}
				}
				
				// Restores the complemented positions now that the children are marked.
				for (int pos = 0, l = getTrailingWeight(axis); pos < l; pos++) {
					int value = getSlotPosition(axis, pos);
					if (value < 0) {
						setSlotPosition(axis, pos, ~value);
					}
				}
			}
		}
	}
	
	/**
	 * Redraw pass. Bits 0x200000 and 0x400000 are read and then cleared; a redraw of a parent
	 * forces its children to redraw too.
	 */
	private boolean layoutChildren(boolean relayout) {
		boolean dirty = hasFlag(0x400000);
		relayout |= hasFlag(0x200000);
		
		setFlag(FLAG_VISIBLE_MASK, false);
		
		if (isLaidOut() && (dirty || relayout)) {
			int startX = getStart((byte) 0);
			int startY = getStart((byte) 1);
			int maxX = getSpanEnd((byte) 0);
			int maxY = getSpanEnd((byte) 1);
			GameMap canvas = getCanvas();
					
			// The push is always matched by popClip, even when setClipRect reports nothing to
			// draw.
			if (relayout && !hasFlag(0x0010)) {			
				if (canvas.pushViewport().setClipRect(startX, startY, maxX, maxY, (byte) 0)) {
					int dx = getLimit((byte) 0);
					int dy = getLimit((byte) 1);
					canvas.moveView(startX - dx, startY - dy, (byte) 1);
					
					try {
						drawContent(canvas);
					} catch (Throwable err) {
						Logger.report((byte) 1, 1479618899, getClass().getName(), err);
					}
	
					canvas.moveView(-startX + dx, -startY + dy, (byte) 1);
				}
	
				canvas.popClip();
			}
			
			int l = getChildCount();
			if (l > 0) {
				// Children are clipped to the area inside the insets and shifted by the inner
				// origin minus the scroll offset.
				if (canvas.pushViewport().setClipRect(startX + getBaseWeight((byte) 0), startY + getBaseWeight((byte) 1), maxX - getTotalWeight((byte) 0), maxY - getTotalWeight((byte) 1), (byte) (0))) {
					int dx = startX + getBaseWeight((byte) 0) - getLimit((byte) 0);
					int dy = startY + getBaseWeight((byte) 1) - getLimit((byte) 1);
					canvas.moveView(dx, dy, (byte) 1);
					Object[] nodes = getChildArray();
					
					for (int i = 0; i < l; i++) {
						((LayoutNode) nodes[i]).layoutChildren(relayout);
					}
					
					canvas.moveView(-dx, -dy, (byte) 1);
				}
				
				canvas.popClip();
			}
		}

		return relayout;
	}
	
	/**
	 * Exceptions from onTick are wrapped and rethrown, unlike drawContent; children are visited
	 * only while bit 0x100000 says some descendant ticks.
	 */
	public final void tick(int elapsed) {
		short limit = getExtentValue(6);
		
		if (limit > 0) {
			short value = (short) (limit - (short) elapsed);
			// The countdown fires event 1 once and stops at 0.
			if (value <= 0) {
				fireEvent((byte) 1);
				value = 0;
			}
			setExtentValue(6, value);
		}
	
		if (hasFlag(0x080000) || (hasFlag(0x040000) && hasFlag(0x0001))) {
			try {
				onTick(elapsed);
			} catch (Throwable err) {
				throw Logger.wrapError(1313755731, err, getClass().getName());
			}
		}
		
		if (hasFlag(0x100000)) {
			Object[] queue = getChildArray();
			for (int i = 0, l = getChildCount(); i < l; i++) {
				((LayoutNode) queue[i]).tick(elapsed);
			}
		}
	}
	
	/**
	 * Layout pass, run top-down. ctx is the parent, or null at the root. Bit 1<<17 makes sure
	 * every ancestor of a dirty node is entered.
	 */
	private void applyChanges(LayoutNode ctx) {		
		if ((flags & FLAG_DIRTY_MASK) != 0) {
			int b0 = 0, b1 = 0;
			
			if (hasFlag(0x002000)) {
				b0 |= placeInSlot(ctx, (byte) 0);
			}
			
			// Placement runs before redistribution, because this node's new extent feeds the slack
			// its slots share.
			if ((b0 != 0) || hasFlag(0x8000)) {
				redistribute((byte) 0);
			}
				
			if (hasFlag(0x004000)) {
				b1 |= placeInSlot(ctx, (byte) 1);
			} 
			
			if ((b1 != 0) || hasFlag(0x010000)) { 
				redistribute((byte) 1);
			}
			
			setFlag(FLAG_DIRTY_MASK, false);
			
			// Event 4 when the axis-0 extent changed in this pass, otherwise event 6.
			if ((b0 & 0x2) == 0) {
				fireEvent((byte) 6);
			} else {
				fireEvent((byte) 4);
			}
			
			if ((b0 | b1) != 0) {
				refreshLayout();
			}
	
			Object[] addresses = getChildArray();
			
			for (int i = 0, l = getChildCount(); i < l; i++) {
				((LayoutNode) addresses[i]).applyChanges(this);
			}
		}
	}
	
	/**
	 * refreshLayout does nothing unless the node is laid out, so it runs before bit 0x1000 is
	 * cleared and after it is set.
	 */
	private void updateLayoutState(boolean collapsed) {
		boolean state = collapsed && hasFlag(0x0001);

		if (isLaidOut() != state) {
				
			if (!state) {
				refreshLayout();
			}		
				
			setFlag(0x1000, state);
			
			if (state) {			
				if (hasFlag(0x0002) && hasParent()) {
					hideOverlapped(getParent(), this);
				}
				
				refreshLayout();
			} else {
				attachToRoot(false);
			}
			
			fireEvent((byte) 5);
		}
		
		Object[] nodes = getChildArray();
		for (int i = 0, l = getChildCount(); i < l; i++) {
			((LayoutNode) nodes[i]).updateLayoutState(state);
		}
	}
	
	/**
	 * Called twice on removal: first pass clears owner references children-first, second runs
	 * onReset on the now ownerless subtree.
	 */
	private void propagateValidity(boolean root) {
		Object[] nodes = getChildArray();
		for (int i = 0, l = getChildCount(); i < l; i++) {
			((LayoutNode) nodes[i]).propagateValidity(root);
		}
			
		if (!root) {
			onReset();
		} else {
			setReference(1, null);
		}
	}
	
	private void propagateDraw(GameMap canvas) {
		Object[] nodes = getChildArray();
		for (int i = 0, l = getChildCount(); i < l; i++) {
			((LayoutNode) nodes[i]).propagateDraw(canvas);
		}
	
		onAfterDraw(canvas);
	}
	
	/**
	 * The owner is set before recursing, so every node in the subtree can reach the canvas when
	 * the hooks run after its children.
	 */
	private void propagateEnter(LayoutNode root, GameMap canvas) {
		setReference(1, root);
		
		Object[] nodes = getChildArray();
		for (int i = 0, l = getChildCount(); i < l; i++) {
			((LayoutNode) nodes[i]).propagateEnter(root, canvas);
		}
		
		onPrepareDraw(canvas);
		onAfterDraw(canvas);
	}
	
	/**
	 * Climbs while the context is not wrapping, each time excluding the branch it came from, then
	 * checks the other children against this node.
	 */
	private void hideOverlapped(LayoutNode ctx, LayoutNode exclude) {
		if (!ctx.hasFlag(0x0002) && ctx.hasParent()) {
			hideOverlapped(ctx.getParent(), ctx);
		}
		
		Object[] nodes = ctx.getChildArray();
		LayoutNode node;
		
		for (int i = 0, l = ctx.getChildCount(); i < l; i++) if ((node = ((LayoutNode) nodes[i])) != exclude) {
			hideSubtree(node);
		}
	}
	
	/**
	 * Marks for redraw the nearest ancestor with bit 0x4, or the root, and later siblings sharing
	 * its slot, since they draw over it.
	 */
	public final void refreshLayout() {
		if (hasOwner() && isLaidOut()) {
			LayoutNode node = this, edge;
			
			do {
				edge = node;
			} while (!edge.hasFlag(0x0004) && (node = edge.getParent()) != null);
			
			// Ancestors of the edge only get the descendant-redraw bit, so layoutChildren walks
			// down to it without redrawing them.
			node = edge.getParent();
			while (node != null) {
				node.setFlag(0x0400000, true);
				node = node.getParent();
			}
			
			edge.setFlag(0x0200000, true);
			
			LayoutNode canvas = (getOwnerNode()), check;

			// One edge becomes the dirty region; a second, different edge widens the region to the
			// whole root.
			if ((check = ((LayoutNode) canvas.getAttachment(7))) != null) {
				if (check != edge) {
					canvas.setAttachment(7, canvas);
				}
			} else {
				canvas.setAttachment(7, edge);
			}
			
			do {
				node = edge.getParent();
				
				if (node != null) {
					int a0 = edge.getAlignment((byte) 0);
					int a1 = edge.getAlignment((byte) 1);
					LayoutNode sibling;
					Object[] queue = node.getChildArray();
					Buffer children = node.getChildBuffer();
					int pos = (children != null) ? (children.indexOf(edge)) : (-1);
					
					for (int i = pos + 1, l = node.getChildCount(); i < l; i++) {
						if ((sibling = ((LayoutNode) queue[i])).isLaidOut() && 
							(sibling.getAlignment((byte) 0) == a0) &&
							(sibling.getAlignment((byte) 1) == a1)) {
						
							sibling.setFlag(0x0200000, true);
						}
					}
				}
				
				if (node == null) {
					break;
				}
				
				edge = node;
			} while (true);
		} 
	}
	
	/**
	 * Resizes the root to the view, applies pending layout, then redraws the flagged nodes clipped
	 * to the recorded region; layout has to finish before drawing so positions are current.
	 */
	public final void syncWithCanvas() {
		LayoutNode root = getOwnerNode();
		
		if ((root != null) && root.isLaidOut()) {
			GameMap canvas = root.getCanvas();
			boolean resize;
			if ((resize = ((canvas.getViewWidth() != root.getOffsetAlt((byte) 0)) || 
				(canvas.getViewHeight() != root.getOffsetAlt((byte) 1))))) {
				
				root.setBounds(canvas.getViewWidth(), canvas.getViewHeight());
			}
			
			clearPending();
	
			if (root.hasFlag(FLAG_VISIBLE_MASK)) {
				LayoutNode sibling = ((LayoutNode) root.getAttachment(7));
				root.setAttachment(7, null);
				
				canvas.loadAssets();
				if (canvas.consumeChanged()) {				
					root.propagateDraw(canvas);
				}
				
				// Clips to the dirty node's absolute position and extent.
				if (sibling != null) {
					canvas.setClipRect(
						sibling.getTotalSize((byte) 0), 
						sibling.getTotalSize((byte) 1), 
						sibling.getSpanEnd((byte) 0), 
						sibling.getSpanEnd((byte) 1), (byte) 1
					);
				}
				
				root.layoutChildren(resize);
				canvas.flushDirty();
			}
			
		}
	}
	
	/**
	 * Result bit 0x2 means the extent changed and 0x1 the start. Slot 20..70 with margins 5 and 5
	 * leaves 40; a preferred size of 30 with priority 0 gives extent 30 and start 30.
	 */
	private int placeInSlot(LayoutNode ctx, byte axis) {
		int index = getAlignment(axis); 
		int value = 0;
		int preferred, packed;
		
		if (ctx != null) {
			// Slot -1 reads as position 0, so the first slot starts at 0.
			packed = ctx.getSlotPosition(axis, index - ctx.getHalfOffset(axis) - 1);
			preferred = ctx.getSlotPosition(axis, index - ctx.getHalfOffset(axis)) - packed;
		} else {
			preferred = getPreferredSize(axis);
			packed = 0;
		}
						
		int start = packed + getTrailingSpace(axis);
		int slack = preferred - getTrailingSpace(axis) - getLeadingSpace(axis);
		
		int limit;
		
		// A right-marked node fills all the room left after its margins.
		if (!hasRightMark(axis)) {
			limit = Math.min(slack, getPreferredSize(axis));
			
			slack -= limit;
			byte priority = getPriority(axis);
			if (priority != 0) {
				if (priority == 2) {
					start += slack;
				}
			} else {
				start += slack >> 1;
			}
		} else {
			limit = slack;
		}

		if (setExtentValue(2 + axis, limit)) {
			updateBounds(axis); 
			value |= 0x2;
		} 

		if (setExtentValue(0 + axis, start)) {
			value |= 0x1;
		} 
		
		return value;
	}

	/**
	 * Only a real change updates the parent's mark count, keeping the count equal to the number of
	 * marked children.
	 */
	private void setFlagSide(byte axis, byte side, boolean state) {
		LayoutNode sibling = getParent();
		int mask;
		
		if (axis == 0) {
			mask = (side == 0) ? (0x0040) : (0x0100); 
		} else {
			mask = (side == 0) ? (0x0080) : (0x0200);
		}
		
		int changed = (hasFlag(mask) == state) ? (0) : (1);
		if (changed != 0) {
			flags ^= mask;
			
			if (sibling != null) {
				sibling.updateSlot(axis, side, getAlignment(axis), state);
			}
		}
	}
	
	private void updateSlot(byte axis, byte side, int index, boolean state) {
		index -= getHalfOffset(axis);
				
		int value = getSlotValue(axis, side, index);
		// A redistribution is needed only when the count moves between 0 and 1, since redistribute
		// checks only whether the count is positive.
		if ((state && (value++ == 0)) || (!state && (--value == 0))) {
			propagateFlag((axis != 0) ? (0x010000) : (0x008000), true);
		}
		
		index = index * 3 + 2;
		short[] array = (short[])attachments[2 + axis];
		array[index] = (side != 0) ?	((short) (((array)[index] & 0xff00) + (value & 0xff))) :
										((short) (((array)[index] & 0xff) + (value << 8))); 
	}
	
	/**
	 * Makes sure the slots cover index..index+amount-1. With origin 0 and three slots, index -2
	 * and amount 1 give size1 2 and size2 0, so the origin becomes -2 and the count 5.
	 */
	private void resizeSlots(byte axis, int index, int amount) {
		if (getAttachment(2 + axis) != null) { 
			int size1 = Math.max(0, getHalfOffset(axis) - index);
			int size2 = Math.max(0, index + amount - getHalfOffset(axis) - getTrailingWeight(axis));
			
			if ((size1 > 0) || (size2 > 0)) {
				setAttachment(2 + axis, 
						Logger.grow((short[]) getAttachment(2 + axis), 
								(size1) * 3, (size2) * 3));
				
				byteWeights[4 + axis] -= size1;
				byteWeights[6 + axis] += size1 + size2;
			}
		} else {
			setAttachment(2 + axis, new short[(amount) * 3]);
			setByteWeight(4 + axis, index);
			setByteWeight(6 + axis, amount);
		}
	}
	
	/**
	 * Moves the child between slots: mark counts leave the old slot and join the new one, and both
	 * slot sizes are recomputed.
	 */
	private void setPosition(byte axis, int value) {
		LayoutNode sibling = getParent();
		int prevIndex = getAlignment(axis);
	
		if (setByteLimit(0 + axis, (byte) Logger.clamp(value, -0x80, 0x7f)) && (sibling != null)) {
			int align = getAlignment(axis);
			
			sibling.resizeSlots(axis, align, 1);
			
			if (hasLeftMark(axis)) {
				sibling.updateSlot(axis, (byte) 0, prevIndex, false);
				sibling.updateSlot(axis, (byte) 0, align, true);
			}
			
			if (hasTopMark(axis)) {
				sibling.updateSlot(axis, (byte) 2, prevIndex, false);
				sibling.updateSlot(axis, (byte) 2, align, true);
			}
			
			// The alignment has already changed, so the rescan of the old slot leaves this child
			// out.
			sibling.updateSlotSize(axis, prevIndex, this, true);
			sibling.updateSlotSize(axis, align, this, false);
			
			propagateFlag((axis == 0) ? (0x002000) : (0x004000), true);
			sibling.propagateFlag((axis != 0) ? (0x010000) : (0x008000), true);
		}
	}
	
	/**
	 * Explicit bounds win; otherwise insets plus packed content, so insets 2 and 3 around 40 of
	 * content give 45.
	 */
	private void updatePreferredSize(byte axis) {
		int w = getOffsetAlt(axis);
		
		if (w == 0) {
			w = getTotalWeight(axis) + getPackedSize(axis);
		}
		
		if (setSizeOffset(0 + axis, (short) w)) {
			LayoutNode sibling = getParent();
			
			if (sibling != null) {
				sibling.updateSlotSize(axis, getAlignment(axis), this, false);
			}
			
			updateBounds(axis); 
			propagateFlag((axis == 0) ? (0x002000) : (0x004000), true);
		}
	}
	
	public final LayoutNode addChild(LayoutNode child) {
		// A node already owned by another tree cannot be adopted; duplicates are ignored.
		if (child.hasOwner() && (child.getParent() != this)) {
			throw Logger.stateError(1110783302);
		}
		
		reserveChildren(1);
		final Buffer children = getChildBuffer(); 
		
		if (!children.contains(child)) {
			child.setParentRef(this);
			children.push(child);
			setFlag(0x0008, true); 
				
			if (child.hasFlag(FLAG_PENDING_MASK)) {
				markTicking(true);
			}
			
			int pos = child.getAlignment((byte) 0);
			int pos2 = child.getAlignment((byte) 1);
			
			resizeSlots((byte) 0, pos, 1);				
			
			if (child.hasLeftMark((byte) 0)) {
				updateSlot((byte) 0, (byte) 0, pos, true);
			}
			
			if (child.hasTopMark((byte) 0)) {
				updateSlot((byte) 0, (byte) 2, pos, true);
			}
			
			updateSlotSize((byte) 0, pos, child, false);
			
			resizeSlots((byte) 1, pos2, 1);				
			
			if (child.hasLeftMark((byte) 1)) {
				updateSlot((byte) 1, (byte) 0, pos2, true);
			}
			
			if (child.hasTopMark((byte) 1)) {
				updateSlot((byte) 1, (byte) 2, pos2, true);
			}
			
			updateSlotSize((byte) 1, pos2, child, false);
			
			child.propagateFlag(0x4000 | 0x2000, true);
			propagateFlag(0x010000 | 0x008000, true);
			
			child.refreshLayout();
			refreshLayout();
			
			// A new child starts off the focus chain.
			child.attachToRoot(false);
			
			if (hasOwner()) {
				child.propagateEnter(getOwnerNode(), getCanvas());
			}
			child.updateLaidOut();
		}
		
		return this;
	}
	
	/**
	 * The index is in sorted order. The child leaves the buffer before the slot rescan, so its
	 * size is no longer counted.
	 */
	public final LayoutNode removeChildAt(int index) {
		LayoutNode child = (LayoutNode) getChildBuffer().objectAt(index);
		child.attachToRoot(false);
		child.setParentRef(null);			
		getChildBuffer().removeAt(index);
		
		if (child.hasFlag(FLAG_PENDING_MASK)) {
			markTicking(false);
		}
		
		int pos1 = child.getAlignment((byte) 0);
		int pos2 = child.getAlignment((byte) 1);

		if (child.hasLeftMark((byte) 0)) {
			updateSlot((byte) 0, (byte) 0, pos1, false);
		}
		
		if (child.hasTopMark((byte) 0)) {
			updateSlot((byte) 0, (byte) 2, pos1, false);
		}
		
		updateSlotSize((byte) 0, pos1, child, true);
		
		if (child.hasLeftMark((byte) 1)) {
			updateSlot((byte) 1, (byte) 0, pos2, false);
		}
		
		if (child.hasTopMark((byte) 1)) {
			updateSlot((byte) 1, (byte) 2, pos2, false);
		}
		
		updateSlotSize((byte) 1, pos2, child, true);

		propagateFlag((0x010000 | 0x008000), true);
		refreshLayout();
		child.updateLaidOut();
		// Returns a pooled child to its pool.
		child.releaseToPool();
		
		if (hasOwner()) {
			child.propagateValidity(true);
			child.propagateValidity(false);
		}
		
		return this;
	}
	
	/**
	 * With true, puts this node at the top of the focus chain by dropping focused descendants or
	 * by focusing its ancestors; with false, leaves the chain.
	 */
	public final LayoutNode attachToRoot(boolean state) {
		LayoutNode link = getParent();
		
		if (isLinkedToParent()) {
			LayoutNode focused = getFocusedChild();
			if (focused != null) {
				focused.attachToRoot(false);
				setAttachment(0, null);
			}
			
			if (!state && (link != null)) {
				link.setAttachment(0, null);
			}
			
			// Returns early when true meets a node already at the top, or when false meets a node
			// that had focused descendants.
			if ((focused != null) != state) {
				return this;
			}
		} else {
			if (!state) {
				return this;
			}
			
			// Scrolls every ancestor so this node comes into view, and enables the chain, before
			// the focus moves.
			relayout();
			
			if (link != null) {
				link.focusChild(this);
			}
		}
		
		refreshLayout();
		
		if (link != null) {
			link.setFlag(0x8, true);
		}
		
		fireEvent((byte) 0);
		return this;
	}
	
	/**
	 * Works from the root down, moving each parent's scroll offset just enough to show this node's
	 * start and end. Span 100, offset 0 and a child at 90 with span 30 give an offset of 20.
	 */
	public final LayoutNode relayout() {
		LayoutNode node = getParent();
		
		if (node != null) {
			node.relayout();
			if (hasOwner()) {
				int limit, w;

				for (byte axis = 0; axis <= 1; axis++) {
					limit = node.getLimit(axis);
					w = getStart(axis);
	
					if (w < limit) {
						node.setSizeRange((axis == (byte) 0) ? (w) : (-1), (axis == (byte) 1) ? (w) : (-1));
					}
					
					w = getStart(axis) + getSpanEnd(axis) + getLeadingSpace(axis) - node.getSpanEnd(axis) - node.getStretchWeight(axis);
					if (w > limit) {
						node.setSizeRange((axis == (byte) 0) ? (w) : (-1), (axis == (byte) 1) ? (w) : (-1));
					}
				}
			}
		} else if (hasOwner()) {
			clearPending();
		}
		
		setEnabled(true);
		return this;
	}
	
	/**
	 * Disables a wrapping node whose rectangle meets this node's on both axes and skips its
	 * subtree; any other node is searched further down.
	 */
	private void hideSubtree(LayoutNode node) {
		if (node.isLaidOut() && node.hasFlag(0x0002)) {
			byte iter = 0;
			
			do {
				int a = getTotalSize(iter);
				int b = node.getTotalSize(iter);
				
				int k = Math.max(a, b);
				// Intervals are half-open, so touching edges do not count as overlap.
				int l = Math.min(a + getSpanEnd(iter), b + node.getSpanEnd(iter));

				if (k >= l) {
					break;
				}
				
				iter++;
			} while (iter <= 1);
			
			// overlapping on both axes
			if (iter > 1) {
				node.setEnabled(false);
				return;
			}
		}
		
		Object[] nodes = node.getChildArray();
		for (int i = 0, l = node.getChildCount(); i < l; i++) {
			hideSubtree(((LayoutNode) nodes[i]));
		}
	}
	
	protected void copyStateTo(LayoutNode instance) {
		instance.setStyleFlags(getPriority((byte) 0), getPriority((byte) 1)).
		setEnabled(hasFlag(1)).setWrapping(hasFlag(1 << 1)).
		toggleFlagsXor(hasRightMark((byte) 0), hasRightMark((byte) 1)).
		attachToRoot(isTopLevel()).
		setAxisOffsets(getAlignment((byte) 0), getAlignment((byte) 1)).
		setFixedAxes(hasLeftMark((byte) 0), hasLeftMark((byte) 1)).
		setGravity(getDepth()).
		setMargins(getTrailingSpace((byte) 0), getTrailingSpace((byte) 1), 
			getLeadingSpace((byte) 0), getLeadingSpace((byte) 1)).
		setPool((Buffer) getReference(3)).
		setInsets(getBaseWeight((byte) 0), getBaseWeight((byte) 1), getStretchWeight((byte) 0), getStretchWeight((byte) 1)).
		setExpanded(hasFlag(1 << 2)).
		setBounds(getOffsetAlt((byte) 0), getOffsetAlt((byte) 1)).
		setSizeRange(getLimit((byte) 0), getLimit((byte) 1)).
		setWrapAxes(hasTopMark((byte) 0), hasTopMark((byte) 1)).
		setDepth(getIndex());
		
		int l = getChildCount();
		if (l > 0) {
			instance.reserveChildren(l);
			// Slot arrays get the same origin and count before the clones are added, so their
			// alignments map to the same slots.
			instance.setAxisSpans(
				getHalfOffset((byte) 0), 
				getHalfOffset((byte) 1), 
				getHalfOffset((byte) 0) + getTrailingWeight((byte) 0) - 1, 
				getHalfOffset((byte) 1) + getTrailingWeight((byte) 1) - 1
			);
			Object[] nodes = getChildArray();
			for (int i = 0; i < l; i++) {
				instance.addChild(((LayoutNode) nodes[i]).cloneNode());
			}
		}
	}
	
	/**
	 * Depth-first, parent before children, matching the value written by setGravity.
	 */
	public final LayoutNode findByDepth(int depth) {		
		if (getDepth() != depth) {
			Object[] nodes = getChildArray();
			LayoutNode node;
			
			for (int i = 0, l = getChildCount(); i < l; i++) {
				node = ((LayoutNode) (nodes[i])).findByDepth(depth);
				if (node != null) {
					return node;
				}
			}
	
			return null;
		} else {
			return this;
		}
	}
	
	/**
	 * Searches direct children only, by both alignments.
	 */
	public final LayoutNode findByPosition(int index0, int index1) {
		Object[] nodes = getChildArray();
		LayoutNode node;
		for (int i = 0, l = getChildCount(); i < l; i++) {
			if ((node = ((LayoutNode) nodes[i])).getAlignment((byte) 0) == index0 && 
				node.getAlignment((byte) 1) == index1) {
				return node;
			}
		}
		
		return null;
	}
	
	/**
	 * Setting marks the whole ancestor chain; clearing touches only this node and only when no
	 * child still has a tick bit.
	 */
	private void markTicking(boolean state) {
		LayoutNode node = this;
		
		if (state) {
			do {
				node.setFlag(0x100000, true);
			} while ((node = node.getParent()) != null);
		} else {
			boolean value = false;
			Object[] nodes = node.getChildArray();
				
			for (int i = 0, l = node.getChildCount(); i < l; i++) {
				if (((LayoutNode) nodes[i]).hasFlag(FLAG_PENDING_MASK)) {
					value = true;
					break;
				}
			}
			
			if (!value) {
				node.setFlag(0x100000, false);
			}
		}
	}
	
	/**
	 * Codes: 0 from attachToRoot, 1 when the countdown ends, 2 on dispose, 3 from clearMarks, 4
	 * and 6 from applyChanges, 5 when the laid-out state flips; listeners run in the order added.
	 */
	void fireEvent(byte event) {
		onStateChange(event);
		Buffer buff = ((Buffer) getReference(2));
		
		if (buff != null) {
			for (int i = 0, l = buff.getSize(); i < l; i++) {
				((ActionListener) buff.objectAt(i)).onAction(this, event);
			}
		}
	}
	
}

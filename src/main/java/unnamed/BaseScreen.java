/*
 * Runs a menu screen: numbered messages arriving in onMessage fill a five-column option grid, a
 * one-column choice grid, labels, gauges and four slot boards, and clearAll empties them again
 * between screens. Selections come back through onChange, which turns the source widget or row
 * into a group number for the controller's performAction; characters and key presses go to the
 * controller unless a transition is running. onTick drives an idle-message timeout, blinks the
 * scroll arrows and steps a static track-name ticker before ticking the controller. The wiring
 * methods (setController, setScrollHelper, bindAllFields, bindFields, setSprites) must run before
 * any message that uses the fields they set. The track fields are static, so every screen instance
 * shares them.
 */
package unnamed;

import java.util.NoSuchElementException;

/**
 * Base class for menu screens. Builds the option and line tables, routes
 * menu messages to its widgets and forwards selections and key input to
 * the {@link GameMap}.
 */
public abstract class BaseScreen extends LayoutNode
	implements ChangeListener, MessageHandler
{
	/**
	 * Set only by setController; null until then, and every action, key and screen query goes
	 * through it.
	 */
	private GameMap controller;

	/**
	 * Choice list for request menu 16 (message 5000); its rows come from pool 5.
	 */
	protected final Grid lineTable;

	/**
	 * Three caption labels shown above the option grid by message 6011.
	 */
	protected final EditField[] labels;

	/**
	 * Option grid for message 6011: column 0 holds a tile id, columns 1 to 3 hold text and column
	 * 4 holds a boxed int.
	 */
	protected final Grid optionTable;

	/** Pools of prepared widgets and row buffers, by index. */
	private final Buffer[] pools = new Buffer[8];

	/**
	 * Names shown by the ticker, indexed by trackIndex; shared by all instances.
	 */
	protected static String[] trackNames;

	/**
	 * trackIndex is only advanced while below this value, so it can reach trackCount itself and
	 * trackNames needs trackCount + 1 entries.
	 */
	protected static int trackCount;

	/**
	 * Counts down by each tick's delta while playing; on reaching 0 or below the ticker moves to
	 * the next name.
	 */
	public static int trackTimer;

	public static boolean paused;

	/**
	 * Widget that shows the current track name; a null text means no ticker is shown, which
	 * onUpdate, showCurrentTrack and canShrink all check.
	 */
	public static EditField player;

	public static boolean playing;

	public static int trackIndex;

	protected LayoutNode rootPanel;

	protected EditField statusLabel;

	protected Linked progressBar;

	protected EditField titleLabel;

	protected Bounds layoutBounds;

	protected EditField itemLabel;

	protected EditField headerLabel;

	protected ImageItem leftCommand;

	protected ImageItem rightCommand;

	protected Popup leftPopup;

	protected Popup rightPopup;

	protected Caption upPanel;

	protected Caption downPanel;

	protected Viewport scrollHelper;

	/**
	 * Set by message 4014 subtype 5; at 25 or below the down arrow blinks in onTick.
	 */
	protected int bottomScroll;

	/**
	 * Set by message 4014 subtype 4; at 25 or below the up arrow blinks in onTick.
	 */
	protected int topScroll;

	private Board bodySprite;
	private Board mainSprite;
	private Board[] sprites;
	private Linked cursorGauge;
	private IndexedItem topArrow;
	private IndexedItem bottomArrow;
	private EditField countLabel;
	private EditField nameLabel;

	private LayoutNode cursorRoot;
	/**
	 * Counts ticks between arrow blink steps and wraps to 0 after passing 10.
	 */
	private byte tickCounter;

	/**
	 * Id of the message last shown by 4003; a 4004 hide request only acts when its id matches, so
	 * a hide meant for an older message leaves the newer one on screen.
	 */
	private int lastMessageId;

	/**
	 * Idle timeout counter: -1 means off; message 4024 with flag 0x10 turns it on.
	 */
	private int timeoutCounter = -1;
	private int timeoutLimit = 300000;

	protected BaseScreen()
	{
		super(false);

		// Index 3 gets no buffer here, so getPool((byte)3) returns null and takeWidget would fail
		// on it.
		pools[0] = new Buffer(16);
		pools[1] = new Buffer(2);
		pools[2] = new Buffer(8);
		pools[4] = new Buffer(6);
		pools[5] = new Buffer(20);
		pools[6] = new Buffer(13);
		pools[7] = new Buffer(13);

		optionTable = new Grid();
		// Five columns are declared, but only columns 0 to 3 are defined; column 4 only stores the
		// boxed value set in message 6011.
		optionTable.setColumnCount(5).defineColumn(0, 24, (byte)2)
			.defineColumn(1, 40, (byte)1)
			.defineColumn(2, 42, (byte)1)
			.defineColumn(3, 41, (byte)1);
		// Styles come in pairs, byte 1 with color 1 and byte 2 with 0xffffff, and each pair reuses
		// the second argument of one text column (40, 42, 41).
		optionTable.setStyleCount(6).defineStyle(0, (byte)1, 40, 1, 0)
			.defineStyle(1, (byte)2, 40, 0xffffff, 0)
			.defineStyle(2, (byte)1, 42, 1, 0)
			.defineStyle(3, (byte)2, 42, 0xffffff, 0);
		optionTable.defineStyle(4, (byte)1, 41, 1, 0)
			.defineStyle(5, (byte)2, 41, 0xffffff, 0);
		// Pool 6 is the default row buffer; message 6011 switches between pools 6 and 7 depending
		// on its flag 0x100.
		optionTable.setRowBuffer(getPool((byte)6), getPool((byte)6).getObjectCapacity());
		optionTable.setSelectable(true, true).setScrollWrap(false, true).setAutoScroll(true, true);
		optionTable.attach(this);

		lineTable = new Grid();
		lineTable.setColumnCount(1).defineColumn(0, 20, (byte)1);
		lineTable.setStyleCount(4).defineStyle(0, (byte)1, 20, 1, 0)
			.defineStyle(1, (byte)2, 20, 0xffffff, 0)
			.defineStyle(2, (byte)1, 21, 1, 0)
			.defineStyle(3, (byte)2, 21, 0xffffff, 0);
		lineTable.setRowBuffer(getPool((byte)5), getPool((byte)5).getObjectCapacity());
		lineTable.setSelectable(true, true).setScrollWrap(false, true).setAutoScroll(true, true);
		lineTable.attach(this);

		rootPanel = new LayoutNode();

		headerLabel = new Control();

		labels = new Control[3];
		labels[0] = new Control();
		labels[1] = new Control();
		labels[2] = new Control();

		titleLabel = new TextField();
		progressBar = new Linked();

		itemLabel = new TextField();
		statusLabel = new Control();
		sprites = new Board[2];
		leftPopup = new Popup((byte)101);
		leftPopup.attach(this);
		// The cast makes this call resolve to the Object-typed attach overload, so the popup is
		// registered through both overloads.
		leftPopup.attach((Object)this);
		rightPopup = new Popup((byte)102);
		rightPopup.attach(this);
		rightPopup.attach((Object)this);

		setExpanded(true);
		setJustify((byte)1);
	}

	/**
	 * A null text is used to hide the current message (see 4004); cmdNum is the id of the current
	 * controller screen.
	 */
	protected abstract void showMessage(String s, short cmdNum, boolean anim, boolean hide);

	/**
	 * Change type 2 sends the cancel action -1; type 1 works out a group number and sends it;
	 * other types and any change during a transition are ignored. In dialog 5000, board selections
	 * map to slots: for example, row 2 of sprites[0] becomes GameMap.slotAt(false, 0, 2), the main
	 * board becomes 9, and an enabled left or right popup becomes 100 or 101, while a disabled one
	 * becomes -1.
	 */
	public final void onChange(Observer source, byte changeType, int itemIdx)
	{
		int group;
		if (changeType == 2)
		{
			if (!this.isTransitioning())
			{
				this.controller.performAction(-1, false);
			}
		}
		else if (changeType == 1)
		{
			if (!this.isTransitioning())
			{
				if (this.controller.isDialog((short)5002))
				{
					group = itemIdx;
				}
				else if (this.controller.isDialog((short)5000))
				{
					switch(this.controller.getDialog().getByte(0))
					{
						case 6:
						case 8:
						case 14:
						case 16:
							group = itemIdx;
							break;
						default:
						{
							Board board = (Board)source;
							if (board == this.mainSprite)
							{
								group = 9;
							}
							else if (board == this.sprites[0])
							{
								group = GameMap.slotAt(false, 0, board.getRow());
							}
							else if (board == this.sprites[1])
							{
								group = GameMap.slotAt(false, 1, board.getRow());
							}
							else if (board == this.leftPopup)
							{
								if (board.isEnabled())
								{
									group = 100;
								}
								else
								{
									group = -1;
								}
							}
							else if (board == this.rightPopup)
							{
								if (board.isEnabled())
								{
									group = 101;
								}
								else
								{
									group = -1;
								}
							}
							else
							{
								group = GameMap.slotAt(true, board.getColumn(), board.getRow());
							}
						}
					}
				}
				else
				{
					group = 0;
				}
				// Only selections are acknowledged; a type 2 cancel never reaches this call.
				source.acknowledge();
				this.controller.performAction(group, false);
			}
		}
	}

	protected void onTick(int delta)
	{
		// When flag 0x10 turns the timeout on, the counter starts at the limit, so the first tick
		// already shows the idle message; after that the counter restarts at 0 and the message
		// repeats each time 300000 more units of delta have passed.
		if(timeoutCounter >= 0){
			timeoutCounter += delta;
			if(timeoutCounter >= timeoutLimit){
				showMessage(getContainer().getText((short)4096), controller.getScreen().size, true, false);
				timeoutCounter = 0;
			}
		}

		if (this.upPanel != null && this.downPanel != null)
		{
			// The arrows change state only once every 11 ticks: the counter runs from 1 to 11,
			// acts, and resets. Above 25 an arrow is forced on; otherwise it toggles, which makes
			// it blink.
			this.tickCounter++;
			if (this.tickCounter > 10)
			{
				// blink the scroll arrows while the scroll amount is small
				if (this.topScroll > 25)
				{
					if (!this.upPanel.isEnabled())
					{
						this.upPanel.setEnabled(true);
					}
				}
				else
				{
					this.upPanel.setEnabled(this.upPanel.isEnabled() == false);
				}
				if (this.bottomScroll > 25)
				{
					if (!this.downPanel.isEnabled())
					{
						this.downPanel.setEnabled(true);
					}
				}
				else
				{
					this.downPanel.setEnabled(this.downPanel.isEnabled() == false);
				}
				this.tickCounter = 0;
			}
		}

		if (playing)
		{
			trackTimer -= delta;

			// At the last index, trackIndex stays put, so the same name is shown again with a
			// fresh timer. Any exception while updating the display is swallowed, so the
			// controller still gets its tick below.
			if (trackTimer <= 0)
			{
				if (trackIndex < trackCount)
				{
					trackIndex++;
				}

				trackTimer = this.getTrackDuration();

				try
				{
					if (player.isLaidOut())
					{
						navigateTo(player.setText(trackNames[trackIndex]), 0);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		// Runs on every tick after the screen's own timers, whether or not the ticker is playing.
		this.controller.tick(delta);
	}

	public void onUpdate()
	{
		// Requires setScrollHelper to have run; the helper's weight is reset to 0 before relayout.
		scrollHelper.setWeight(0);
		scrollHelper.relayout();

		if (player.getText() == null)
		{
			// Without ticker text, focusWidget with index 0 disables the ticker's enclosing root
			// view.
			focusWidget(player, 0);
		}

		if (this.rootPanel.isLaidOut())
		{
			clearAll();
		}
	}

	public boolean isViewLaidOut()
	{
		return scrollHelper.isLaidOut();
	}

	protected boolean handlesKey(char ch)
	{
		// Returns true during a transition, so characters typed then are swallowed instead of
		// reaching the controller.
		return isTransitioning() || controller.handleChar(ch);
	}

	public final String getFormattedString(short key, Object[] args)
	{
		return getContainer().lookupString(key, args);
	}

	public final int getSelectedOption()
	{
		if (this.optionTable != null)
		{
			return this.optionTable.getSelectedRow();
		}
		return -1;
	}

	public boolean isKeyValid(char ch)
	{
		return handlesKeyEvent(ch);
	}

	/**
	 * Only screens 6010, 6011 and 6012 can report this; any other screen returns false.
	 */
	public final boolean isNavigable()
	{
		switch(controller.getScreen().size)
		{
			case 6012:
				return itemLabel.isOverfilled((byte)1) || itemLabel.isUnderfilled((byte)1);
			case 6010:
			case 6011:
				return optionTable.isOverfilled((byte)1) || optionTable.isUnderfilled((byte)1);
		}
		return false;
	}

	/**
	 * Returns true when the active list or slider cannot scroll further in the given direction.
	 */
	public boolean isScrollBlocked(boolean forward)
	{
		LayoutNode target;

		if (!controller.isCurrentCmd((short)6011) && !controller.isCurrentCmd((short)6010))
		{
			if (!controller.isCurrentCmd((short)6012))
			{
				return false;
			}
			target = this.itemLabel;
		}
		else
		{
			target = optionTable;
		}
		// The conditional binds more loosely than &&: going forward, the test is whether the
		// target is no longer underfilled; going back, whether it is no longer overfilled.
		return forward && target != null ? !target.isUnderfilled((byte)1) : !target.isOverfilled((byte)1);
	}

	/**
	 * Does nothing while the ticker has no text; otherwise it shows the current name again and
	 * attaches the ticker to the root.
	 */
	public static void showCurrentTrack()
	{
		if (player.getText() != null)
		{
			navigateTo(player.setText(trackNames[trackIndex]), 0);
			player.attachToRoot(true);
		}
	}

	/**
	 * While playing, key 0 steps back a name, key 2 steps forward, and key 17 stops playback and
	 * consumes the key. Keys 0 and 2 still fall through to the controller. For example, with
	 * trackCount 3 and trackIndex 3, key 2 cannot advance, so it hides the ticker and calls
	 * onLastTrack.
	 */
	protected boolean canShrink(byte key)
	{
		if (playing)
		{
			switch(key)
			{
				case 0:
					if (trackIndex > 0)
					{
						if (player.getText() != null)
						{
							trackIndex--;

							navigateTo(player.setText(trackNames[trackIndex]), 0);

							trackTimer = this.getTrackDuration();
						}
					}
					break;
				case 2:
					if (trackIndex < trackCount)
					{
						trackIndex++;

						navigateTo(player.setText(trackNames[trackIndex]), 0);

						trackTimer = this.getTrackDuration();
					}
					else if (trackCount == trackIndex)
					{
						focusWidget(player, 0);
						onLastTrack();
					}
					break;
				case 17:
					if (playing)
					{
						playing = false;

						focusWidget(player, 0);

						this.onExit();

						scrollHelper.attachToRoot(true);

						this.controller.performAction(-1, false);

						return true;
					}
			}
		}

		// Returns true when a transition swallows the key or the controller handles it.
		if (!this.isTransitioning() && !this.controller.handleKey(key))
		{
			return false;
		}

		return true;
	}

	protected boolean canGrow(byte key)
	{
		// Key releases go straight to the controller, even during a transition.
		return controller.releaseKey(key);
	}

	/** Called when the last track has been reached. */
	protected void onLastTrack()
	{
	}

	/** Called when track playback is stopped. */
	protected void onExit()
	{
	}

	public void onMessage(Object source, Buffer msg)
	{
		// The message id is carried in msg.size.
		switch(msg.size)
		{
			case 4003:
			{
				this.lastMessageId = msg.getInt(0);
				showMessage(msg.getString(0), this.controller.getScreen().size, msg.getBoolean(0), msg.getBoolean(1));
				break;
			}
			case 4004:
			{
				if (msg.getInt(0) == this.lastMessageId)
				{
					showMessage(null, this.controller.getScreen().size, false, false);
				}
				break;
			}
			case 4014:
			{
				// Subtype 4 sets the up amount and subtype 5 the down amount; other subtypes are
				// ignored.
				switch(msg.getByte(0))
				{
					case 4:
						topScroll = msg.getInt(0);
						break;
					case 5:
						bottomScroll = msg.getInt(0);
						break;
					default:
						break;
				}
				break;
			}
			case 4020:
			{
				// Clearing the ticker text marks the ticker as not shown for onUpdate and
				// showCurrentTrack.
				player.setText((String)null);
				break;
			}
			case 4024:
			{
				// The left icon is chosen by priority: bit 1 gives image 21, else bit 4 gives 22,
				// else bit 2 gives 23, else no tile. For example, flags 0x6 give 22. leftCommand
				// and rightCommand are not assigned in this class, so they must be set before this
				// message arrives.
				int flags = msg.getInt(0);
				if ((flags & 1) == 0)
				{
					if ((flags & 4) == 0)
					{
						if ((flags & 2) != 0)
						{
							leftCommand.setTile((short)getCanvas().getImageId(23));
						}
						else
						{
							leftCommand.setTile((short)-1);
						}
					}
					else
					{
						leftCommand.setTile((short)getCanvas().getImageId(22));
					}
				}
				else
				{
					leftCommand.setTile((short)getCanvas().getImageId(21));
				}
				if ((flags & 8) != 0)
				{
					rightCommand.setTile((short)getCanvas().getImageId(24));
				}
				else
				{
					rightCommand.setTile((short)-1);
				}
				if ((flags & 0x10) != 0)
				{
					if (timeoutCounter < 0)
					{
						timeoutCounter = timeoutLimit;
					}
					break;
				}
				timeoutCounter = -1;
				break;
			}
			case 5000:
			{
				int cursor, count;

				switch(msg.getByte(0))
				{
					// The prompt comes from string 0 and the rows from string slots 1 to count.
					// For example, 4 objects give 3 rows. The selected row comes from int 0, and
					// the count label and gauge are hidden so only the list shows.
					case 16:
						nameLabel.setText(msg.getString(0));

						setArrow(2, topArrow);
						setArrow(3, bottomArrow);

						// the choice list takes the message's row in the request panel (as optionTable in 6011)
						this.cursorRoot.addChild(this.lineTable.setAxisOffsets(0, 1));
						this.lineTable.setRowCount(msg.getObjectCount() - 1);
						count = msg.getObjectCount() - 1;
						for (int i = 0; i < count; i++)
						{
							lineTable.setCell(i, 0, msg.getString(i + 1));
						}
						this.lineTable.commitRows(false);
						this.lineTable.attachToRoot(true);

						cursor = msg.getInt(0);
						this.lineTable.setSelectedRow(cursor);

						this.countLabel.setEnabled(false);
						this.cursorGauge.setEnabled(false);
						break;
					default:
						break;
				}
				break;
			}
			case 5005:
			{
				byte procId;

				// Kinds 1 to 3 open the gauge entry: the kind is used as the applyMode descriptor,
				// the count label and list are hidden, and both arrows are switched off.
				procId = msg.getByte(0);
				switch(procId)
				{
					case 1:
					case 3:
					case 2:
						applyMode(cursorGauge, procId);
						countLabel.setEnabled(false);
						lineTable.setEnabled(false);
						nameLabel.setText(msg.getString(0));

						cursorGauge.setText(msg.getString(1));
						cursorGauge.attachToRoot(true);
						setArrow(-1, topArrow);
						setArrow(-1, bottomArrow);
						break;
					default:
						break;
				}
				break;
			}
			case 5001:
			{
				// a server request's choice list (menu 16) was answered or cancelled: its panel goes
				if (((Buffer)msg.getObject(0)).getByte(0) == 16)
				{
					resetOptions();
				}
				break;
			}
			case 5006:
			{
				Buffer tmpBuf;

				tmpBuf = (Buffer)msg.getObject(0);
				switch(tmpBuf.getByte(0))
				{
					// Kinds 1 to 3 are the gauge entries opened by message 5005, so closing them
					// tears down the same panel.
					case 1:
					case 2:
					case 3:
						resetOptions();
						break;
					case 5:
						this.progressBar.attachToRoot(false);
						break;
					default:
						break;
				}
				break;
			}
			// Shows a name and a count with the list and gauge hidden; ints 0 and 1 pick the arrow
			// states, and setArrow throws for any value outside -1 to 6.
			case 6004:
			{
				nameLabel.setText(msg.getString(0));
				this.countLabel.setText(msg.getString(1)).attachToRoot(true);
				this.countLabel.setSizeRange(0, 0);
				this.lineTable.setEnabled(false);
				this.cursorGauge.setEnabled(false);
				setArrow(msg.getInt(0), topArrow);
				setArrow(msg.getInt(1), bottomArrow);
				break;
			}
			case 6005:
			{
				// Int 0 names the screen being closed: 6004 resets the request panel, 6009 to 6012
				// clear the main panel unless the HUD is showing, and 6014 always clears it.
				switch(msg.getInt(0))
				{
					case 6004:
						resetOptions();
						break;
					case 6009:
					case 6010:
					case 6011:
					case 6012:
						if (!this.controller.getHud().isShowing())
						{
							clearAll();
						}
						break;
					case 6014:
						clearAll();
						break;
					default:
						break;
				}
				break;
			}
			case 6009:
			{
				// Each screen message starts with clearAll, which detaches every row, so only the
				// rows added back below appear.
				clearAll();

				headerLabel.setText(msg.getString(0));

				// Passing stop as true keeps the status row attached even though its text is null.
				updateLabel((String)null, true);

				layoutBounds.clear();
				layoutBounds.showArrows(false, false);

				rootPanel.addChild(this.progressBar.getParent());

				this.titleLabel.setText(msg.getString(1));

				this.progressBar.setEditable(true);

				// Boolean 1 false gives a wrapping gauge in mode 0; true gives a non-wrapping
				// gauge in mode 2. Boolean 2 inverts it.
				this.progressBar.setWrapAround(!msg.getBoolean(1));
				this.progressBar.setMode(!msg.getBoolean(1) ? 0 : 2);
				this.progressBar.setInverted(msg.getBoolean(2));
				rootPanel.relayout();
				break;
			}
			case 6010:
			{
				clearAll();

				// Byte 0 of the current screen picks the layout: 0 shows the body board only, 1
				// shows the main board and both side boards.
				switch(this.controller.getScreen().getByte(0))
				{
					case 0:
						this.bodySprite.setEnabled(true);
						this.bodySprite.relayout();
						break;
					case 1:
						this.mainSprite.setEnabled(true);
						this.mainSprite.relayout();
						sprites[0].setEnabled(true);
						sprites[0].relayout();
						sprites[1].setEnabled(true);
						sprites[1].relayout();
						break;
				}
				break;
			}
			case 6011:
			{
				int flags;
				String name1;

				clearAll();

				flags = msg.getInt(2);

				// Boolean 2 picks between the two background values.
				optionTable.setBackgroundColor(msg.getBoolean(2) ? 12285713 : -2);
				this.headerLabel.setText(msg.getString(0));

				this.layoutBounds.clear();
				this.layoutBounds.showArrows(msg.getBoolean(0), msg.getBoolean(1));

				this.labels[0].setText(msg.getString(2));
				// Label 1 appears only with flag 0x200 and label 2 only with flag 0x400; without
				// the flag the label gets an empty string.
				this.labels[1].setText((flags & 0x200) != 0 ? msg.getString(3) : "");
				this.labels[2].setText((flags & 0x400) != 0 ? msg.getString(4) : "");

				if (!labels[0].hasText(true) || (!labels[1].hasText(true) || !labels[2].hasText(true)))
				{
					this.rootPanel.addChild(labels[0].getParent());
				}

				this.rootPanel.addChild(this.optionTable.setAxisOffsets(0, 2));

				Buffer rowPool;

				// Flag 0x100 switches to pool 7 and indents label 0 by 24, the same value given to
				// column 0 in the constructor.
				if ((flags & 0x100) == 0)
				{
					rowPool = getPool((byte)6);
					this.optionTable.setRowBuffer(rowPool, rowPool.getObjectCapacity());
					labels[0].setMargins(0, 0, 0, 0);
				} else {
					rowPool = getPool((byte)7);
					this.optionTable.setRowBuffer(rowPool, rowPool.getObjectCapacity());
					labels[0].setMargins(24, 0, 0, 0);
				}

				this.optionTable.setRowCount(msg.getInt(1));
				int rows = msg.getInt(1);
				// The message is read per row i: tile bytes at 5i+4 to 5i+6 (the middle one masked
				// to 0 to 255), strings at 3i+5, 3i+7 and 3i+6 for columns 1 to 3, and the int at
				// i+3. For example, row 1 reads bytes 9 to 11, strings 8, 10 and 9, and int 4.
				for (int i = 0; i < rows; i++)
				{
					this.optionTable.setCell(i, 0,
						new Integer(this.getCanvas().lookupTile((short)msg.getByte(5 * i + 4),
							(short)(msg.getByte(5 * i + 5) & 0xff),
							(short)msg.getByte(5 * i + 6))));
					this.optionTable.setCell(i, 1, msg.getString(3 * i + 5));
					this.optionTable.setCell(i, 2, (flags & 0x400) != 0
						? msg.getString(3 * i + 7) : "");
					this.optionTable.setCell(i, 3,
						(flags & 0x200) != 0 ? msg.getString(3 * i + 6) : "");
					this.optionTable.setCell(i, 4, Logger.box(msg.getInt(i + 3)));
				}
				optionTable.commitRows(true);
				name1 = msg.getString(1);
				// String 1 goes to the status row, which is kept when the grid's parent has free
				// space or boolean 1 is set.
				this.updateLabel(name1,
					(this.optionTable.getParent().getFreeSpace((byte)1) > 0) || (msg.getBoolean(1)));
				rootPanel.relayout();
				break;
			}
			case 6012:
			{
				String value;
				boolean limited;

				clearAll();

				headerLabel.setText(msg.getString(0));

				layoutBounds.clear();
				layoutBounds.showArrows(msg.getBoolean(0), msg.getBoolean(1));

				rootPanel.addChild(this.itemLabel);
				itemLabel.setText(msg.getString(1));

				// No status text here: the status row stays, empty, only when the item label's
				// parent has free space or boolean 1 is set.
				value = null;
				limited = (this.itemLabel.getParent().getFreeSpace((byte)1) > 0) || msg.getBoolean(1);
				this.updateLabel(value, limited);
				rootPanel.relayout();
				break;
			}
			case 8008:
			{
				// Boolean 0 decides whether string 0 or null is handed to the controller.
				String str = msg.getBoolean(0) ? msg.getString(0) : null;
				this.controller.submitText(str);
				break;
			}
			default:
				break;
		}
	}

	public Board getEquipmentColumn(int column)
	{
		// Only columns 0 and 1 exist; other indexes throw ArrayIndexOutOfBoundsException.
		return this.sprites[column];
	}

	public final Buffer getPool(byte index)
	{
		return pools[index];
	}

	public final void fillPool(byte index, LayoutNode prototype)
	{
		LayoutNode.populateList(pools[index], prototype);
	}

	/**
	 * Hides the request panel opened by 5000, 5005 or 6004 and empties its texts and list rows.
	 */
	private void resetOptions()
	{
		this.cursorRoot.setEnabled(false);
		this.countLabel.setText((String)null);
		this.cursorGauge.setText((String)null);

		this.lineTable.clearRows();
	}

	/**
	 * Leaves every panel row detached and the root panel disabled; each screen message then
	 * attaches only the rows it needs. The status row is emptied here but detached only by
	 * updateLabel.
	 */
	protected final void clearAll()
	{
		this.headerLabel.setText((String)null);
		this.labels[0].setText((String)null);
		this.labels[1].setText((String)null);
		this.labels[2].setText((String)null);
		this.titleLabel.setText((String)null);
		this.progressBar.setText((String)null);
		this.statusLabel.setText((String)null);
		this.itemLabel.setText((String)null);

		this.optionTable.clearRows();

		this.labels[0].getParent().detachNode();
		this.optionTable.detachNode();
		this.progressBar.getParent().detachNode();
		this.itemLabel.detachNode();

		rootPanel.setEnabled(false);
	}

	protected final void showOptionChoice(Buffer msg)
	{
		int row;

		row = msg.getInt(0);

		this.optionTable.attachToRoot(true);
		// The row is clamped to the grid. For example, row 7 on a 5-row grid selects row 4. The
		// grid stays attached only when it has rows.
		this.optionTable.setSelectedRow(Logger.clamp(row, 0, this.optionTable.getRowCount() - 1));

		this.optionTable.attachToRoot(this.optionTable.hasRows());
	}

	protected final void showSlotChoice(Buffer msg)
	{
		int cell;

		cell = msg.getInt(0);

		// A nonzero byte 1 picks the side layout and puts the value in sprites[0]; zero picks the
		// body board.
		if (msg.getByte(1) != 0)
		{
			this.bodySprite.setEnabled(false);
			this.mainSprite.attachToRoot(true);
			this.sprites[1].attachToRoot(true);
			this.sprites[0].attachToRoot(true);
			this.sprites[0].setValue(cell);
		}
		else
		{
			this.sprites[0].setEnabled(false);
			this.sprites[1].setEnabled(false);
			this.bodySprite.attachToRoot(true);
			this.bodySprite.setValue(cell);
		}
	}

	protected final void applyCommandState(Buffer msg)
	{
		int pos;
		boolean sub, canScroll;

		sub = msg.getBoolean(0);
		canScroll = msg.getBoolean(1);
		// On list screens, canScroll false steps one row (sub forward, otherwise back). For
		// example, position 3 with sub set scrolls to 4. canScroll true jumps to the end or the
		// start. On screen 6012 the item label's size limit grows or shrinks by its span end or
		// its free space.
		switch(controller.getScreen().size)
		{
			case 6011:
			case 6010:
				if (!canScroll)
				{
					optionTable.scrollTo(optionTable.getScrollPosition() + (sub ? 1 : -1));
				}
				else
				{
					optionTable.scrollTo(sub ? optionTable.getMaxScroll() : 0);
				}
				break;
			case 6012:
				pos = !canScroll ? itemLabel.getSpanEnd((byte)1) : itemLabel.getFreeSpace((byte)1);
				itemLabel.setSizeRange(0, itemLabel.getLimit((byte)1) + (sub ? pos : -pos));
				break;
			default:
				break;
		}
	}

	public static void fillTable(Buffer data, Grid table)
	{
		// Object 0 is skipped, and each later object is a Token that becomes one row; int 0 gives
		// the selected row.
		table.setRowCount(data.getObjectCount() - 1);
		for (int i = 0; i < data.getObjectCount() - 1; i++)
		{
			Token entry = (Token)data.getObject(i + 1);
			table.setCell(i, 0, Logger.box(entry.group));
			// Group -1 gets no row value; style -2 sets row flag 1 and style -1 sets row flag 2.
			if (entry.group != -1)
			{
				table.setRowValue(i, entry.group);
			}
			if (entry.style == -2)
			{
				table.setRowFlag(i, (byte)1, true);
			}
			if (entry.style == -1)
			{
				table.setRowFlag(i, (byte)2, true);
			}
			table.setCell(i, 1, entry.text);
			table.setCell(i, 2, entry);
		}
		table.commitRows(true);
		table.setSelectedRow(data.getInt(0));
	}

	protected final LayoutNode buildWidget(Buffer data, boolean alt)
	{
		String itemText;

		// With alt set, line breaks in string 2 become spaces. The widget comes from pool 1.
		itemText = alt ? data.getString(2).replace('\n', ' ') : data.getString(2);
		return decorateWidget(takeWidget((byte)1), data.getString(0), 0,
			data.getString(1), itemText, (short)-1);
	}

	protected final LayoutNode buildLabelWidget(Buffer data)
	{
		String text;

		// A colon is appended to the title, so "Name" becomes "Name:". The widget comes from pool
		// 4.
		text = data.getString(0) + ':';
		return decorateWidget(takeWidget((byte)4), text, 0, null,
			data.getString(1), (short)-1);
	}

	protected final void setupGauge(Buffer cmd, EditField editField, Linked gauge)
	{
		// The edit field is optional; a null one just skips the caption text.
		if (editField != null)
		{
			editField.setText(cmd.getString(0));
		}
		applyMode(gauge, cmd.getByte(0));
		gauge.setWeight(0);
		gauge.setText(cmd.getString(1));
		gauge.relayout();
		gauge.attachToRoot(true);
	}

	private void updateLabel(String msg, boolean stop)
	{
		boolean text;

		// With null or empty text and no stop flag, the status row is detached; otherwise it is
		// attached and given the header's preferred size on axis 1.
		text = msg == null || msg.length() == 0;
		if (text && !stop)
		{
			this.statusLabel.getParent().detachNode();
			return;
		}
		rootPanel.addChild(statusLabel.getParent());
		this.statusLabel.setText(msg);

		this.statusLabel.setBounds(-1, headerLabel.getPreferredSize((byte)1));
	}

	protected final Linked applyMode(Linked gauge, byte descriptor)
	{
		boolean decline, forDpad;
		int mode;
		Linked styled;

		decline = controller.isSentenceCase(descriptor);
		forDpad = controller.isStepped(descriptor);

		// Sentence case gives mode 1 and an inverted gauge, and digits-only overrides the mode
		// with 2. A stepped descriptor makes the gauge stepped, editable and wrapping; descriptor
		// 0 also wraps.
		mode = decline ? 1 : 0;
		styled = gauge.setMaximum(controller.getMaxLength(descriptor)).setInverted(decline);
		if (controller.isDigitsOnly(descriptor))
		{
			mode = 2;
		}

		return styled.setMode(mode).setStepped(forDpad).setEditable(forDpad)
			.setWrapAround(forDpad || descriptor == 0);
	}

	protected final Board fillBoard(Board target, Buffer fb)
	{
		int acc;
		int dex;
		short id;
		GameMap canvas;

		canvas = this.getCanvas();
		dex = 0;
		acc = 0;

		// Each cell takes two bytes, the high byte signed and the low byte unsigned. For example,
		// bytes 1 and 0x2C give 1*256+44 = 300, while -1 and 0 give -256. The resulting code is
		// resolved by the canvas.
		int byteCount = fb.getByteCount();
		while (dex < byteCount)
		{
			id = (short)(fb.getByte(dex) * 256 + (fb.getByte(dex + 1) & 0xFF));
			target.setCellType(acc, canvas.resolveTileCode(id));
			dex += 2;
			acc++;
		}

		return target;
	}

	protected final Board setSlotTile(byte offsetIndex, short bitmapId)
	{
		Board targetSprite;

		bitmapId = this.getCanvas().resolveTileCode(bitmapId);

		// Slot numbers map onto boards: grid slots go to a body cell, side slots to a row of
		// sprites[0] or sprites[1], and slot 9 to the main board; any other slot throws.
		if (GameMap.isGridSlot((int)offsetIndex))
		{
			targetSprite = bodySprite.setCellTypeAt(GameMap.slotColumn((int)offsetIndex), GameMap.slotRow(offsetIndex),
				bitmapId);
		}
		else if (GameMap.isSideSlot((int)offsetIndex))
		{
			targetSprite = this.sprites[GameMap.groupIndex(offsetIndex)].
				setCellTypeAt(0, GameMap.sideRow((int)offsetIndex), bitmapId);
		}
		else if (offsetIndex == 9)
		{
			targetSprite = this.mainSprite.setCellTypeAt(0, 0, bitmapId);
		}
		else
		{
			throw Logger.illegalState(926038091);
		}

		return targetSprite;
	}

	protected final Board getSlotBoard(byte offsetIndex, boolean updateTypes)
	{
		Board targetSprite;

		// Uses the same slot mapping as setSlotTile; with updateTypes set, it also selects the
		// slot's cell.
		if (GameMap.isGridSlot((int)offsetIndex))
		{
			targetSprite = bodySprite;

			if (updateTypes)
			{
				targetSprite.selectCell(GameMap.slotColumn((int)offsetIndex), GameMap.slotRow(offsetIndex));
			}
		}
		else if (GameMap.isSideSlot((int)offsetIndex))
		{
			targetSprite = this.sprites[GameMap.groupIndex(offsetIndex)];

			if (updateTypes)
			{
				targetSprite.selectCell(0, GameMap.sideRow((int)offsetIndex));
			}
		}
		else if (offsetIndex == 9)
		{
			targetSprite = this.mainSprite;

			if (updateTypes)
			{
				targetSprite.selectCell(0, 0);
			}
		}
		else
		{
			throw Logger.illegalState(926038091);
		}

		return targetSprite;
	}

	protected final void bindFields(GameClient binder, short centerOffset, short leftOffset,
		short rightOffset, short progressOffset, short topOffset, short bottomOffset,
		short orientationOffset, short spriteOffset)
	{
		// Binds the request panel used by messages 5000, 5005, 5001, 5006 and 6004; it must run
		// before any of them arrives.
		this.cursorRoot = binder.getObject(centerOffset);

		this.nameLabel = (EditField)binder.getObject(leftOffset);

		this.countLabel = (EditField)binder.getObject(rightOffset);

		this.cursorGauge = (Linked)binder.getObject(progressOffset);

		this.topArrow = (IndexedItem)binder.getObject(topOffset);

		this.bottomArrow = (IndexedItem)binder.getObject(bottomOffset);

		Bounds axisRange;

		// The count label, list and gauge share one Bounds built from the orientation and sprite
		// objects.
		axisRange = new Bounds(binder.getObject(orientationOffset), binder.getObject(spriteOffset));

		this.countLabel.addListener(axisRange);
		this.lineTable.addListener(axisRange);
		this.cursorGauge.addListener(axisRange);

		this.cursorGauge.getObserver().attach(this);
	}

	protected final void bindAllFields(GameClient binder, short rootId, short headerId,
		short itemId, short titleId, short progressId, short firstLabelId,
		short secondLabelId, short thirdLabelId, short boundsStartId, short boundsEndId,
		short statusId)
	{
		// Replaces the widgets created in the constructor with the bound ones and ends with
		// clearAll, so the panel starts empty.
		this.itemLabel = (EditField)binder.getObject(itemId);
		this.statusLabel = (EditField)binder.getObject(statusId);

		this.rootPanel = binder.getObject(rootId);

		this.headerLabel = (EditField)binder.getObject(headerId);

		this.labels[0] = (EditField)binder.getObject(firstLabelId);
		this.labels[1] = (EditField)binder.getObject(secondLabelId);
		this.labels[2] = (EditField)binder.getObject(thirdLabelId);

		this.titleLabel = (EditField)binder.getObject(titleId);

		this.progressBar = (Linked)binder.getObject(progressId);

		this.layoutBounds = new Bounds(binder.getObject(boundsStartId), binder.getObject(boundsEndId));

		this.progressBar.getObserver().attach(this);

		this.progressBar.addListener(this.layoutBounds);
		this.itemLabel.addListener(this.layoutBounds);
		this.optionTable.addListener(this.layoutBounds);

		clearAll();
	}

	/**
	 * Sets up a two column list grid; without keep the second style also gets a background.
	 */
	protected final Grid setupListGrid(Grid gridItem, boolean keep)
	{
		gridItem
			.setColumnCount(3).defineColumn(0, 10, (byte)4)
			.defineColumn(1, 11, (byte)1).setRowBuffer(getPool((byte)0), 8).setCompact(true);

		if (!keep)
		{
			gridItem.setStyleCount(2).defineStyle(0, (byte)1, 11, 1, 1)
				.defineStyle(1, (byte)2, 11, 0xffffff, 0xffffff);
		}
		else
		{
			gridItem.setStyleCount(2).defineStyle(0, (byte)1, 11, 1, 0)
				.defineStyle(1, (byte)2, 11, 0xffffff, 0);
		}

		gridItem.setSelectable(true, true).setAutoScroll(true, true);

		return gridItem;
	}

	public final void collectHandlers(Buffer handlers)
	{
		// This screen is itself a MessageHandler, so it is pushed first; its children follow depth
		// first in child order.
		collectHandlers(handlers, this);
	}

	/**
	 * Collects every message handler in the tree below the given node.
	 */
	private static void collectHandlers(Buffer data, LayoutNode currItem)
	{
		if (currItem instanceof MessageHandler)
		{
			data.push((Object)currItem);
		}

		int count = currItem.getChildCount();
		for (int i = 0; i < count; i++)
		{
			collectHandlers(data, currItem.getChild(i));
		}
	}

	public final void setController(GameMap controller)
	{
		this.controller = controller;
	}

	protected final void setScrollHelper(Viewport scrollHelper)
	{
		this.scrollHelper = scrollHelper;
	}

	public final GameMap getMap()
	{
		// Comes from the scroll helper, not from the controller field that getController returns.
		return scrollHelper.getMap();
	}

	public final GameMap getController()
	{
		return this.controller;
	}

	public Board getSlot9Board()
	{
		return mainSprite;
	}

	public Board getBagBoard()
	{
		return bodySprite;
	}

	public boolean shouldDisconnect()
	{
		return isDetached();
	}

	public void exit()
	{
		dispose();
	}

	public byte getIconType(int keyCode)
	{
		return SoftKey.keyIndexOf(keyCode);
	}

	/**
	 * Takes the next prepared widget from the pool at the given index.
	 */
	public final LayoutNode takeWidget(byte index)
	{
		Buffer pool = getPool(index);
		// An empty pool throws one error with the pool index; a failing pop throws another.
		if (pool.getSize() == 0)
		{
			throw Logger.error(1295594032, Logger.toText(index));
		}
		try
		{
			return (LayoutNode)pool.pop();
		}
		catch (NoSuchElementException e)
		{
			throw Logger.error(1196438342, Logger.toText(index));
		}
	}

	/**
	 * Display time for the current track name, longer for longer names.
	 */
	protected int getTrackDuration()
	{
		try
		{
			// For example, an 8-character name lasts 8*250+2000 = 4000; any exception, such as a
			// null array, a bad index or a null name, gives 2000.
			return trackNames[trackIndex].length() * 250 + 2000;
		}
		catch (Exception e)
		{
			return 2000;
		}
	}

	public final boolean hasSlot(byte slot)
	{
		// Selects no cell; an unknown slot throws.
		return getSlotBoard(slot, false).isLaidOut();
	}

	public static void cycleGauge(Linked gauge)
	{
		// Modes cycle 0, 1, 3, 2, then back to 0; any other mode is left unchanged.
		if (gauge.getMode() == 0)
		{
			gauge.setMode(1);
		}
		else if (gauge.getMode() == 1)
		{
			gauge.setMode(3);
		}
		else if (gauge.getMode() == 3)
		{
			gauge.setMode(2);
		}
		else if (gauge.getMode() == 2)
		{
			gauge.setMode(0);
		}
	}

	public final String getString(short signature)
	{
		return getContainer().getText(signature);
	}

	protected final String getTitle(Buffer command)
	{
		String title;
		GameClient namer;

		// For command 6001, string 0 is used and null is returned when it is missing. For example,
		// "Map" is passed on as " Map"; other commands pass an empty argument.
		title = null;
		if (command.size == 6001)
		{
			title = command.getString(0);
			if (title == null)
			{
				return null;
			}
		}

		namer = getContainer();

		return namer.lookupWithArg((short)4160, (title != null ? " " + title : ""));
	}

	public static void setFocusIndex(LayoutNode node, int index)
	{
		// A widget that is not laid out is laid out first; a laid-out one only gets the new
		// weight.
		if (!node.isLaidOut())
		{
			navigateTo(node, index);
			return;
		}
		node.setWeight(index);
	}

	public static void focusWidget(LayoutNode node, int index)
	{
		// Index 0 resets the weight and disables the enclosing root view, which throws if there is
		// none; other indexes only apply to a laid-out widget.
		if (index == 0)
		{
			findRoot(node.setWeight(0)).setEnabled(false);
			return;
		}
		if (node.isLaidOut())
		{
			node.setWeight(index);
		}
	}

	public static LayoutNode navigateTo(LayoutNode node, int index)
	{
		node.relayout().setWeight(index);
		return node;
	}

	/**
	 * Walks up the parents to the enclosing root view.
	 */
	public static LayoutNode findRoot(LayoutNode node)
	{
		for (; node != null && !(node instanceof TextureBox); node = node.getParent())
		{
		}
		// Thrown when no parent is a TextureBox.
		if (node == null)
		{
			throw Logger.illegalState(1263226180);
		}
		return node;
	}

	public static LayoutNode decorateWidget(LayoutNode node, String title, int textDecorator, String subtitle,
		String label,
		short image)
	{
		EditField titleBar;

		// Child depths 20 to 24 receive the title, decorator, subtitle, label and icon; a null
		// text, decorator 0 or image -1 leaves that child untouched, as does a missing child.
		if (title != null)
		{
			if ((titleBar = (EditField)node.findByDepth(20)) != null)
			{
				titleBar.setText(title);
			}
		}
		if (textDecorator != 0)
		{
			if ((titleBar = (EditField)node.findByDepth(21)) != null)
			{
				titleBar.setText(Logger.toText(textDecorator));
			}
		}
		if (subtitle != null)
		{
			if ((titleBar = (EditField)node.findByDepth(22)) != null)
			{
				titleBar.setText(subtitle);
			}
		}
		if (label != null)
		{
			if ((titleBar = (EditField)node.findByDepth(23)) != null)
			{
				titleBar.setText(label);
			}
		}
		if (image != -1)
		{
			ImageItem icon;

			if ((icon = (ImageItem)node.findByDepth(24)) != null)
			{
				icon.setTile(image);
			}
		}
		return node;
	}

	public static void setArrow(int state, IndexedItem idx)
	{
		// -1 hides the arrow by disabling its parent, 0 to 6 each set a fixed index, and any other
		// state throws.
		switch(state)
		{
			case -1:
				idx.getParent().setEnabled(false);
				break;
			case 0:
				idx.setIndex((short)52).relayout();
				break;
			case 1:
				idx.setIndex((short)53).relayout();
				break;
			case 2:
				idx.setIndex((short)55).relayout();
				break;
			case 3:
				idx.setIndex((short)54).relayout();
				break;
			case 4:
				idx.setIndex((short)4106).relayout();
				break;
			case 5:
				idx.setIndex((short)4119).relayout();
				break;
			case 6:
				idx.setIndex((short)23).relayout();
				break;
			default:
				throw Logger.invalidArgument(1096103992, String.valueOf(state));
		}
	}

	/**
	 * Wires up the four sprite boards and their selectable cell ids.
	 */
	protected final void setSprites(Board topLeft, Board topRight, Board bottomLeft,
		Board bottomRight)
	{
		this.bodySprite = topLeft;
		topLeft.attach(this);
		topLeft.attach((Object)this);

		this.mainSprite = topRight;
		topRight.attach(this);
		topRight.attach((Object)this);

		this.sprites[0] = bottomLeft;
		bottomLeft.attach(this);
		bottomLeft.attach((Object)this);

		this.sprites[1] = bottomRight;
		bottomRight.attach(this);
		bottomRight.attach((Object)this);

		this.bodySprite.addListener((ActionListener)this);
		this.mainSprite.addListener((ActionListener)this);
		this.sprites[0].addListener((ActionListener)this);
		this.sprites[1].addListener((ActionListener)this);

		byte[] ids;

		// The body board gets ids 5 to 13 (i+5 for i = 0 to 8), the main board 4, and the side
		// boards 5 to 7 and 8 to 10.
		ids = new byte[9];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = (byte)(i + 5);
		}

		this.bodySprite.setCellIds(ids);
		this.mainSprite.setCellIds(new byte[]
		{ 4 });
		this.sprites[0].setCellIds(new byte[]
		{ 5, 6, 7 });
		this.sprites[1].setCellIds(new byte[]
		{ 8, 9, 10 });
	}

	public abstract boolean canOpen(byte key);

	public abstract void openScreen(byte key);

	/** True while a screen transition (fade) runs: input is swallowed meanwhile. */
	public abstract boolean isTransitioning();
}

/*
 * Builds the screen's widget tree from the ui128x128.dat resource, keeps widgets looked up by
 * numeric object id, and changes them in response to messages. onMessage dispatches on the
 * buffer's size as a message code, and many cases also check the current screen's code, held in
 * cmd. Most cases fill a widget from the buffer and pass it to setFocusIndex with a delay, or pass
 * it to focusWidget with 0. applyEffect clears rootSprite before adding a node. fadeEffect starts
 * hidden, is faded in by message 6014, and is faded out by 4013 or by 6005 carrying 6014.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class UiScreen extends BaseScreen implements ActionListener {
    private final EditField menuLabel;
    private final LayoutNode activityLog;
    private final Grid menuGrid;
    private final Linked infoGauge;
    private final EditField titleText;
    /**
     * Its parent is detached in the constructor; message 6003 moves the parent of fillBoard's
     * result into detailPanel.
     */
    private final Board selectionSprite;
    private final EditField loadingText;
    private final FadeEffect fadeEffect;
    private final ImageItem panelPause;
    private final ImageItem powerPanel;
    private final ImageItem playerPanel;
    /**
     * Taken out of the tree in the constructor; showDialog places it under rootSprite and attaches
     * it to the root.
     */
    private final Grid dialogGrid;
    private final EditField messageText;
    private final LayoutNode minimap;
    private final Board optionSprite;
    private final LayoutNode detailPanel;
    private final ImageItem secondaryPanel;
    private final Grid listGrid;
    private final EditField gameText;
    private final LayoutNode gamePanel;
    /**
     * Built from objects 35 and 34 and listens to selectionSprite; message 6005 clears it when the
     * code carried is 6003.
     */
    private final Bounds bounds;
    private final EditField logText;
    private final Grid popupGrid;
    private final LayoutNode rootSprite;
    private final LayoutNode buttonBar;

    /**
     * Sets the four image panels' tiles from map tile codes 12, 14 and 13, the last shared by
     * powerPanel and secondaryPanel. It then passes ten widgets to focusWidget with 0 and seven to
     * setFocusIndex with 10000.
     */
    protected void onPrepareDraw(GameMap map) {
        playerPanel.setTile(map.resolveTile((short)12));
        panelPause.setTile(map.resolveTile((short)14));
        short n = map.resolveTile((short)13);
        powerPanel.setTile(n);
        secondaryPanel.setTile(n);
        focusWidget(getBagBoard(), 0);
        focusWidget(getEquipmentColumn(0), 0);
        focusWidget(minimap, 0);
        focusWidget(menuLabel, 0);
        focusWidget(messageText, 0);
        focusWidget(activityLog, 0);
        focusWidget(infoGauge, 0);
        focusWidget(optionSprite, 0);
        focusWidget(gameText, 0);
        focusWidget(gamePanel, 0);
        setFocusIndex(buttonBar, 10000);
        setFocusIndex(getSlot9Board(), 10000);
        setFocusIndex(playerPanel, 10000);
        setFocusIndex(panelPause, 10000);
        setFocusIndex(powerPanel, 10000);
        setFocusIndex(leftCommand, 10000);
        setFocusIndex(rightCommand, 10000);
    }

    /**
     * When playing is set, the grid is left unattached here and onLastTrack attaches it. Message
     * 5002 with menu 1 sets playing before falling through to this call.
     */
    private void showDialog(Buffer buffer) {
        fillTable(buffer, dialogGrid);
        applyEffect(dialogGrid.relayout(), 0);
        if (!playing) {
            dialogGrid.attachToRoot(true);
        }
    }

    /**
     * Clearing rootSprite first drops whatever it held; the value addChild returns goes to
     * setFocusIndex with the given delay.
     */
    private void applyEffect(LayoutNode node, int delay) {
        setFocusIndex(rootSprite.clearChildren().addChild(node), delay);
    }

    /**
     * Keys 0, 1 and 2 go to the bag board, equipment column 0 and the minimap; any other key does
     * nothing, even though canOpen accepts every key.
     */
    public void openScreen(byte key) {
        switch (key) {
            case 0:
                navigateTo(getBagBoard(), 0);
                break;
            case 1:
                navigateTo(getEquipmentColumn(0), 0);
                break;
            case 2:
                navigateTo(minimap, 0);
        }
    }

    private void hideGameWidgets() {
        focusWidget(gameText, 0);
        focusWidget(gamePanel, 0);
        focusWidget(optionSprite, 0);
    }

    public boolean canOpen(byte key) { return true; }

    protected void onExit() {
        if (dialogGrid.isLaidOut()) {
            focusWidget(dialogGrid, 0);
        }
    }

    protected void onLastTrack() {
        dialogGrid.attachToRoot(true);
    }

    private void clearPanel() {
        focusWidget(rootSprite.clearChildren(), 0);
    }

    /**
     * Runs the base handling first. cmd is the current screen's code, such as 6003 or 6015, and
     * several cases act only on particular screens.
     */
    public void onMessage(Object source, Buffer b) {
        super.onMessage(source, b);
        GameMap m = getController();
        short cmd = getController().getScreen().size;
        switch (b.size) {
            case 4000: { // 0xfa0
                // With topScroll at zero, the oldest entry is detached before the new one is added
                // with its row index as axis-1 offset.
                if (topScroll == 0) {
                    activityLog.getChild(0).detachNode();
                }
                activityLog.addChild(buildLabelWidget(b).setAxisOffsets(0, activityLog.getChildCount()));
                activityLog.clearPending();
                // drop the oldest entries that no longer fit
                do {
                    LayoutNode l = activityLog.getChild(0);
                    // The loop stops at the first child whose end on axis 1 goes past
                    // activityLog's limit, or when no child is left; setSizeRange is reset after
                    // each removal.
                    if (l.getStart((byte)1) + l.getSpanEnd((byte)1) > activityLog.getLimit((byte)1))
                        break;
                    l.detachNode();
                    activityLog.setSizeRange(0, 0x7fffffff);
                } while (activityLog.getChildCount() > 0);
                // Removals leave gaps in the offsets, so the remaining rows are renumbered 0 to
                // n-1 in child order.
                for (int i = 0; i < activityLog.getChildCount(); i++)
                    activityLog.getChild(i).setAxisOffsets(0, i);
                activityLog.setSizeRange(0, 0x7fffffff);
            }
                break;

            case 4002: { // 0xfa2
                Linked gauge;
                // Kinds 0 and 4 share infoGauge and kind 5 uses progressBar, the same mapping as
                // message 5005; any other kind throws.
                switch (b.getByte(0)) {
                    case 0: case 4: {
                        gauge = infoGauge;
                    }
                    break;
                    
                    case 5: {
                        gauge = progressBar;
                        break;
                    }
                    
                    default: throw Logger.newError(1380275764);
                }
                m.submitText(gauge.getText());
            }
                break;

            case 4006: { // 0xfa6
                // A true flag shows string 2 in messageText. A false one passes messageText to
                // focusWidget only while it still holds string 2, so a different text set since
                // then is left alone.
                if (b.getBoolean(0))
                    setFocusIndex(messageText.setText(getString((short)2)), 0);
                else if (Logger.sameText(messageText.getText(), getString((short)2)))
                    focusWidget(messageText, 0);
            }
                break;

            case 4007: // 0xfa7
                // Only screens 6015 and 6003 handle this, putting the widget in rootSprite or in
                // gamePanel respectively, both with delay 8000.
                if (cmd == 6015) {
                    applyEffect(buildWidget(b, false), 8000);
                } else if (cmd == 6003) {
                    setFocusIndex(gamePanel.clearChildren().addChild(buildWidget(b, false)), 8000);
                }
                break;

            case 4009: { // 0xfa9
                setFocusIndex(messageText.setText(b.getString(0)), 3000);
            }
                break;

            case 4010: { // 0xfaa
                applyCommandState(b);
            }
                break;

            case 4011: { // 0xfab
                // The tile code is big-endian from bytes 1 and 2. The low byte is masked so a
                // negative byte adds no high bits: 1 and (byte) 0xF4 give 256 | 244 = 500.
                selectionSprite.setCellType(b.getByte(0), getCanvas().resolveTileCode((short)((b
                    .getByte(1) * 0x100) | (b.getByte(2) & 0xff))));
            }
                break;

            case 4012: { // 0xfac
                byte slot = b.getByte(0);
                LayoutNode board = setSlotTile(slot, (short)b.getInt(0));
                // setFocusIndex is used only on screen 6015, when the second flag is false and the
                // board isn't laid out yet.
                if (!b.getBoolean(1) && !board.isLaidOut() && cmd == 6015) {
                    setFocusIndex(board, 5000);
                }

                // Grid slots also update the matching optionSprite cell with the same tile.
                if (GameMap.isGridSlot(slot)) {
                    optionSprite.setCellType(slot - 0, getCanvas().resolveTileCode((short)b.getInt(0)));
                }
            }
            
                break;

            case 4013: // 0xfad
                // Reads as (neither shown nor moving) or not interrupted, so it goes on only while
                // GameMap.interrupted is set and the fade is shown or moving.
                if (!fadeEffect.isShown() && !fadeEffect.isMoving() || !GameMap.interrupted) {
                    return;
                }

                getController().newPacket((short)6015).addObject(getMap()).post();
                fadeEffect.fadeOut();
                // Clearing the flag makes a repeated 4013 return early until the flag is set
                // again.
                GameMap.interrupted = false;
                break;

            case 4014: { // 0xfae
                byte action = b.getByte(0);
                boolean viewShown = isViewLaidOut();
                // Nothing happens unless the view is laid out and the second flag is false.
                if (!viewShown || b.getBoolean(1)) {
                    return;
                }

                boolean flag = m.isDialog((short)5004);
                // Actions 0 and 2 need m.isDialog(5004) to be true, while 3, 4 and 5 don't; action
                // 1 or any other code throws.
                switch (action) {
                    default: throw Logger.newStateError(1263874126, String.valueOf(action));
                    
                    case 0:
                        if (!flag) {
                            return;
                        }

                        setFocusIndex(playerPanel, 8000);
                        break;

                    case 2:
                        if (!flag) {
                            return;
                        }

                        setFocusIndex(powerPanel, 8000);
                        break;

                    case 3: case 4: case 5:
                        setFocusIndex(buttonBar, 8000);
                        setFocusIndex(getSlot9Board(), 8000);
                        break;
                }

            }
                break;
                
            case 4015: // 0xfaf
                if (m.isDialog((short)5004) == false)
                    return;
                setFocusIndex(panelPause, 8000);
                break;
            
            case 4019: { // 0xfb3
                // Object 0 is skipped and strings 1 onward become trackNames, so 4 objects give 3
                // names and a trackCount of 2. At least two objects are needed, since
                // trackNames[0] is read.
                trackCount = b.getObjectCount() - 2;
                trackIndex = 0;
                b.getString(0);
                trackNames = new String[b.getObjectCount() - 1];
                for (int i = 0; i < b.getObjectCount() - 1; i++)
                    trackNames[i] = b.getString(i + 1);
                setFocusIndex(player.setText(trackNames[0]), 0);
                player.setExpanded(true);
                trackTimer = getTrackDuration();
            }
                break;

            case 4024: {  // 0xfb8
                // Bit value 8 of int 0 also gives rightCommand delay 8000; leftCommand always gets
                // delay 4000.
                if ((b.getInt(0) & 8) != 0) {
                    setFocusIndex(rightCommand, 8000);
                }
                setFocusIndex(leftCommand, 4000);
            }
                break;

            case 5000: { // 0x1388
                byte menu = b.getByte(0);
                int selected = b.getInt(0);
                // Menus 14 and 17 have their own handlers. For map actions, screen 6015 attaches
                // the slot board and titles menuLabel, and screen 6003 sets optionSprite. Move
                // types set selectionSprite. Other menus are ignored.
                if (menu == 14) {
                    showOptionChoice(b);
                } else if (menu == 17) {
                    showSlotChoice(b);
                } else if (GameMap.isMapAction(menu)) {
                    if (cmd == 6015) {
                        setFocusIndex(getSlotBoard((byte)selected, true).attachToRoot(true), 0);
                        setFocusIndex(menuLabel.setText(getString(GameMap.menuTitleId(menu))), 0);
                    } else if (isGameScreen(cmd)) {
                        optionSprite.setValue(selected);
                        setFocusIndex(optionSprite, 5000);
                        optionSprite.attachToRoot(true);
                    }
                } else if (GameMap.isMoveType(menu)) {
                    hideGameWidgets();
                    selectionSprite.setValue(selected);
                    selectionSprite.attachToRoot(true);
                }
            }
                break;

            case 5001: { // 0x1389
                // Here the menu code sits in the nested buffer held as object 0, unlike message
                // 5000.
                byte menu = ((Buffer)b.getObject(0)).getByte(0);
                if (GameMap.isMapAction(menu)) {
                    if (!isGameScreen(cmd)) {
                        boolean setFocus = b.getBoolean(0);
                        // A true flag gives delay 0 and a false one 2000, for all four widgets.
                        int ctx = setFocus ? 0 : 2000;
                        focusWidget(menuLabel, ctx);
                        focusWidget(getSlot9Board(), ctx);
                        focusWidget(getBagBoard(), ctx);
                        focusWidget(getEquipmentColumn(0), ctx);
                    } else {
                        hideGameWidgets();
                        // the container shows again, as when it is filled (6003)
                        setFocusIndex(selectionSprite.getParent(), 0);
                    }
                }
            }
                break;

            case 5002: { // 0x138a
                byte menu = b.getByte(0);
                switch (menu) {
                    // With the HUD not showing, the buffer becomes a plain dialog. Otherwise more
                    // than one object fills the popup, and fewer closes the popup and detaches its
                    // frame.
                    case 6: {
                        if (m.getHud().isShowing() == false) {
                            showDialog(b);
                        } else if (b.getObjectCount() > 1) {
                            LayoutNode frame = popupGrid.getParent();
                            if (frame.getParent() == null) {
                                // closed before: show the popup frame again where the UI data puts it
                                this.getChild(0).addChild(frame);
                            }
                            fillTable(b, popupGrid);
                            int delay;
                            // The frame's second bound comes from the row height: a row height of
                            // 20 gives 30 with several rows and 21 with one row.
                            if (popupGrid.getRowCount() > 1) {
                                delay = popupGrid.getRowHeight() * 3 / 2;
                            } else {
                                delay = popupGrid.getRowHeight() + 1;
                            }
                            popupGrid.getParent().setBounds(-1, delay);
                            popupGrid.attachToRoot(true);
                        } else {
                            popupGrid.close();
                            popupGrid.getParent().detachNode();
                        }
                    }
                        break;

                    // Falls through, so menu 1 sets playing and then shows the dialog as menu 0
                    // does.
                    case 1:
                        playing = true;
                    case 0:
                        showDialog(b);
                        break;

                    case 2:
                        fillTable(b, menuGrid);
                        menuGrid.relayout().attachToRoot(true);
                        break;

                    case 4: {
                        LayoutNode first = listGrid.getParent();
                        // The frame bounds are reset before filling. With three or more entries
                        // after object 0, the second bound is set to two thirds of the list's
                        // axis-1 span rounded up: 90 gives 60 and 100 gives 67.
                        first.setBounds(0, 0);
                        fillTable(b, listGrid);
                        listGrid.relayout().attachToRoot(true);
                        if (b.getObjectCount() - 1 >= 3)
                            first.setBounds(0, ((listGrid.getSpanEnd((byte)1) << 1) + 2) / 3);
                    }
                        break;
                        
                }
            }
                break;

            case 5003: { // 0x138b
                // The menu code comes from the nested buffer in object 0, as in 5001.
                byte menu = ((Buffer)b.getObject(0)).getByte(0);
                switch (menu) {
                    case 0: case 1:
                    // Closing menu 1 during playback also clears playing and passes player to
                    // focusWidget.
                    if (menu == 1 && playing) {
                        playing = false;
                        focusWidget(player, 0);
                    }
                        dialogGrid.close();
                        clearPanel();
                        break;
                    
                    case 2:
                        menuGrid.close();
                        menuGrid.getParent().setEnabled(false);
                        setFocusIndex(activityLog, 0);
                        break;

                    case 4:
                        listGrid.close();
                        listGrid.getParent().setEnabled(false);
                        break;
                        
                        case 6:
                        // If the popup isn't laid out, menu 6 closes like the main dialog;
                        // otherwise only the popup and its frame are closed.
                        if (!popupGrid.isLaidOut()) {
                            dialogGrid.close();
                            clearPanel();
                        } else {
                            popupGrid.attachToRoot(false);
                            popupGrid.close();
                            popupGrid.getParent().setEnabled(false);
                        }
                        break;
                }
            }
                break;


            case 5005: { // 0x138d
                byte type = b.getByte(0);
                // Types 0, 4 and 5 map to gauges as in message 4002; other types return without
                // change.
                switch (type) {
                    default: return;
                    
                    case 0: case 4: {
                        setupGauge(b,
                                null, infoGauge);
                    }
                        break;

                    case 5: {
                        setupGauge(b,
                                titleLabel, progressBar);
                    }
                        break;
                }
            }
                break;

            case 6001:
            case 6008: {
                String title = getTitle(b);
                titleText.setText(title);
                setFocusIndex(activityLog, 0);
            }
                break;

            case 6005: { // 0x1775
                if (!m.getHud().isShowing() && popupGrid.isLaidOut()) {
                    // a server dialog's window is left: its option popup goes with it
                    popupGrid.attachToRoot(false);
                    popupGrid.close();
                    popupGrid.getParent().setEnabled(false);
                }
                // Then, by the screen code in int 0: 6001 and 6008 pass the log and gauge to
                // focusWidget and clear the title. 6003 empties gamePanel and bounds. 6010 passes
                // the menu widgets to focusWidget. 6014 passes loadingText to focusWidget and
                // starts a fade-out.
                switch (b.getInt(0)) {
                    case 6001: case 6008:
                        focusWidget(activityLog, 0);
                        focusWidget(infoGauge, 0);
                        titleText.setText(null);
                        break;

                    case 6003:
                        focusWidget(gamePanel.clearChildren(), 0);
                        bounds.clear();
                        break;

                    case 6010:
                        focusWidget(menuLabel, 0);
                        focusWidget(getSlot9Board(), 0);
                        focusWidget(getBagBoard(), 0);
                        focusWidget(getEquipmentColumn(0), 0);
                        break;

                    case 6014:
                        focusWidget(loadingText, 0);
                        fadeEffect.fadeOut();
                        break;
                }
            }
                break;

            case 6003: {
                // The title reads "Name (3)" for string Name and int 3.
                String title = new StringBuffer().append(b.getString(0)).append(" (")
                    .append(b.getInt(0)).append(")").toString();
                LayoutNode l = fillBoard(selectionSprite, b).getParent();
                hideGameWidgets();
                logText.setText(title);
                // When fillBoard's result has no parent, detailPanel is left as it is.
                if (l != null) {
                    detailPanel.clearChildren().addChild(l);
                    setFocusIndex(l, 0);
                }
            }
                break;

            case 6015: {
                // Closes any list and disables its frame before onUpdate runs.
                listGrid.close();
                listGrid.getParent().setEnabled(false);
                onUpdate();
            }
                break;

            case 6014: { // 0x177e
                // The fade-in is skipped while the controller's stepsEnabled is set; loadingText
                // goes to focusWidget either way.
                if (!getController().stepsEnabled)
                    fadeEffect.fadeIn();
                focusWidget(loadingText, 0);
            }
                break;
        }
    }

    /**
     * Only screen 6003 counts as a game screen.
     */
    private static boolean isGameScreen(short screen) {
        switch (screen) {
            case 6003:
                return true;
        }

        return false;
    }

    /**
     * True while the fade moves in either direction, false once it rests shown or hidden.
     */
    public boolean isTransitioning() {
        return fadeEffect.isMoving();
    }

    public void onAction(LayoutNode node, byte action) {
        // Action 1 enables the root of node only when node isn't laid out and disables it
        // otherwise; other actions are ignored.
        if (action == 1) {
            findRoot(node).setEnabled(!node.isLaidOut());
        }
    }
    
        /**
         * Picks the field by the current screen code and throws for codes not listed. Null text
         * passes all three fields to focusWidget instead. When immediate is set, the field goes to
         * focusWidget and gets weight 4000; otherwise setFocusIndex gets delay 5000 when delayed
         * is set, else 0.
         */
        protected void showMessage(String text, short screen, boolean
        delayed, boolean immediate) {
        if (text != null) {
            EditField field;
            switch (getController().getScreen().size) {
                default:
                    throw
                        Logger.newArgumentError(942691634, String.valueOf(getController().getScreen().size));
                    
                case 6001:
                case 6004:
                case 6007:
                case 6008:
                case 6009:
                case 6010:
                case 6011:
                case 6012:
                case 6015:
                    field = messageText;
                    break;

                case 6002:
                case 6014:
                    field = loadingText;
                    break;

                case 6003:
                    field = gameText;
            }

            field.setText(text);
            if (!immediate) {
                int delay = !delayed ? 0 : 5000;
                this.setFocusIndex(field, delay);
            } else {
                this.focusWidget(field, 0);
                field.setWeight(4000);
            }

        } else {
            this.focusWidget(loadingText, 0);
            this.focusWidget(messageText, 0);
            this.focusWidget(gameText, 0);
        }
    }

    /**
     * Reads the tree from resource 1, ui128x128.dat, then looks up each widget by its object id,
     * so every lookup must come after readObject. An IOException is rethrown wrapped by
     * Logger.wrap.
     */
    public UiScreen(Logger logger) {
        paused = true;
        this.setFixedAxes(true, true).setWrapAxes(true, true).toggleFlagsXor(true, true);
        GameClient client;
        try {
            // Readers registered under 0 and 12 are GameClient(false, false) instances, added
            // before the tree is read.
            client = new GameClient(new DataInputStream(logger.openResource(1, "ui128x128.dat")))
                    .register((short)0, new
                    GameClient(false, false))
                    .register((short)12, new GameClient(false, false));

            this.addChild(client.readObject());
        } catch (IOException e) {
            throw Logger.wrap(1262891846, e);
        }

        // Each pool template is taken out of the tree with detachNode and enabled before being
        // pooled under keys 1, 0, 4, 2, 5, 6 and 7.
        this.fillPool((byte)1, client.getObject((short)31)
                .detachNode().setEnabled(true));
        this.fillPool((byte)0, client.getObject((short)32)
                .detachNode().setEnabled(true));
        this.fillPool((byte)4, client.getObject((short)3)
                .detachNode().setEnabled(true));
        this.fillPool((byte)2, client.getObject((short)57)
                .detachNode().setEnabled(true));
        this.fillPool((byte)5, client.getObject((short)13)
                .detachNode().setEnabled(true));
        this.fillPool((byte)6, client.getObject((short)50)
                .detachNode().setEnabled(true));
        this.fillPool((byte)7, client.getObject((short)51)
                .detachNode().setEnabled(true));
        this.bindAllFields(client, (short)43, (short)56, (short)55, (short)54, (short)53,
                (short)47, (short)48, (short)49, (short)45, (short)44, (short)46);
        this.bindFields(client, (short)33, (short)17, (short)15, (short)16, (short)11, (short)14, (short)10, (short)9);
        this.setScrollHelper((Viewport)client.getObject((short)64));
        this.setSprites((Board)client.getObject((short)21),
                (Board)client.getObject((short)20),
                (Board)client.getObject((short)22),
                (Board)client.getObject((short)23));
        
        playerPanel = (ImageItem)client.getObject((short)26);
        playerPanel.addListener((ActionListener)this);
        
        panelPause = (ImageItem)client.getObject((short)24);
        panelPause.addListener((ActionListener)this);
        
        powerPanel = (ImageItem)client.getObject((short)25);
        powerPanel.addListener((ActionListener)this);
        
        buttonBar = client.getObject((short)58);
        buttonBar.addListener(this);
        
        minimap = client.getObject((short)29);
        minimap.addListener(this);
        
        rootSprite = client.getObject((short)0);
        rootSprite.addListener(this);
        
        menuLabel = (EditField)client.getObject((short)1);
        menuLabel.addListener(this);
        
        // dialogGrid leaves the tree here and is shown only through showDialog.
        dialogGrid = (Grid)client.getObject((short)27).detachNode();
        setupListGrid(dialogGrid, false).attach((ChangeListener)this);
        
        messageText = (EditField)client.getObject((short)28);
        messageText.addListener(this);
        
        player = (EditField)client.getObject((short)30);
        player.addListener(this);
        
        fadeEffect = (FadeEffect)client.getObject((short)19);
        
        loadingText = (EditField)client.getObject((short)63);
        
        menuGrid = (Grid)client.getObject((short)4);
        setupListGrid(menuGrid, false).attach((ChangeListener)this);
        
        activityLog = client.getObject((short)2);
        
        titleText = (EditField)client.getObject((short)6);
        
        infoGauge = (Linked)client.getObject((short)5);
        infoGauge.addListener(this);
        
        bounds = new Bounds(client.getObject((short)35), client.getObject((short)34));
        
        logText = (EditField)client.getObject((short)41);
        
        gameText = (EditField)client.getObject((short)40);
        gameText.addListener(this);
        
        optionSprite = (Board)client.getObject((short)36);
        optionSprite.attach((ChangeListener)this);
        // optionSprite's nine cells get ids 5 to 13.
        byte[] options = new byte[9];

        for (int i = 0; i < options.length; ++i) {
            options[i] = (byte)(5 + i);
        }

        optionSprite.setCellIds(options);
        gamePanel = client.getObject((short)42);
        detailPanel = client.getObject((short)37);
        listGrid = (Grid)client.getObject((short)39);
        this.setupListGrid(listGrid, true).attach((ChangeListener)this);
        secondaryPanel = (ImageItem)client.getObject((short)38);
        selectionSprite = (Board)client.getObject((short)8);
        selectionSprite.addListener(bounds);
        // The selection board's parent is removed here; message 6003 puts it back under
        // detailPanel.
        selectionSprite.getParent().detachNode();
        selectionSprite.attach((ChangeListener)this);
        popupGrid = this.setupListGrid((Grid)client.getObject((short)52), true);
        popupGrid.attach((ChangeListener)this);
        leftCommand = (ImageItem)client.getObject((short)60);
        leftCommand.addListener((ActionListener)this);
        rightCommand = (ImageItem)client.getObject((short)59);
        rightCommand.addListener((ActionListener)this);
        // The two popups mirror each other: style 1 or 0, inset 40 or 59, side 0 or 1, align 1 or
        // 4, each 4 columns by 1 row at depth -2.
        leftPopup.setStyleFlags((byte)1, (byte)2);
        leftPopup.setInsets(40, 87, 0, 0);
        leftPopup.setSide(0).setAlign(1).setColumns(4).setRows(1);
        leftPopup.setDepth(-2);
        this.scrollHelper.addChild(leftPopup);
        rightPopup.setStyleFlags((byte)0, (byte)2);
        rightPopup.setInsets(59, 87, 0, 0);
        rightPopup.setSide(1).setAlign(4).setColumns(4).setRows(1);
        rightPopup.setDepth(-2);
        this.scrollHelper.addChild(rightPopup);
        // Starting hidden lets a 6014 message fade it in from level 0.
        fadeEffect.setHidden(true);
    }

}

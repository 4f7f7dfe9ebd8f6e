package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class UiScreen extends BaseScreen implements ActionListener {
    private final EditField menuLabel;
    private final LayoutNode activityLog;
    private final Grid menuGrid;
    private final Gauge infoGauge;
    private final EditField titleText;
    private final Sprite selectionSprite;
    private final EditField loadingText;
    private final FadeEffect fadeEffect;
    private final ImageItem panelPause;
    private final ImageItem powerPanel;
    private final ImageItem playerPanel;
    private final Grid dialogGrid;
    private final EditField messageText;
    private final Slider slider;
    private final Sprite optionSprite;
    private final LayoutNode detailPanel;
    private final ImageItem secondaryPanel;
    private final Grid listGrid;
    private final EditField gameText;
    private final LayoutNode gamePanel;
    private final Bounds bounds;
    private final EditField logText;
    private final Grid popupGrid;
    private final LayoutNode rootSprite;
    private final LayoutNode buttonBar;

    protected void onPrepareDraw(GameMap map) {
        playerPanel.setTile(map.resolveTile(12));
        panelPause.setTile(map.resolveTile(14));
        short n = map.resolveTile(13);
        powerPanel.setTile(n);
        secondaryPanel.setTile(n);
        focusWidget(getBodyNode(), 0);
        focusWidget(getMediaList(0), 0);
        focusWidget(slider, 0);
        focusWidget(menuLabel, 0);
        focusWidget(messageText, 0);
        focusWidget(activityLog, 0);
        focusWidget(infoGauge, 0);
        focusWidget(optionSprite, 0);
        focusWidget(gameText, 0);
        focusWidget(gamePanel, 0);
        setFocusIndex(buttonBar, 10000);
        setFocusIndex(getOwnerNode(), 10000);
        setFocusIndex(playerPanel, 10000);
        setFocusIndex(panelPause, 10000);
        setFocusIndex(powerPanel, 10000);
        setFocusIndex(leftCommand, 10000);
        setFocusIndex(rightCommand, 10000);
    }

    private void showDialog(Buffer buffer) {
        encodeTrack(buffer, dialogGrid);
        applyEffect(dialogGrid, 0);
        if (!playing) {
            dialogGrid.setExpanded(true);
        }
    }

    private void applyEffect(LayoutNode node, int delay) {
        setFocusIndex(rootSprite.clearChildren().addChild(node), delay);
    }

    public void handleKeyEvent(byte key) {
        switch (key) {
            case 0:
                navigateTo(getBodyNode(), 0);
                break;
            case 1:
                navigateTo(getMediaList(0), 0);
                break;
            case 2:
                navigateTo(slider, 0);
        }
    }

    private void renderIcon() {
        focusWidget(gameText, 0);
        focusWidget(gamePanel, 0);
        focusWidget(optionSprite, 0);
    }

    public boolean checkKey(byte key) { return true; }

    protected void onExit() {
        if (dialogGrid.isVisible()) {
            focusWidget(dialogGrid, 0);
        }
    }

    protected void initScreen() {
        dialogGrid.setExpanded(true);
    }

    private void clearPanel() {
        focusWidget(rootSprite.clearChildren(), 0);
    }

    public void onMessage(Object source, Buffer b) {
        super.onMessage(source, b);
        GameMap m = getParentNode();
        short cmd = getParentNode().getCmd().id;
        switch (b.id) {
            case 4000: { // 0xfa0
                if (getIndicator((byte)4).getLevel() == 0) {
                    activityLog.getChild(0).detachNode();
                }
                activityLog.addChild(createEntry(b).setIndex(0, activityLog.getCount()));
                activityLog.pack();
                // drop the oldest entries that no longer fit
                do {
                    LayoutNode l = activityLog.getChild(0);
                    if (l.getStart((byte)1) + l.getSpanEnd((byte)1) > activityLog.getLimit((byte)1))
                        break;
                    l.detachNode();
                    activityLog.scrollTo(0, 0x7fffffff);
                } while (activityLog.getCount() > 0);
                for (int i = 0; i < activityLog.getCount(); i++)
                    activityLog.getChild(i).setIndex(0, i);
                activityLog.scrollTo(0, 0x7fffffff);
            }
                break;

            case 4002: { // 0xfa2
                Gauge l;
                switch (b.getByte(0)) {
                    case 0: case 4: {
                        l = infoGauge;
                    }
                    break;
                    
                    case 5: {
                        l = progressBar;
                        break;
                    }
                    
                    default: throw Logger.newError(1380275764);
                }
                m.sendText(l.getLabel());
            }
                break;

            case 4006: { // 0xfa6
                if (b.getBoolean(0))
                    setFocusIndex(messageText.setText(getStringTable().lookup((short)2)), 0);
                else if (Logger.sameText(messageText.getText(), getStringTable().lookup((short)2)))
                    focusWidget(messageText, 0);
            }
                break;

            case 4007: // 0xfa7
                if (cmd == 6015) {
                    applyEffect(createItem(b, false), 8000);
                } else if (cmd == 6003) {
                    setFocusIndex(gamePanel.clearChildren().addChild(createItem(b, false)), 8000);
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
                selectionSprite.setItem((int)b.getByte(0), getIcons().getIcon((short)((b
                    .getByte(1) * 0x100) | (b.getByte(2) & 0xff))));
            }
                break;

            case 4012: { // 0xfac
                byte l = b.getByte(0);
                LayoutNode r = findItem(l, (short)b.getInt(0));
                if (!b.getBoolean(1) && !r.isLaidOut() && cmd == 6015) {
                    setFocusIndex(r, 5000);
                }

                if (GameMap.isBlockedType((int)l)) {
                    optionSprite.setItem(l - 0, getIcons().getIcon((short)b.getInt(0)));
                }
            }
            
                break;

            case 4013: // 0xfad
                if (!fadeEffect.isShown() && !fadeEffect.isMoving() || !GameMap.interrupted) {
                    return;
                }

                getParentNode().getScreen((short)6015).setTransition(hasNextSibling()).open();
                fadeEffect.fadeOut();
                GameMap.interrupted = false;
                break;

            case 4014: { // 0xfae
                byte action = b.getByte(0);
                boolean updated = updateLaidOut();
                if (!updated || b.getBoolean(1)) {
                    return;
                }

                boolean flag = m.hasAction((short)5004);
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
                        setFocusIndex(getOwnerNode(), 8000);
                        break;
                }

            }
                break;
                
            case 4015: // 0xfaf
                if (m.hasAction((short)5004) == false)
                    return;
                setFocusIndex(panelPause, 8000);
                break;
            
            case 4019: { // 0xfb3
                lastTrackIndex = b.getObjectCount() - 2;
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
                if ((b.getInt(0) & 8) != 0) {
                    setFocusIndex(rightCommand, 8000);
                }
                setFocusIndex(leftCommand, 4000);
            }
                break;

            case 5000: { // 0x1388
                byte version = b.getByte(0);
                int timestamp = b.getInt(0);
                if (version == 14) {
                    setSpacing(b);
                } else if (version == 17) {
                    showDetails(b);
                } else if (GameMap.isMapAction(version)) {
                    if (cmd == 6015) {
                        setFocusIndex(selectTab((byte)timestamp, true).setExpanded(true), 0);
                        setFocusIndex(menuLabel.setText(getStringTable().lookup(GameMap.getLabelId(version))), 0);
                    } else if (isGameScreen(cmd)) {
                        optionSprite.setSelection(timestamp);
                        setFocusIndex(optionSprite, 5000).setExpanded(true);
                    }
                } else if (GameMap.isMoveType(version)) {
                    renderIcon();
                    selectionSprite.setSelection(timestamp);
                    selectionSprite.setExpanded(true);
                }
            }
                break;

            case 5001: { // 0x1389
                byte version = ((Buffer)b.getItem(0)).getByte(0);
                if (GameMap.isMapAction(version)) {
                    if (cmd == 6015) {
                        boolean setFocus = b.getBoolean(0);
                        int ctx = setFocus ? 0 : 2000;
                        focusWidget(menuLabel, ctx);
                        focusWidget(getOwnerNode(), ctx);
                        focusWidget(getBodyNode(), ctx);
                        focusWidget(getMediaList(0), ctx);
                    } else if (isGameScreen(cmd)) {
                        renderIcon();
                    }
                }
            }
                break;

            case 5002: { // 0x138a
                byte version = b.getByte(0);
                switch (version) {
                    case 6: {
                        if (m.getHud().isActive() == false) {
                            showDialog(b);
                        } else if (b.getObjectCount() > 1) {
                            this.popupLayer.push(popupGrid.getContent());
                            encodeTrack(b, popupGrid);
                            int delay;
                            if (popupGrid.getRowCount() > 1) {
                                delay = popupGrid.getRowHeight() * 3 / 2;
                            } else {
                                delay = popupGrid.getRowHeight() + 1;
                            }
                            popupGrid.getContent().setMargin(-1, delay);
                            popupGrid.setExpanded(true);
                        } else {
                            popupGrid.close();
                            popupGrid.getContent().detachNode();
                        }
                    }
                        break;

                    case 1:
                        playing = true;
                    case 0:
                        showDialog(b);
                        break;

                    case 2:
                        encodeTrack(b, menuGrid);
                        menuGrid.relayout().setExpanded(true);
                        break;

                    case 4: {
                        LayoutNode first = listGrid.getContent();
                        first.setMargin(0, 0);
                        encodeTrack(b, listGrid);
                        listGrid.setExpanded(true);
                        if (b.getObjectCount() - 1 >= 3)
                            first.setMargin(0, ((listGrid.getSpanEnd((byte)1) << 1) + 2) / 3);
                    }
                        break;
                        
                }
            }
                break;

            case 5003: { // 0x138b
                byte version = ((Buffer)b.getItem(0)).getByte(0);
                switch (version) {
                    case 0: case 1:
                    if (version == 1 && playing) {
                        playing = false;
                        focusWidget(player, 0);
                    }
                        dialogGrid.close();
                        clearPanel();
                        break;
                    
                    case 2:
                        menuGrid.close();
                        setFocusIndex(activityLog, 0);
                        break;
                        
                        case 6:
                        if (m.getHud().isActive() == false) {
                            dialogGrid.close();
                            clearPanel();
                        } else {
                            popupGrid.setExpanded(false);
                            popupGrid.close();
                        }
                        break;
                }
            }
                break;


            case 5005: { // 0x138d
                byte type = b.getByte(0);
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
                String title = buildTitle(b);
                titleText.setText(title);
                setFocusIndex(activityLog, 0);
            }
                break;

            case 6005: { // 0x1775
                switch (b.getInt(0)) {
                    case 6001: case 6008:
                        focusWidget(activityLog, 0);
                        focusWidget(infoGauge, 0);
                        break;

                    case 6003:
                        focusWidget(gamePanel.clearChildren(), 0);
                        break;

                    case 6010:
                        focusWidget(menuLabel, 0);
                        focusWidget(getOwnerNode(), 0);
                        focusWidget(getBodyNode(), 0);
                        focusWidget(getMediaList(0), 0);
                        break;

                    case 6014:
                        focusWidget(loadingText, 0);
                        fadeEffect.fadeOut();
                        break;
                }
            }
                break;

            case 6003: {
                String title = new StringBuffer().append(b.getString(0)).append(" (")
                    .append(b.getInt(0)).append(")").toString();
                LayoutNode l = fillSprite(selectionSprite, b).getContent();
                renderIcon();
                logText.setText(title);
                if (l != null) {
                    detailPanel.clearChildren().addChild(l);
                    setFocusIndex(l, 0);
                }
            }
                break;

            case 6015: {
                listGrid.close();
                onUpdate();
            }
                break;

            case 6014: { // 0x177e
                if (!getParentNode().instant)
                    fadeEffect.fadeIn();
                focusWidget(loadingText, 0);
            }
                break;
        }
    }

    private static boolean isGameScreen(short screen) {
        switch (screen) {
            case 6003:
                return true;
        }

        return false;
    }

    public boolean isBusy() {
        return fadeEffect.isMoving();
    }

    public void onAction(LayoutNode node, byte action) {
        if (action == 1) {
            findRoot(node).setEnabled(!node.isLaidOut());
        }
    }
    
        protected void showMessage(String text, short timeout, boolean
        delayed, boolean immediate) {
        if (text != null) {
            EditField field;
            switch (getParentNode().getCmd().id) {
                default:
                    throw
                        Logger.newArgumentError(942691634, String.valueOf(getParentNode().getCmd().id));
                    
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
                field.hideAfter(4000);
            }

        } else {
            this.focusWidget(loadingText, 0);
            this.focusWidget(messageText, 0);
            this.focusWidget(gameText, 0);
        }
    }

    public UiScreen(Logger logger) {
        layoutReady = true;
        this.setFixedAxes(true, true).setScrollable(true, true).setClipped(true, true);
        GameClient client;
        try {
            client = new GameClient(new DataInputStream(logger.openResource(1, "ui128x128.dat")))
                    .register((short)0, new
                    GameClient(false, false))
                    .register((short)12, resources);

            this.setRoot(client.readObject());
        } catch (IOException e) {
            throw Logger.wrap(1262891846, e);
        }

        this.attachTo((byte)1, client.getObject((short)31)
                .detachNode().setEnabled(true));
        this.attachTo((byte)0, client.getObject((short)32)
                .detachNode().setEnabled(true));
        this.attachTo((byte)4, client.getObject((short)3)
                .detachNode().setEnabled(true));
        this.attachTo((byte)2, client.getObject((short)57)
                .detachNode().setEnabled(true));
        this.attachTo((byte)5, client.getObject((short)13)
                .detachNode().setEnabled(true));
        this.attachTo((byte)6, client.getObject((short)50)
                .detachNode().setEnabled(true));
        this.attachTo((byte)7, client.getObject((short)51)
                .detachNode().setEnabled(true));
        this.bindNodes(client, (short)43, (short)56, (short)55, (short)54, (short)53,
                (short)47, (short)48, (short)49, (short)45, (short)44, (short)46);
        this.bindNodes(client, (short)33, (short)17, (short)15, (short)16, (short)11, (short)14, (short)10, (short)9);
        this.setScrollHelper((Viewport)client.getObject((short)64));
        this.setSprites((Sprite)client.getObject((short)21),
                (Sprite)client.getObject((short)20),
                (Sprite)client.getObject((short)22),
                (Sprite)client.getObject((short)23));
        
        playerPanel = (ImageItem)client.getObject((short)26);
        playerPanel.setActionListener((ActionListener)this);
        
        panelPause = (ImageItem)client.getObject((short)24);
        panelPause.setActionListener((ActionListener)this);
        
        powerPanel = (ImageItem)client.getObject((short)25);
        powerPanel.setActionListener((ActionListener)this);
        
        buttonBar = client.getObject((short)58);
        buttonBar.setListener(this);
        
        slider = (Slider)client.getObject((short)29);
        slider.setListener(this);
        
        rootSprite = client.getObject((short)0);
        rootSprite.setListener(this);
        
        menuLabel = (EditField)client.getObject((short)1);
        menuLabel.setListener(this);
        
        dialogGrid = (Grid)client.getObject((short)27).detachNode();
        configureTable(dialogGrid, false).setListener((ChangeListener)this);
        
        messageText = (EditField)client.getObject((short)28);
        messageText.setListener(this);
        
        player = (EditField)client.getObject((short)30);
        player.setListener(this);
        
        fadeEffect = (FadeEffect)client.getObject((short)19);
        
        loadingText = (EditField)client.getObject((short)63);
        
        menuGrid = (Grid)client.getObject((short)4);
        configureTable(menuGrid, false).setListener((ChangeListener)this);
        
        activityLog = client.getObject((short)2);
        
        titleText = (EditField)client.getObject((short)6);
        
        infoGauge = (Gauge)client.getObject((short)5);
        infoGauge.getBar().setListener(this);
        
        bounds = new Bounds(client.getObject((short)35), client.getObject((short)34));
        
        logText = (EditField)client.getObject((short)41);
        
        gameText = (EditField)client.getObject((short)40);
        gameText.setListener(this);
        
        optionSprite = (Sprite)client.getObject((short)36);
        optionSprite.setListener((ChangeListener)this);
        byte[] options = new byte[9];

        for (int i = 0; i < options.length; ++i) {
            options[i] = (byte)(5 + i);
        }

        optionSprite.setOptions(options);
        gamePanel = client.getObject((short)42);
        detailPanel = client.getObject((short)37);
        listGrid = (Grid)client.getObject((short)39);
        this.configureTable(listGrid, true).setListener((ChangeListener)this);
        secondaryPanel = (ImageItem)client.getObject((short)38);
        selectionSprite = (Sprite)client.getObject((short)8);
        selectionSprite.setBounds(bounds);
        selectionSprite.getContent().detachNode();
        selectionSprite.setListener((ChangeListener)this);
        popupGrid = this.configureTable((Grid)client.getObject((short)52), true);
        popupGrid.setListener((ChangeListener)this);
        leftCommand = (ImageItem)client.getObject((short)60);
        leftCommand.setActionListener((ActionListener)this);
        rightCommand = (ImageItem)client.getObject((short)59);
        rightCommand.setActionListener((ActionListener)this);
        leftPopup.setAlignment((byte)1, (byte)2);
        leftPopup.setInsets(40, 87, 0, 0);
        leftPopup.setSide(0).setColumns(4).setAlign(1).setRows(1);
        leftPopup.setDepth(-2);
        this.scrollHelper.add(leftPopup);
        rightPopup.setAlignment((byte)0, (byte)2);
        rightPopup.setInsets(59, 87, 0, 0);
        rightPopup.setSide(1).setColumns(4).setAlign(4).setRows(1);
        rightPopup.setDepth(-2);
        this.scrollHelper.add(rightPopup);
        fadeEffect.setHidden(true);
    }

}

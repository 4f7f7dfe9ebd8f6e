/*
 * Runs the game on a full-screen canvas: all drawing goes to an off-screen image, and paint only
 * copies that image to the screen. start() builds the renderer and node tree, then checks the
 * login. If the login is valid, it creates the screen and controller, posts the hello and login
 * messages and starts the loop thread. start() must complete before run(), because run() uses the
 * root node and the screen. Every 40 ms the loop ticks the tree with the elapsed time, dispatches
 * queued keys, syncs the tree and quits when the screen asks to disconnect.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: an off-screen image that the renderer draws on, the key
 * input handed to the key mapper, and the main loop that ticks the node tree,
 * dispatches the queued keys to the controller and paints the tree.
 */
final class MainCanvas extends Canvas implements Surface, Runnable {
    private final ClientMIDlet midlet;
    private final GameClient keys;
    private Image image;
    private Graphics graphics;
    private LayoutNode root;
    GameMap controller;
    BaseScreen screen;
    /**
     * Volatile so that a stop() call from another thread is seen by the loop in run().
     */
    private volatile boolean stopped;

    MainCanvas(ClientMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        this.keys = new GameClient(this);
        // Math.max keeps both sizes at least 1, because Image.createImage rejects a zero width or
        // height.
        this.image = Image.createImage(Math.max(1, getWidth()), Math.max(1, getHeight()));
        this.graphics = this.image.getGraphics();
    }

    /** Creates the renderer, the screen and the controller, logs in and starts the main loop. */
    void start(GameClient strings, int alphaLevels) {
        Logger registry = this.midlet.getRegistry();
        GameMap renderer = new GameMap(registry, this, alphaLevels);
        renderer.requestRefresh();
        renderer.loadAssets();
        this.root = new LayoutNode(this.midlet, renderer, strings);
        LoginSession login = this.midlet.getCharacter();
        // A nonzero error picks text 2 - error (error 1 gives text 1, error 2 gives text 0).
        // Returning here means no screen is built and the loop never starts.
        byte error = login.validateLogin();
        if (error != 0) {
            this.midlet.showError(strings.getText((short) (2 - error)));
            return;
        }
        this.screen = new UiScreen(registry);
        HostPort server = this.midlet.getServer();
        this.controller = new GameMap(strings, this.midlet, this.screen, false);
        GameClient connection = new GameClient(this.midlet.resolve(server), registry);
        this.controller.newPacket((short) 6014).post();
        // The controller keeps its own copies of the hello and login bodies, built by the same
        // methods that fill the connection messages below.
        this.controller.setPrompts(hello(), loginMessage(login)).setServer(server).setSession(login);
        this.controller.setInputHandler(connection);
        connection.createMessage((short) 3060).copyFrom(hello()).post();
        connection.createMessage((short) 3008).copyFrom(loginMessage(login)).post();
        this.root.addChild(this.screen);
        this.screen.attachToRoot(true);
        // The thread starts last because run() reads root and screen, which are set above.
        new Thread(this).start();
    }

    /** The hello message: client kind, version, language, screen width and the platform's name. */
    private Buffer hello() {
        Buffer msg = new Buffer();
        // The size field carries the message id, matching the id given to createMessage.
        msg.size = 3060;
        String platform = System.getProperty("microedition.platform");
        return msg.addByte((byte) 1).addObject("1.0").addByte((byte) 0).addInt(getWidth()).addByte((byte) 0)
                .addObject(platform == null ? "" : platform);
    }

    /** The login message: name, world, status, password and key, then the resource packages held. */
    private Buffer loginMessage(LoginSession login) {
        Buffer msg = new Buffer();
        msg.size = 3008;
        Logger registry = this.midlet.getRegistry();
        // The count is sent as one byte, so only its low 8 bits reach the server.
        int count = registry.getPackageCount();
        msg.addObject(login.name).addInt(login.slot).addInt(login.status).addObject(login.password)
                .addObject(login.key == null ? "" : login.key).addByte((byte) count);
        for (int i = 0; i < count; i++) {
            // Each held package is sent as its id byte followed by an int of 0.
            msg.addByte((byte) registry.getPackage(i).id).addInt(0);
        }
        return msg.addByte((byte) 0);
    }

    void stop() {
        this.stopped = true;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!this.stopped) {
            long now = System.currentTimeMillis();
            // While GameMap.running is set, the tree is neither ticked nor fed keys. Because last
            // still advances, the paused time is never passed to tick later.
            if (!GameMap.running) {
                this.root.tick((int) (now - last));
                this.keys.dispatchKeys(this.root);
                this.root.syncWithCanvas();
                if (this.screen.shouldDisconnect()) {
                    this.midlet.quit();
                }
            }
            last = now;
            Logger.sleep(40);
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        this.keys.handleKeyPress(keyCode, gameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        this.keys.handleKeyUp(keyCode, gameAction(keyCode));
    }

    private int gameAction(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code, so such keys
            // map to 0.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public Graphics getGraphics() {
        return this.graphics;
    }

    public void repaintArea(int x, int y, int width, int height) {
        repaint(x, y, width, height);
    }
}

package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the client as its users do: the game-server stand-in (stubs/GameServer.java) on a loopback
 * port and the MIDlet of a JAD pointing at it in the emulator; keys go to the MIDlet's canvas.
 */
final class GameHarness {
    final ClientMIDlet midlet;
    final MainCanvas canvas;

    private GameHarness(ClientMIDlet midlet) {
        this.midlet = midlet;
        this.canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the server and the MIDlet, and waits until the player stands on the map. */
    static GameHarness start() throws Exception {
        // Binding port 0 yields a free loopback port; it is closed again so the server can bind
        // the same number.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final int port = probe.getLocalPort();
        probe.close();
        Thread server = new Thread() {
            public void run() {
                try {
                    // The server class sits in the default package, which a named package cannot
                    // import, so it is reached by name through reflection.
                    Class.forName("GameServer").getMethod("main", String[].class)
                            .invoke(null, (Object) new String[] { String.valueOf(port), "src/main/resources" });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // As a daemon, the server thread does not keep the JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
        // Up to 100 tries 100 ms apart, about ten seconds, for the server to accept; if it never
        // does, the loop simply ends and start goes on.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        File jad = File.createTempFile("game", ".jad");
        FileWriter out = new FileWriter(jad);
        // The MIDlet reads host, port and login from these JAD properties; the name Hero is the
        // one the server's replies use.
        out.write("MIDlet-1: Game Client, , unnamed.ClientMIDlet\nGame-Host: 127.0.0.1\nGame-Port: " + port
                + "\nGame-Name: Hero\nGame-World: 1\nGame-Password: secret1\n");
        out.close();
        // With the system class loader, the MIDlet's classes are the test's own, so the casts to
        // ClientMIDlet and MainCanvas hold.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "unnamed.ClientMIDlet" });
        final GameHarness game = new GameHarness((ClientMIDlet) MIDletBridge.getCurrentMIDlet());
        game.waitFor("the map screen", new Condition() {
            public boolean holds() {
                // Ready means the controller and player exist, screen 6015 is current and no fade
                // runs.
                return game.canvas.controller != null && game.canvas.controller.getPlayer() != null
                        && game.canvas.controller.isCurrentCmd((short) 6015) && !game.canvas.screen.isTransitioning();
            }
        });
        return game;
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to ten seconds for the condition; fails the test otherwise. */
    void waitFor(String what, Condition condition) throws InterruptedException {
        // 200 polls 50 ms apart give the ten seconds.
        for (int i = 0; i < 200; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the screen is on show and its fade is over (the map: with no menu open). */
    void awaitScreen(final int screen) throws InterruptedException {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                FadeEffect fade = (FadeEffect) field(canvas.screen, UiScreen.class, "fadeEffect");
                // The map (6015) also counts as shown only with no dialog over it.
                return canvas.controller.isCurrentCmd((short) screen) && fade.isHidden()
                        && (screen != 6015 || canvas.controller.getDialog() == null);
            }
        });
    }

    /** Waits until the grid's chosen row shows whole inside the grid and the grid's frame, and the frame inside the screen. */
    void awaitChosenRowInView(final Grid grid) throws InterruptedException {
        waitFor("row " + grid.getSelectedRow() + " in view", new Condition() {
            public boolean holds() {
                // The frame is the grid's parent; with no chosen row the condition stays false.
                LayoutNode frame = grid.getParent(), row = grid.getSelectedRow() < 0 ? null : grid.getChild(grid.getSelectedRow());
                // Axis 1: getTotalSize gives a start and getSpanEnd an extent; shown is the lower
                // of the frame's and the grid's bottom edges.
                int top = frame.getTotalSize((byte) 1), bottom = top + frame.getSpanEnd((byte) 1);
                int shown = Math.min(bottom, grid.getTotalSize((byte) 1) + grid.getSpanEnd((byte) 1));
                return row != null && row.getTotalSize((byte) 1) >= Math.max(top, grid.getTotalSize((byte) 1))
                        && row.getTotalSize((byte) 1) + row.getSpanEnd((byte) 1) <= shown
                        && bottom <= canvas.screen.getSpanEnd((byte) 1);
            }
        });
    }

    /** Opens the server menu (#) and chooses its payment offer, whose confirm box (6004) it waits for. */
    void openPaymentOffer() throws InterruptedException {
        press('#');
        waitFor("the server menu", new Condition() {
            public boolean holds() {
                return canvas.controller.isDialog((short) 5002);
            }
        });
        // Five presses from the first row reach the payment offer on the sixth.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        awaitScreen(6004);
    }

    /** Presses and releases a key: a digit, '#', '*' or a game action such as Canvas.RIGHT. */
    void press(int key) throws InterruptedException {
        // Game actions are the small constants up to Canvas.FIRE and are mapped to this device's
        // key code; digits and '#' are already key codes (48 to 57, 35) and go through unchanged.
        int code = key <= Canvas.FIRE ? this.canvas.getKeyCode(key) : key;
        this.canvas.keyPressed(code);
        // 100 ms held and 100 ms after release, so every press takes 200 ms.
        Thread.sleep(100);
        this.canvas.keyReleased(code);
        Thread.sleep(100);
    }

    /** A field of an object (or a static one when o is null), read by reflection. */
    static Object field(Object o, Class<?> c, String name) {
        try {
            // The field is looked up on the given class, not o's runtime class, so fields a
            // superclass declares can be read.
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of an object (the stand-in server's session in the job tests) by reflection. */
    static void set(Object o, String name, Object value) throws Exception {
        // Unlike field, this looks only in the object's own class.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static final int RIGHT = Canvas.RIGHT, LEFT = Canvas.LEFT, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
}

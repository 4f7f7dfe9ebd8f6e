package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the program: creates the registry, the string tables, the
 * screen and the controller, logs the character of the JAD in to the game
 * server and hands the canvas its main loop. As {@link Context} it gives the
 * registry, opens connections and answers the SMS payment call.
 */
public final class ClientMIDlet extends MIDlet implements Context {
    /** Billing stand-in: a payment is never made here, so it stays unpaid unless a test sets it. */
    static boolean paid;

    private Logger registry;
    private MainCanvas canvas;

    protected void startApp() {
        if (this.canvas != null) {
            return;
        }
        this.registry = new Logger("game");
        this.canvas = new MainCanvas(this);
        Display.getDisplay(this).setCurrent(this.canvas);
        try {
            this.canvas.start(loadStrings(), Display.getDisplay(this).numAlphaLevels());
        } catch (IOException e) {
            showError(e.toString());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stop();
    }

    /** Ends the MIDlet once the game has ended. */
    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Reads the string table of each text page (ids page << 12 | index). */
    GameClient loadStrings() throws IOException {
        GameClient first = null;
        for (int page = 0; page < 3; page++) {
            InputStream in = getClass().getResourceAsStream("/text" + page + ".dat");
            if (in == null) {
                throw Logger.ioError(1414415940, "/text" + page + ".dat");
            }
            GameClient table = new GameClient(in, null);
            first = (first == null ? table : first).setPage(page, table);
        }
        return first;
    }

    /**
     * The character of the JAD, as a login that the controller sends again when it reconnects; the one
     * the game saved for it (Logger.save, after the payment) when there is one, with the JAD's password.
     */
    LoginSession getCharacter() {
        LoginSession login = new LoginSession(getAppProperty("Game-Name"), toInt(getAppProperty("Game-World")), (short) 0,
                getAppProperty("Game-Password"));
        LoginSession saved = this.registry.load(login.slot, login.name);
        if (saved != null) {
            return saved.setPassword(login.password).setActive(true);
        }
        return login.setActive(true);
    }

    HostPort getServer() {
        return new HostPort(getAppProperty("Game-Host"), (short) toInt(getAppProperty("Game-Port")));
    }

    /** Shows why the start failed; the MIDlet ends when the alert is dismissed. */
    void showError(String text) {
        Alert alert = new Alert("Error", text, null, AlertType.ERROR);
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                quit();
            }
        });
        Display.getDisplay(this).setCurrent(alert, this.canvas);
    }

    private static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean matches(String number, String text) {
        return paid;
    }

    public GameClient resolve(HostPort address) {
        return new GameClient(address);
    }

    public boolean isAutoLogin() {
        return "true".equals(getAppProperty("Game-Auto-Login"));
    }

    public Logger getRegistry() {
        return this.registry;
    }
}

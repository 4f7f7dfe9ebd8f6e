package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving: key 0 asks to confirm, select sends the logout 3031, the server's answer ends the MIDlet. */
public class QuitTest {

    @Test
    public void keyZeroAndSelectLogOutAndEndTheMidlet() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap controller = game.canvas.controller;
        game.press('0');
        game.waitFor("the quit question", new GameHarness.Condition() {
            public boolean holds() {
                return controller.isCurrentCmd((short) 6004);
            }
        });
        game.press(GameHarness.FIRE);
        game.waitFor("the wait for the server", new GameHarness.Condition() {
            public boolean holds() {
                return controller.isCurrentCmd((short) 6007);
            }
        });
        game.waitFor("the end of the MIDlet", new GameHarness.Condition() {
            public boolean holds() {
                return game.canvas.screen.shouldDisconnect() && MIDletBridge.getMIDletContext(game.midlet) == null;
            }
        });
    }
}

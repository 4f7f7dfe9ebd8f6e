package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Options and the character saved after a payment are in the record store when the MIDlet starts again. */
public class RecordsTest {

    static void await(GameHarness game, String what, final GameMap controller, final int screen) throws Exception {
        final FadeEffect fade = (FadeEffect) GameHarness.field(game.canvas.screen, UiScreen.class, "fadeEffect");
        game.waitFor(what, new GameHarness.Condition() {
            public boolean holds() {
                return controller.isCurrentCmd((short) screen) && !fade.isShown() && !fade.isMoving();
            }
        });
    }

    @Test
    public void optionsAndTheSavedCharacterOutliveARestart() throws Exception {
        ClientMIDlet.paid = true;
        final GameHarness game = GameHarness.start();
        final GameMap controller = game.canvas.controller;
        game.midlet.getRegistry().setOption((byte) 14, 1);      // as a settings screen would: logout when idle
        game.midlet.getRegistry().setOption((byte) 11, 7);
        game.press('#');                                       // the server's payment offer, paid
        game.waitFor("the server menu", new GameHarness.Condition() {
            public boolean holds() {
                return controller.isActivePacket((short) 5002);
            }
        });
        for (int i = 0; i < 5; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        await(game, "the payment offer", controller, 6004);
        game.press(GameHarness.FIRE);
        game.waitFor("the character saved", new GameHarness.Condition() {
            public boolean holds() {
                LoginSession saved = game.midlet.getRegistry().load(1, "Hero");
                return saved != null && saved.startTime > 0;
            }
        });
        await(game, "the map again", controller, 6015);
        game.press('0');
        await(game, "the quit question", controller, 6004);
        game.press(GameHarness.FIRE);
        game.waitFor("the end of the MIDlet", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(game.midlet) == null;
            }
        });
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        final ClientMIDlet again = (ClientMIDlet) MIDletBridge.getCurrentMIDlet();
        assertNotSame(game.midlet, again);
        game.waitFor("the map of the new MIDlet", new GameHarness.Condition() {
            public boolean holds() {
                MainCanvas canvas = (MainCanvas) Display.getDisplay(again).getCurrent();
                return canvas != null && canvas.controller != null && canvas.controller.isCurrentCmd((short) 6015);
            }
        });
        GameMap restarted = ((MainCanvas) Display.getDisplay(again).getCurrent()).controller;
        assertEquals("idle logout on", Boolean.TRUE, GameHarness.field(restarted, GameMap.class, "timerActive"));
        assertEquals(7, again.getRegistry().getSetting((byte) 11));
        assertTrue("the saved character logs in", ((LoginSession) GameHarness.field(restarted, GameMap.class, "saveTarget")).startTime > 0);
    }
}

/*
 * Sets the static paid flag, starts the game, writes options 14 and 11, confirms the payment offer
 * and waits until character "Hero" of slot 1 loads with a startTime. It then returns to the map,
 * quits with key 0, and restarts the MIDlet through the emulator. On the new instance it checks
 * that the idle timer is on, that setting 11 reads 7, and that the save target is the saved
 * character.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Options and the character saved after a payment are in the record store when the MIDlet starts again. */
public class RecordsTest {

    @Test
    public void optionsAndTheSavedCharacterOutliveARestart() throws Exception {
        // Set before start. Being static, it is still set in the restarted MIDlet.
        ClientMIDlet.paid = true;
        final GameHarness game = GameHarness.start();
        game.midlet.getRegistry().setOption((byte) 14, 1);      // as a settings screen would: logout when idle
        game.midlet.getRegistry().setOption((byte) 11, 7);
        game.openPaymentOffer();                               // the server's payment offer, paid
        game.press(GameHarness.FIRE);
        game.waitFor("the character saved", new GameHarness.Condition() {
            public boolean holds() {
                // Loaded again on each poll; load returns null until the character has been
                // stored.
                LoginSession saved = game.midlet.getRegistry().load(1, "Hero");
                return saved != null && saved.startTime > 0;
            }
        });
        game.awaitScreen(6015);                                // the map again
        game.press('0');
        game.awaitScreen(6004);                                // the quit question
        game.press(GameHarness.FIRE);
        game.waitFor("the end of the MIDlet", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(game.midlet) == null;
            }
        });
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The current MIDlet after initMIDlet must be a new instance, which assertNotSame proves.
        final ClientMIDlet again = (ClientMIDlet) MIDletBridge.getCurrentMIDlet();
        assertNotSame(game.midlet, again);
        game.waitFor("the map of the new MIDlet", new GameHarness.Condition() {
            public boolean holds() {
                // The canvas and controller of the new MIDlet may not exist yet when polling
                // starts, so both are null-checked.
                MainCanvas canvas = (MainCanvas) Display.getDisplay(again).getCurrent();
                return canvas != null && canvas.controller != null && canvas.controller.isCurrentCmd((short) 6015);
            }
        });
        GameMap restarted = ((MainCanvas) Display.getDisplay(again).getCurrent()).controller;
        // Reflection returns a boxed value, so it is compared with Boolean.TRUE.
        assertEquals("idle logout on", Boolean.TRUE, GameHarness.field(restarted, GameMap.class, "timerActive"));
        assertEquals(7, again.getRegistry().getSetting((byte) 11));
        assertTrue("the saved character logs in", ((LoginSession) GameHarness.field(restarted, GameMap.class, "saveTarget")).startTime > 0);
    }
}

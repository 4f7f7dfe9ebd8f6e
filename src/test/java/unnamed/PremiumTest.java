/*
 * Two runs of the premium offer. In the first, the offer is chosen from the # menu and confirmed;
 * the test then follows the connection being replaced, failure notice 8194, and the server's
 * pendingPayment map emptying after the new login. It checks that the notice stays, the client has
 * reconnected, paid is still false and the button bar hides again. In the second, the reconnect
 * address points to a port that was just closed, so the reconnect fails: the 6007 wait and the
 * connection-lost notice appear, and the screen ends by asking to disconnect.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Premium by SMS: the offer's confirm box, the Worker drops the connection, asks the billing (unpaid), reconnects, 3038 no. */
public class PremiumTest {

    @Test
    public void unpaidOfferReconnectsAndAnswersNotPaid() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap c = game.canvas.controller;
        // The first handler is kept so that a new connection can be detected by identity.
        final GameClient first = c.getInputHandler();
        TalkProbe probe = new TalkProbe(c);
        // The bar's root is found once; the test waits for it to hide so that later checks are not
        // confused by the login's flash.
        final LayoutNode bar = BaseScreen.findRoot((LayoutNode) GameHarness.field(game.canvas.screen, UiScreen.class, "buttonBar"));
        game.waitFor("the login's flash of the button bar over", new GameHarness.Condition() {
            public boolean holds() {
                return !bar.isLaidOut();
            }
        });
        game.press('#');
        probe.waitFor(game, "5002|Menu|Yes/no question");
        // Five DOWN presses move the selection from row 0 to row 5, the same row the second test
        // picks through choose.
        for (int i = 0; i < 5; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);                     // "Payment offer": 2049, the confirm box
        probe.waitFor(game, "6004|Premium account|30 days of premium for one SMS.");
        TalkProbe.settle(game);
        game.press(GameHarness.FIRE);                     // yes: the Worker takes over (7 s for the SMS)
        game.waitFor("the connection dropped", new GameHarness.Condition() {
            public boolean holds() {
                return c.getInputHandler() != first;
            }
        });
        probe.waitFor(game, "4003|" + c.getUi().getString((short) 8194));   // the payment failed (billing: unpaid)
        // The map is fetched once by reflection and polled until the server has handled the
        // payment answer.
        final java.util.Map<?, ?> pending = (java.util.Map<?, ?>) GameHarness.field(null, Class.forName("GameServer"), "pendingPayment");
        game.waitFor("3038 with 0, after the new login", new GameHarness.Condition() {
            public boolean holds() {
                return pending.isEmpty();
            }
        });
        // The one-second pause gives any later status text time to replace the failure notice
        // before the check.
        Thread.sleep(1000);
        assertEquals("the failure stays on the status line", c.getUi().getString((short) 8194),
                ((EditField) GameHarness.field(game.canvas.screen, UiScreen.class, "messageText")).getText());
        assertNotNull("reconnected", c.getInputHandler());
        assertFalse(ClientMIDlet.paid);
        // the icons shown after the new login (4015 for 8 s, 4024) go on their timers and the button bar with them
        Thread.sleep(8000);
        assertFalse(bar.isLaidOut());
    }

    @Test
    public void reconnectThatFailsIsReportedAsALostConnection() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap c = game.canvas.controller;
        TalkProbe probe = new TalkProbe(c);
        probe.choose(game, '#', "5002|Menu|Yes/no question", 5);
        probe.waitFor(game, "6004|Premium account|30 days of premium for one SMS.");
        TalkProbe.settle(game);
        // Binding port 0 and then closing the socket leaves a local port with nothing listening.
        // That address is written into the controller's "renderer" field before the confirm.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        GameHarness.set(c, "renderer", new HostPort("127.0.0.1", (short) closed.getLocalPort()));
        closed.close();                                   // no server there when the Worker reconnects
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "6007");
        probe.waitFor(game, "4003|" + c.getUi().getString((short) 16));   // "Connection lost."
        assertFalse("the game goes on after the Worker", GameMap.running);
        // Polls until the screen asks to disconnect, after the notice's time.
        game.waitFor("the game ended after the notice's time", new GameHarness.Condition() {
            public boolean holds() {
                return game.canvas.screen.shouldDisconnect();
            }
        });
    }
}

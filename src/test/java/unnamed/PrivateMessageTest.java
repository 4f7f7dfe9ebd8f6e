package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Private message: key 9 asks for the name (pre-filled with the last sender), then the text; 3042 with the recipient. */
public class PrivateMessageTest {

    @Test
    public void messageToBobIsSentAndHisAnswerPrefillsTheNextName() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap c = game.canvas.controller;
        TalkProbe probe = new TalkProbe(c);
        // Multi-tap: 22 is b, 666 is o, 22 is b again.
        TalkProbe.type(game, "9" + "2266622");            // key 9, then "bob" by multi-tap
        assertTrue(c.isCurrentCmd((short) 6008) && c.isDialog((short) 5005));
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "5002||Search|Cancel");
        game.press(GameHarness.FIRE);                     // Search: the text input for bob
        probe.waitFor(game, "6001|bob");
        // Multi-tap: 666 is o, 55 is k.
        TalkProbe.type(game, "66655");                    // "ok"
        // This select ends the text input; the next one chooses the Say row.
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);                     // Say
        probe.waitFor(game, "4000|Bob|You said 'ok' to me? Thanks!");   // his answer (2004) in the log
        assertTrue(TalkProbe.heard().contains("Hero told bob 'ok'"));
        assertNotNull("the answer as speech", GameHarness.field(c.getPlayer(), Unit.class, "label"));
        TalkProbe.back(game);                             // empty input: back to the map
        game.waitFor("the map", new GameHarness.Condition() {
            public boolean holds() {
                return c.isCurrentCmd((short) 6015);
            }
        });
        game.press('9');
        // "Bob" as the server wrote it in his answer, not the "bob" typed; the probe looks only
        // after the answer line.
        probe.waitFor(game, "5005||Bob");                 // the name asked again, pre-filled with the last sender
    }
}

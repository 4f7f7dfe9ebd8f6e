package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Public chat: a character typed on the map opens the text input, Send posts 3042, the line shows as speech and in the log, which keeps its newest entries. */
public class ChatTest {

    @Test
    public void typedLineIsSaidAndLoggedAndAnEmptyLineIsNotOffered() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap c = game.canvas.controller;
        TalkProbe probe = new TalkProbe(c);
        TalkProbe.type(game, "g666");                     // typed 'g' opens the input, multi-tap 6 x3 = 'o'
        // The typed character opens the text input (6001 with dialog 5005).
        assertTrue(c.isCurrentCmd((short) 6001) && c.isDialog((short) 5005));
        game.press(GameHarness.FIRE);                     // confirm the line: the chat menu, Say first
        probe.waitFor(game, "5002||Say|Cancel");
        game.press(GameHarness.FIRE);                     // Say
        probe.waitFor(game, "4000|Hero|go");              // own speech bubble + activity log line
        game.waitFor("3042 at the server", new GameHarness.Condition() {
            public boolean holds() {
                try {
                    // heard() throws checked exceptions, which are rethrown so that holds() can
                    // fail the test.
                    return TalkProbe.heard().contains("Hero said 'go'");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertNotNull("the player's speech bubble", GameHarness.field(c.getPlayer(), Unit.class, "label"));
        game.waitFor("the input open again", new GameHarness.Condition() {
            public boolean holds() {
                return c.isDialog((short) 5005);
            }
        });
        // Together with "go" this makes seven lines, one more than the log keeps.
        for (char x = 'a'; x <= 'f'; x++) {               // more lines than the activity log's six entries
            TalkProbe.type(game, "g" + x);
            game.press(GameHarness.FIRE);
            probe.waitFor(game, "5002||Say|Cancel");
            game.press(GameHarness.FIRE);
            probe.waitFor(game, "4000|Hero|g" + x);
        }
        assertTrue("the last line at the server", TalkProbe.heard().contains("Hero said 'gf'"));
        // After the last line the input reopens empty.
        game.press(GameHarness.FIRE);                     // an empty line: the menu has no Say
        probe.waitFor(game, "5002||Cancel|Edit");
    }
}

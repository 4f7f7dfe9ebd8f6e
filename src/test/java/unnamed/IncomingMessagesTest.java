package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Incoming: a unit's speech bubble (2053), a broadcast (2003), a status line (2052), all in the activity log. */
public class IncomingMessagesTest {

    @Test
    public void speechBroadcastAndStatusLineAreShown() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap c = game.canvas.controller;
        Unit alice = game.canvas.screen.getMap().findUnit((byte) 1);
        TalkProbe probe = new TalkProbe(c);
        // The flow: 9 starts a search, FIRE opens the private-message input to zed, FIRE on "Say"
        // sends; zed is offline, so the server answers with a status line.
        TalkProbe.type(game, "9zed");                     // a private message to nobody: the server's status line
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "5002||Search");
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "6001|zed");
        TalkProbe.type(game, "yo");
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "5002||Say");
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4003|zed is not online.");
        // The status line goes into the message field and is laid out.
        EditField line = (EditField) GameHarness.field(game.canvas.screen, UiScreen.class, "messageText");
        assertEquals("zed is not online.", line.getText());
        assertTrue(line.isLaidOut());
        TalkProbe.back(game);
        TalkProbe.type(game, "hello news");               // typed on the keyboard: Alice answers, the server broadcasts
        game.press(GameHarness.FIRE);
        // As with "yo" above, the first FIRE opens the menu and the second takes its first option.
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4000|Server|News: the shop sells potions today.");
        probe.waitFor(game, "4000|Alice|Hello to you too, Hero!");
        // Alice is unit 1; her reply sets that unit's bubble label.
        assertNotNull("Alice's speech bubble", GameHarness.field(alice, Unit.class, "label"));
    }
}

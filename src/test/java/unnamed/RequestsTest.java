/*
 * Walks through the server's request kinds with TalkProbe, which matches dialog signatures. Rows 0
 * to 3 of the # menu are picked and answered in turn, and the test checks the server's echo of
 * each answer. Typing "quiz auto" then produces a waiting-request notice (string 8192), a second
 * request refused with wire code 69, automatic answers and a settings notice. Shrinking the
 * session timeout repeats the reminder, and * shows the waiting quiz, which back answers with no,
 * clearing session.waiting.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Server requests: yes/no 3000, choice 3005, text 3011, message box 3015, refused 3003, automatic 3006/3027, a waiting one. */
public class RequestsTest {
    /** The server's option menu (key #). */
    static final String MENU = "5002|Menu|Yes/no question";

    @Test
    public void eachRequestIsShownAndAnswered() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap c = game.canvas.controller;
        TalkProbe probe = new TalkProbe(c);
        probe.choose(game, '#', MENU, 0);                 // yes/no
        probe.waitFor(game, "6004|Question|Do you like this server?");
        TalkProbe.settle(game);
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4003|Your answer: yes.");
        probe.choose(game, '#', MENU, 1);                 // choice
        probe.waitFor(game, "5000|Choose a colour|red|green|blue");
        TalkProbe.settle(game);
        // One DOWN press moves from the first colour to the second, echoed as "choice 2".
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4003|Your answer: choice 2.");
        probe.choose(game, '#', MENU, 2);                 // text input
        probe.waitFor(game, "5005|Your motto");
        TalkProbe.settle(game);
        TalkProbe.type(game, "ok");
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4003|Your answer: text 'Ok'.");
        probe.choose(game, '#', MENU, 3);                 // message box
        probe.waitFor(game, "6004|Message|The shop opens at noon.");
        TalkProbe.settle(game);
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4003|Your answer: ok.");
        game.awaitScreen(6015);
        TalkProbe.type(game, "quiz auto");                // a request that waits, a second one, automatic notices
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        String waiting = "4003|" + c.getUi().getString((short) 8192);
        probe.waitFor(game, waiting);
        // 69 is the command byte that message 3003 goes out as on the wire, as NetworkTest shows.
        game.waitFor("3003 for the second request", KeepAliveTest.received(GameHarness.field(null, Class.forName("GameServer"), "latest"), 69));
        probe.waitFor(game, "4003|Automatic answer for a1.");
        probe.waitFor(game, "4003|Automatic answer for a2.");
        probe.waitFor(game, "4003|Settings s1: 0, 0.");
        LoginSession session = (LoginSession) GameHarness.field(c, GameMap.class, "session");
        // Written directly on the controller's own session object, so the reminder's minute counts
        // as over at once.
        session.timeoutMs = 1;                            // the reminder's minute is over
        probe.waitFor(game, waiting);
        TalkProbe.back(game);
        game.awaitScreen(6015);
        game.press('*');                                  // "Reply" shows the waiting request
        probe.waitFor(game, "6004|Quiz|Is the sky blue?");
        TalkProbe.settle(game);
        // Leaving the quiz with back answers no.
        TalkProbe.back(game);
        probe.waitFor(game, "4003|Your answer: no.");
        assertFalse(session.waiting);
    }
}

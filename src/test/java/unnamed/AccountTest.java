package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Account extras on key *: status 3013 (the free-account text), rules 3044, report 3034, leaving 3041. */
public class AccountTest {
    /** The help menu (key *). */
    static final String HELP = "5002|Help|Status|Summary|Leave game|Rules|Report|Back";

    @Test
    public void starMenuAsksTheServer() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap c = game.canvas.controller;
        TalkProbe probe = new TalkProbe(c);
        // Choice indexes count the entries after the title: Status 0, Summary 1, Leave game 2,
        // Rules 3, Report 4, Back 5.
        probe.choose(game, '*', HELP, 0);                 // Status: the server's account message, worded by the client
        // The expected text is built from the client's own strings, so the test does not depend on
        // their wording.
        probe.waitFor(game, "4009|" + c.getUi().getString((short) 4114) + "\n" + c.getUi().getString((short) 4112));
        probe.choose(game, '*', HELP, 3);                 // Rules: a text page of the server
        probe.waitFor(game, "6012|Rules|Be kind to others.");
        TalkProbe.settle(game);
        TalkProbe.back(game);
        probe.waitFor(game, "4003|You closed the window.");
        probe.choose(game, '*', HELP, 4);                 // Report: the server asks yes/no
        probe.waitFor(game, "6004|Report|Send a report about the last player you met?");
        TalkProbe.settle(game);
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4003|Your answer: yes.");
        probe.choose(game, '*', HELP, 2);                 // Leave game: 3041, the server closes the connection
        game.waitFor("the client leaving", new GameHarness.Condition() {
            public boolean holds() {
                // Leaving needs both a dropped connection and the screen asking to disconnect.
                return c.getInputHandler() == null && game.canvas.screen.shouldDisconnect();
            }
        });
    }
}

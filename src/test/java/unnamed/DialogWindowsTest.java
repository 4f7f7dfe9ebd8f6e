package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Server dialog windows (the hud): option menu 3025, text page, text input 3026, list 3020, item pick 3016, cancel 3024. */
public class DialogWindowsTest {

    @Test
    public void eachWindowOfTheServerMenuAnswers() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap c = game.canvas.controller;
        TalkProbe probe = new TalkProbe(c);
        choose(game, probe, 7);                           // "Name in a window": text input
        probe.waitFor(game, "6009|Pet|Enter a name for your pet:");
        TalkProbe.type(game, "rex");
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4003|Your pet is called rex now.");
        choose(game, probe, 8);                           // "List of players": rows to choose, Bob writes back
        probe.waitFor(game, "6011|Players|Level|Players|online now|Name|Hero|level 1||Bob|level 3||Alice|shopkeeper");
        probe.waitFor(game, "5000");                      // the rows take the keys
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "6001|Bob");                  // 2035: the private-message input to Bob
        TalkProbe.back(game);
        choose(game, probe, 9);                           // "Pick an item": the backpack board
        waitScreen(game, 6010);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4003|You picked the potion.");
        waitScreen(game, 6015);
        game.press('#');
        probe.waitFor(game, "5002|Menu|Yes/no question");
        TalkProbe.back(game);                             // back cancels the dialog (3024)
        probe.waitFor(game, "4003|You closed the window.");
        waitScreen(game, 6015);
        assertFalse(c.getHud().isShowing());
    }

    /** Opens the server menu with # and chooses the given row of its options (3025). */
    private static void choose(GameHarness game, TalkProbe probe, int row) throws Exception {
        waitScreen(game, 6015);
        game.press('#');
        probe.waitFor(game, "6012|Server menu|What do you want to try?");
        for (int i = 0; i < row; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
    }

    static void waitScreen(final GameHarness game, final int screen) throws InterruptedException {
        game.waitFor("screen " + screen, new GameHarness.Condition() {
            public boolean holds() {
                FadeEffect fade = (FadeEffect) GameHarness.field(game.canvas.screen, UiScreen.class, "fadeEffect");
                return game.canvas.controller.isCurrentCmd((short) screen) && fade.isHidden()
                        && (screen != 6015 || game.canvas.controller.getActivePacket() == null);
            }
        });
    }
}

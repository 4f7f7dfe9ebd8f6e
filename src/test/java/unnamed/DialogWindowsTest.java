package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Server dialog windows (the hud): option menu 3025, text page, text input 3026, list 3020, item pick 3016, cancel 3024. */
public class DialogWindowsTest {
    /** The server menu's page (key #). */
    static final String PAGE = "6012|Server menu|What do you want to try?";

    /**
     * The server menu (#) offers a text input (row 7), a list (row 8) and an item pick (row 10);
     * the test walks each and closes with a yes/no box cancelled by back.
     */
    @Test
    public void eachWindowOfTheServerMenuAnswers() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap c = game.canvas.controller;
        TalkProbe probe = new TalkProbe(c);
        probe.choose(game, '#', PAGE, 7);                 // "Name in a window": text input
        probe.waitFor(game, "6009|Pet|Enter a name for your pet:");
        TalkProbe.type(game, "rex");
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4003|Your pet is called rex now.");
        probe.choose(game, '#', PAGE, 8);                 // "List of players": rows to choose, Bob writes back
        probe.waitFor(game, "6011|Players|Players online now|Name|Level||Hero|level 1||Bob|level 3||Alice|shopkeeper");
        probe.waitFor(game, "5000");                      // the rows take the keys
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "6001|Bob");                  // 2035: the private-message input to Bob
        // Back leaves the private-message input and returns to the map with no dialog open.
        TalkProbe.back(game);
        game.awaitScreen(6015);                           // "Pick an item", row 10 of 11: scrolled into the popup
        game.press('#');
        probe.waitFor(game, PAGE);
        // Nine presses move from the first row to row 10, "Pick an item".
        for (int i = 0; i < 9; i++) {
            game.press(GameHarness.DOWN);
        }
        // Select only after the popup has scrolled row 10 fully into view.
        game.awaitChosenRowInView((Grid) GameHarness.field(game.canvas.screen, UiScreen.class, "popupGrid"));
        game.press(GameHarness.FIRE);
        game.awaitScreen(6010);                           // the backpack board, the menu's page gone
        // While the backpack board takes the keys, the map's root panel is disabled.
        assertFalse(((LayoutNode) GameHarness.field(game.canvas.screen, BaseScreen.class, "rootPanel")).isEnabled());
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4003|You picked the potion.");
        game.awaitScreen(6015);
        game.press('#');
        probe.waitFor(game, "5002|Menu|Yes/no question");
        TalkProbe.back(game);                             // back cancels the dialog (3024)
        probe.waitFor(game, "4003|You closed the window.");
        game.awaitScreen(6015);
        // Cancelling with 3024 hides the hud, not just the dialog.
        assertFalse(c.getHud().isShowing());
    }
}

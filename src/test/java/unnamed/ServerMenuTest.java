package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Server menu: key # asks the server for its dialog (3025); its text page and options are shown and take the keys,
 * the chosen option scrolled into the popup's view. */
public class ServerMenuTest {

    @Test
    public void hashKeyOpensTheServerMenu() throws Exception {
        final GameHarness game = GameHarness.start();
        TalkProbe probe = new TalkProbe(game.canvas.controller);
        game.press('#');
        probe.waitFor(game, "6012|Server menu|What do you want to try?");
        probe.waitFor(game, "5002|Menu|Yes/no question|Choice|Text input|Message box");
        Grid options = (Grid) GameHarness.field(game.canvas.screen, UiScreen.class, "popupGrid");
        // Top level: the options, not the map, take the keys.
        assertTrue("options shown and focused", options.isLaidOut() && options.isTopLevel());
        assertTrue(game.canvas.controller.getHud().isShowing());
        // the popup lies at the bottom, where the button bar (the gauges) shows: its frame is drawn after the bar's box
        LayoutNode frame = options.getParent(), root = frame.getParent();
        LayoutNode bar = (LayoutNode) GameHarness.field(game.canvas.screen, UiScreen.class, "buttonBar");
        // Climbs to the bar's ancestor that is a direct child of the root, so both places are
        // indexes among the same siblings.
        while (bar.getParent() != root) {
            bar = bar.getParent();
        }
        int framePlace = -1, barPlace = -1;
        for (int i = 0; i < root.getChildCount(); i++) {
            // A later child is drawn later, over the earlier ones.
            framePlace = root.getChild(i) == frame ? i : framePlace;
            barPlace = root.getChild(i) == bar ? i : barPlace;
        }
        assertTrue("the popup drawn over the button bar", barPlace >= 0 && framePlace > barPlace);
        game.awaitChosenRowInView(options);             // the popup shows 1.5 of its 11 rows
        // Six Downs from row 0 reach row 6, past the 1.5 rows shown, so the popup has to scroll.
        for (int i = 0; i < 6; i++) {
            game.press(GameHarness.DOWN);
        }
        assertEquals(6, options.getSelectedRow());      // "Quest direction"
        game.awaitChosenRowInView(options);
    }
}

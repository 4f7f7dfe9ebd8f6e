package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Talk: walking into Alice (3001) opens her keywords as a menu, a keyword (3017) brings pages that advance, back ends it (3018).
 * Her answer is drawn above her whichever side the player talks from; the menu shows four of its rows below it.
 */
public class TalkTest {

    @Test
    public void talkToAliceAboutTheNewsThenLeave() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap c = game.canvas.controller;
        TalkProbe probe = new TalkProbe(c);
        // The unit of id 1 on the map.
        final Unit alice = game.canvas.screen.getMap().findUnit((byte) 1);
        final Grid menu = (Grid) GameHarness.field(game.canvas.screen, UiScreen.class, "dialogGrid");
        talkTo(game, probe, alice, menu);
        for (int i = 0; i < 3; i++) {
            game.press(GameHarness.DOWN);                 // down to the menu, down twice to "news"
        }
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4019|News|A rat lives in the south-west.");
        assertEquals("A rat lives in the south-west.", BaseScreen.player.getText());
        game.press(GameHarness.DOWN);                     // the next page
        game.waitFor("the second page", new GameHarness.Condition() {
            public boolean holds() {
                return "The shop sells apples and potions.".equals(BaseScreen.player.getText());
            }
        });
        TalkProbe.back(game);                             // back ends the talk: "Bye", 3018, her farewell
        probe.waitFor(game, "4000|Hero|Bye");
        probe.waitFor(game, "4000|Alice|Farewell, Hero.");
        assertNull(c.getPlayer().getTarget());
        assertFalse("the keyword menu's frame hidden", BaseScreen.findRoot(
                (LayoutNode) GameHarness.field(game.canvas.screen, UiScreen.class, "rootSprite")).isLaidOut());
        // beside the player, Bye (the fifth row) scrolled into the menu's four; then south of the player
        ContainerTest.step(game, GameHarness.LEFT, 112, 108);
        ContainerTest.step(game, GameHarness.UP, 112, 107);
        talkTo(game, probe, alice, menu);
        // Eight Downs at most, so the loop ends even when row 4 is never chosen.
        for (int i = 0; i < 8 && menu.getSelectedRow() != 4; i++) {
            game.press(GameHarness.DOWN);                 // (a Down may first turn the news page left open)
        }
        // Row 4 is Bye, the fifth of job, quest, news, rumours, Bye.
        assertEquals(4, menu.getSelectedRow());
        game.awaitChosenRowInView(menu);
        game.press(GameHarness.FIRE);
        probe.waitFor(game, "4000|Alice|Good bye, Hero.");
        // Two more steps to 113,106, for a third talk from another side.
        ContainerTest.step(game, GameHarness.UP, 112, 106);
        ContainerTest.step(game, GameHarness.RIGHT, 113, 106);
        talkTo(game, probe, alice, menu);
    }

    /** Walks into her: her greeting and keywords come, her answer is drawn above her down to her tile's top, the menu starts below it. */
    private static void talkTo(final GameHarness game, TalkProbe probe, Unit alice, final LayoutNode menu) throws Exception {
        TalkProbe.walkInto(game, alice);
        probe.waitFor(game, "4000|Alice|Hello, Hero!");
        probe.waitFor(game, "5002|Talk|job|quest|news|rumours|Bye");
        game.waitFor("the keyword menu drawn", new GameHarness.Condition() {
            public boolean holds() {
                return menu.isLaidOut() && menu.getSpanEnd((byte) 1) > 0;
            }
        });
        GameMap c = game.canvas.controller;
        // The minus binds before the shift, so half of (span end - tile size) is taken; a span end
        // of 320 and tiles of 16 give 152, plus Alice's offset from the player.
        int answerEnd = alice.getPixelY() - c.getPlayer().getPixelY()
                + (game.canvas.screen.getSpanEnd((byte) 1) - game.canvas.screen.getMap().getTileSize() >> 1);
        // The menu's total size must reach past her answer, so the menu starts below it.
        assertTrue("keyword menu at y " + menu.getTotalSize((byte) 1) + ", Alice's answer down to y " + answerEnd,
                menu.getTotalSize((byte) 1) >= answerEnd);
    }
}

package unnamed;

import static org.junit.Assert.*;


import org.junit.Test;

/** The status display: hit points and mana from the server (setState, 4014), their gauges in the button bar and its flash on a change. */
public class StatusTest {

    @Test
    public void hitPointsAndManaShowAndFlashTheButtonBar() throws Exception {
        GameHarness game = GameHarness.start();
        BaseScreen screen = game.canvas.screen;
        LayoutNode bar = BaseScreen.findRoot((LayoutNode) GameHarness.field(screen, UiScreen.class, "buttonBar"));
        // Both at 100 % before the server changes anything.
        assertEquals("hit points %", 100, screen.topScroll);
        assertEquals("mana %", 100, screen.bottomScroll);
        // The flash from the login must end first, so the bar enabled again later shows a new
        // flash.
        game.waitFor("the login flash over", () -> !bar.isEnabled());
        // the stand-in: the player wounded and out of mana; its next regeneration tick (+2 each) tells the client
        Object session = GameHarness.field(null, Class.forName("GameServer"), "latest");
        GameHarness.set(session, "hp", 40);
        GameHarness.set(session, "mana", 10);
        // A lastRegen of 0 makes the next regeneration due at once; hit points show as 40 + 2 =
        // 42.
        GameHarness.set(session, "lastRegen", 0L);
        game.waitFor("the new hit points and mana, the bar shown", () -> screen.topScroll == 42 && screen.bottomScroll == 24
                && bar.isEnabled());
        // the gauges of the UI file (attr 14 stat, 29/30 colours) move to the new values
        LayoutNode gauges = ((LayoutNode) GameHarness.field(screen, UiScreen.class, "buttonBar")).getChild(0);
        game.waitFor("the hit point and mana gauges moved", () -> GameHarness.field(gauges.getChild(0), Gauge.class, "value")
                .equals(42) && GameHarness.field(gauges.getChild(1), Gauge.class, "value").equals(24));
        assertEquals("hit points drawn red", 0xE03030, GameHarness.field(gauges.getChild(0), Gauge.class, "color"));
    }
}

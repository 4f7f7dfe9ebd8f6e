package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Other units on the map: they appear with names and health bars, move, turn, and vanish out of the window. */
public class UnitsTest {

    @Test
    public void unitsAppearMoveTurnAndVanish() throws Exception {
        GameHarness game = GameHarness.start();
        GameMap map = game.canvas.screen.getMap();
        Unit rat = map.findUnit((byte) 2), bob = map.findUnit((byte) 3);
        assertEquals("Alice", map.findUnit((byte) 1).getName());
        assertEquals("Bob", bob.getName());
        assertNotNull("name label", GameHarness.field(bob, Unit.class, "label"));
        assertEquals("rat's health bar", 100, ((Byte) GameHarness.field(rat, Unit.class, "strength")).byteValue());
        // Bob paces east and west on his row: steps (2027) and turns on the spot (2033)
        int x = bob.getTileX();
        game.waitFor("Bob's step", () -> bob.getTileX() != x);
        // An array, because the lambda below may only capture effectively final locals yet must
        // update the values it compares against.
        int[] last = { bob.getTileX(), bob.getState() };
        game.waitFor("Bob's turn", () -> {
            // A turn means a new state on the same tile with no step under way. Each poll compares
            // with the previous poll.
            boolean turned = bob.getTileX() == last[0] && bob.getState() != last[1] && !bob.isMoving();
            last[0] = bob.getTileX();
            last[1] = bob.getState();
            return turned;
        });
        // five steps north put Bob's row out of the window, one step back south shows him again
        Player player = game.canvas.controller.getPlayer();
        for (int i = 1; i <= 6; i++) {
            int y = player.getWorldY();
            // Only the fifth press leaves Bob outside the window.
            boolean shown = i != 5;
            game.press(i <= 5 ? GameHarness.UP : GameHarness.DOWN);
            game.waitFor("step " + i, () -> player.getWorldY() != y && !player.isMoving() && player.getTileY() == 7
                    && bob.isActive() == shown);
        }
    }

}

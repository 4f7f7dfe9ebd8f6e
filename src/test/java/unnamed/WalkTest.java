/*
 * Checks one step east: the player's world X rises by one while Alice's tile X falls by one as the
 * map scrolls under the player, who stays on window column 7.
 */
package unnamed;

import org.junit.Test;

/** Walking on the map screen with the direction keys. */
public class WalkTest {

    @Test
    public void rightKeyStepsThePlayerEastAndTheServerScrollsTheMap() throws Exception {
        final GameHarness game = GameHarness.start();
        final Player player = game.canvas.controller.getPlayer();
        final Unit alice = game.canvas.screen.getMap().findUnit((byte) 1);
        final int x = player.getWorldX(), aliceX = alice.getTileX();
        game.press(GameHarness.RIGHT);
        game.waitFor("a step east and the map scrolled by the server", new GameHarness.Condition() {
            public boolean holds() {
                return player.getWorldX() == x + 1 && alice.getTileX() == aliceX - 1 && player.getTileX() == 7;
            }
        });
    }
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Special tiles: a wall (3023 and its text) and stairs, a fade-out tile (fade, the server's new place). */
public class TilesTest {

    @Test
    public void pushTheWallThenTakeTheStairs() throws Exception {
        GameHarness game = GameHarness.start();
        GameMap controller = game.canvas.controller;
        Player player = controller.getPlayer();
        walk(game, "UUUUU");                                    // 110,105 under the wall row y = 104
        game.press(GameHarness.UP);
        // String.valueOf turns an empty field's null into "null" instead of throwing.
        game.waitFor("the push and the server's text", () -> player.isPushing()
                && String.valueOf(((EditField) GameHarness.field(game.canvas.screen, UiScreen.class, "messageText")).getText()).startsWith("You push against"));
        // west along the wall to 103,105, then north onto the stairs (a fade-out tile): fade, the server's new place
        walk(game, "LLLLLLLU");
        // The fade must also be over, not only the player placed at 130,124.
        game.waitFor("the faded move to the stairs' destination", () -> player.getWorldX() == 130 && player.getWorldY() == 124
                && controller.isCurrentCmd((short) 6015) && !game.canvas.screen.isTransitioning());
    }

    private static void walk(GameHarness game, String keys) throws Exception {
        Player player = game.canvas.controller.getPlayer();
        for (char k : keys.toCharArray()) {
            // A step counts once the place has changed and the player stands; a key that moves
            // nothing waits until the harness's timeout.
            int x = player.getWorldX(), y = player.getWorldY();
            game.press(k == 'U' ? GameHarness.UP : k == 'D' ? GameHarness.DOWN : k == 'L' ? GameHarness.LEFT : GameHarness.RIGHT);
            game.waitFor("a step", () -> (player.getWorldX() != x || player.getWorldY() != y) && !player.isMoving());
        }
    }

}

/*
 * Pressing 1 at the start spot shows string 4121 in the status text and opens no dialog. The
 * player then steps one cell west to x 109 and one south to y 111, where a coin lies. Pressing 1
 * again opens dialog 5000, and fire takes its first choice, which fills bag slot 3 of the
 * controller's tileIds array and closes the dialog.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Pick up (key 1): its text when nothing lies under the player, else the slot chooser and the item in the bag. */
public class PickUpTest {

    @Test
    public void keyOnePicksTheItemUnderThePlayerIntoTheBag() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap controller = game.canvas.controller;
        final Player player = controller.getPlayer();
        final EditField message = (EditField) GameHarness.field(game.canvas.screen, UiScreen.class, "messageText");
        game.press('1');
        game.waitFor("the nothing-here text", new GameHarness.Condition() {
            public boolean holds() {
                return game.canvas.screen.getString((short) 4121).equals(message.getText());
            }
        });
        assertNull(controller.getDialog());
        game.press(GameHarness.LEFT);
        game.waitFor("a step west", new GameHarness.Condition() {
            public boolean holds() {
                // Each step waits for both the new coordinate and the end of the movement before
                // the next key is pressed.
                return player.getWorldX() == 109 && !player.isMoving();
            }
        });
        game.press(GameHarness.DOWN);
        game.waitFor("a step south onto the coin", new GameHarness.Condition() {
            public boolean holds() {
                return player.getWorldY() == 111 && !player.isMoving();
            }
        });
        // The array reference read here is the controller's own array, so later polling sees the
        // pickup. Slot 3 must be 0 first so that a nonzero value proves the pickup filled it.
        final short[] bag = (short[]) GameHarness.field(controller, GameMap.class, "tileIds");
        assertEquals(0, bag[3]);
        game.press('1');
        game.waitFor("the slot chooser", new GameHarness.Condition() {
            public boolean holds() {
                return controller.isDialog((short) 5000);
            }
        });
        game.press(GameHarness.FIRE);
        game.waitFor("the coin in the first free bag slot", new GameHarness.Condition() {
            public boolean holds() {
                return bag[3] != 0 && controller.getDialog() == null;
            }
        });
    }
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Item actions on a bag slot: look (key 7) shows the item card, use (key 2) eats, drop (key 3) drops, also
 * after the equipment box shown by the eaten apple's hit points has hidden again.
 */
public class ItemActionTest {

    /**
     * Depth-first search for a laid-out EditField with exactly this text; children of a node that
     * is not laid out are still searched.
     */
    static boolean shows(LayoutNode node, String text) {
        if (node.isLaidOut() && node instanceof EditField && text.equals(((EditField) node).getText())) {
            return true;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            if (shows(node.getChild(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Presses the action's key, then select on the slot the chooser offers. */
    static void act(final GameHarness game, int key) throws Exception {
        game.press(key);
        game.waitFor("the slot chooser", new GameHarness.Condition() {
            public boolean holds() {
                return game.canvas.controller.isDialog((short) 5000);
            }
        });
        // FIRE takes the slot the chooser starts on, the first filled bag slot: 0 for the apple,
        // then 1 once it is empty.
        game.press(GameHarness.FIRE);
    }

    @Test
    public void lookUseAndDropActOnTheBagSlots() throws Exception {
        final GameHarness game = GameHarness.start();
        // The test treats tileIds as the bag's item ids, 0 for an empty slot.
        final short[] bag = (short[]) GameHarness.field(game.canvas.controller, GameMap.class, "tileIds");
        final LayoutNode card = (LayoutNode) GameHarness.field(game.canvas.screen, UiScreen.class, "rootSprite");
        final short[] icons = (short[]) GameHarness.field(game.canvas.screen.getBagBoard(), Board.class, "cellTypes");
        game.press('4');
        act(game, '7');
        game.waitFor("the card of the apple", new GameHarness.Condition() {
            public boolean holds() {
                return shows(card, "apple");
            }
        });
        act(game, '2');
        game.waitFor("the apple eaten, its icon gone", new GameHarness.Condition() {
            public boolean holds() {
                // Eating empties slot 0 and clears its icon; slot 1 still holds the potion.
                return bag[0] == 0 && bag[1] != 0 && icons[0] == -1;
            }
        });
        // past the 8 s a hit point change shows the gauges and the equipment box for: it hides, the bag's
        // chooser keeps its board
        Thread.sleep(9000);
        assertFalse(game.canvas.screen.getSlot9Board().isLaidOut());
        act(game, '3');
        game.waitFor("the potion dropped", new GameHarness.Condition() {
            public boolean holds() {
                // The drop empties slot 1 while slot 2 stays filled.
                return bag[1] == 0 && bag[2] != 0;
            }
        });
    }
}

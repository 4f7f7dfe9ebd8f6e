/*
 * Waits for the screen's fade to end, opens the map menu with fire, and finds the first row whose
 * token has style 3, checking its label. It then moves down to that row and selects it, which
 * closes the menu and lays out the bag board. Hotkey 5 then lays out the first equipment column,
 * and hotkey 0 brings up command 6004.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The game menu on the map (select key) and the hotkeys that take its actions directly. */
public class MenuTest {

    @Test
    public void selectOpensTheMenuAndItsItemOrHotkeyActs() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap controller = game.canvas.controller;
        final BaseScreen screen = game.canvas.screen;
        game.waitFor("the end of the fade", new GameHarness.Condition() {
            public boolean holds() {
                return !screen.isTransitioning();
            }
        });
        game.press(GameHarness.FIRE);
        game.waitFor("the menu", new GameHarness.Condition() {
            public boolean holds() {
                return controller.isDialog((short) 5002);
            }
        });
        Buffer menu = controller.getDialog();
        int row = 0;
        // Row r's token is object r+1 of the dialog buffer. For example, if the style-3 token is
        // object 4, the loop ends with row 3, and three DOWN presses reach it.
        while (((Token) menu.getObject(row + 1)).style != 3) {
            row++;
        }
        assertEquals("the label of the bag's row", "Inventory", ((Token) menu.getObject(row + 1)).text);
        for (int i = 0; i < row; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        game.waitFor("the menu item's bag view", new GameHarness.Condition() {
            public boolean holds() {
                // Both conditions must hold: the menu dialog has gone and the bag view is laid
                // out.
                return controller.getDialog() == null && screen.getBagBoard().isLaidOut();
            }
        });
        game.press('5');
        game.waitFor("the hotkey's equipment view", new GameHarness.Condition() {
            public boolean holds() {
                return screen.getEquipmentColumn(0).isLaidOut();
            }
        });
        game.press('0');
        game.waitFor("the quit question of hotkey 0", new GameHarness.Condition() {
            public boolean holds() {
                return controller.isCurrentCmd((short) 6004);
            }
        });
    }
}

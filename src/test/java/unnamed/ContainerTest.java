/*
 * Walks the player to the shop and then drives the container's menus by keys. Each menu is told
 * apart by the first byte of the controller's dialog buffer, and the bag is read from the
 * controller's private tileIds array. Taking passes through menus 6 and 7, putting through 9 and
 * 8, and each returns to menu 4. Three Downs and Fire turn the page, and the right soft key closes
 * the shop, bringing back screen 6015.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The shop container the server opens: take, put, next page; back closes it. */
public class ContainerTest {

    /**
     * Presses one key and waits until the player is at exactly x,y and not moving; a blocked step
     * only shows up as a timeout.
     */
    static void step(final GameHarness game, int key, final int x, final int y) throws Exception {
        final Player player = game.canvas.controller.getPlayer();
        game.press(key);
        game.waitFor("the player at " + x + "," + y, new GameHarness.Condition() {
            public boolean holds() {
                return player.getWorldX() == x && player.getWorldY() == y && !player.isMoving();
            }
        });
    }

    static void waitMenu(final GameHarness game, final int id) throws Exception {
        game.waitFor("menu " + id, new GameHarness.Condition() {
            public boolean holds() {
                Buffer menu = game.canvas.controller.getDialog();
                // The dialog's first byte is promoted to int for the comparison, and a null dialog
                // counts as no menu yet.
                return menu != null && menu.getByte(0) == id;
            }
        });
    }

    @Test
    public void takePutPageAndClose() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap controller = game.canvas.controller;
        final short[] bag = (short[]) GameHarness.field(controller, GameMap.class, "tileIds");
        // The expected coordinates assume the player starts at 110,110. Four steps up reach
        // 110,106, and eight steps right then reach 118,106, where the shop's menu 4 must open;
        // the first step, for example, expects 110,109.
        for (int y = 109; y >= 106; y--) {
            step(game, GameHarness.UP, 110, y);
        }
        for (int x = 111; x <= 118; x++) {
            step(game, GameHarness.RIGHT, x, 106);
        }
        waitMenu(game, 4);
        assertTrue(controller.isCurrentCmd((short) 6003));
        final Grid menu = (Grid) GameHarness.field(game.canvas.screen, UiScreen.class, "listGrid");
        // A span end that divides evenly by the row height means no row is cut; with rows 12 high,
        // a span of 48 passes and 50 fails.
        assertEquals("the shop's menu shows whole rows", 0, menu.getSpanEnd((byte) 1) % menu.getRowHeight());
        game.press(GameHarness.FIRE);                // take: a container slot, then a free bag slot
        waitMenu(game, 6);
        game.waitFor("the shop's menu hidden while the cell chooser is open", new GameHarness.Condition() {
            public boolean holds() {
                // The menu's frame, its parent node, must leave the layout while the cell chooser
                // is up.
                return !menu.getParent().isLaidOut();
            }
        });
        game.press(GameHarness.FIRE);
        waitMenu(game, 7);
        game.press(GameHarness.FIRE);
        game.waitFor("the bought item in bag slot 3", new GameHarness.Condition() {
            public boolean holds() {
                // Slot 3 is the bag slot the take is expected to fill; the wait ends when its id
                // turns non-zero.
                return bag[3] != 0;
            }
        });
        waitMenu(game, 4);
        assertTrue("the container on show after the take",
                ((LayoutNode) GameHarness.field(game.canvas.screen, UiScreen.class, "selectionSprite")).isLaidOut());
        game.waitFor("the shop's menu back after the take", new GameHarness.Condition() {
            public boolean holds() {
                return menu.isLaidOut();
            }
        });
        // Down in menu 4 moves from the take entry to the put entry; menus 9 and 8 then follow in
        // that order.
        game.press(GameHarness.DOWN);                // put: a bag slot, then a free container slot
        game.press(GameHarness.FIRE);
        waitMenu(game, 9);
        game.press(GameHarness.FIRE);
        waitMenu(game, 8);
        game.press(GameHarness.FIRE);
        game.waitFor("the apple sold", new GameHarness.Condition() {
            public boolean holds() {
                // The put sells the apple from bag slot 0, so the wait ends when that slot's id
                // becomes 0.
                return bag[0] == 0;
            }
        });
        waitMenu(game, 4);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);                // next page
        game.waitFor("page 1", new GameHarness.Condition() {
            public boolean holds() {
                // The page number is the first int of the controller's screen buffer; 1 means the
                // second page.
                return controller.isCurrentCmd((short) 6003) && controller.getScreen().getInt(0) == 1;
            }
        });
        waitMenu(game, 4);
        // Raw key code -7 is sent straight to the canvas because press would treat any value up to
        // Canvas.FIRE as a game action and map it through getKeyCode.
        game.canvas.keyPressed(-7);                  // back (right soft key)
        game.canvas.keyReleased(-7);
        game.waitFor("the map again", new GameHarness.Condition() {
            public boolean holds() {
                return controller.isCurrentCmd((short) 6015);
            }
        });
    }
}

package unnamed;

import static org.junit.Assert.*;


import org.junit.Test;

/** Key 6 opens the minimap (MapScene): it asks the server for its blocks (3059), draws them and stores them on leaving. */
public class MinimapTest {

    @Test
    public void keySixShowsTheMinimapWhichIsStoredOnLeaving() throws Exception {
        GameHarness game = GameHarness.start();
        MapScene minimap = (MapScene) GameHarness.field(game.canvas.screen, UiScreen.class, "minimap");
        assertFalse(minimap.isLaidOut());
        game.press('6');
        // the player's cell (110,110: cell 14,14 of the 16x16 area 6,6) gets its colour
        game.waitFor("the minimap drawn from the server's blocks", () -> minimap.isLaidOut() && slot(minimap, 6, 6) >= 0
                && (((byte[]) GameHarness.field(minimap, MapScene.class, "tileData"))[slot(minimap, 6, 6) * 128 + 14 * 8 + 7] >> 4 & 15) != 0);
        // press would hand -7 to getKeyCode as a game action, so the soft key is sent directly.
        game.canvas.keyPressed(-7);                       // the right soft key, back: "Quit the program?"
        game.canvas.keyReleased(-7);
        game.press(GameHarness.FIRE);                     // yes
        Logger records = game.midlet.getRegistry();
        game.waitFor("the area stored", () -> {
            try {
                return records.fetchTile(6, 6, 7, new Logger(128, false));
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    /**
     * slots holds five ints per area: x, y and, at index 4, a state; only a state of 3 or more
     * counts. Returns the area's index.
     */
    private static int slot(MapScene minimap, int x, int y) {
        int[] slots = (int[]) GameHarness.field(minimap, MapScene.class, "slots");
        for (int i = 0; slots != null && i < slots.length; i += 5) {
            if (slots[i] == x && slots[i + 1] == y && slots[i + 4] >= 3) {
                return i / 5;
            }
        }
        return -1;
    }

}

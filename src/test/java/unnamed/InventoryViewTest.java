package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The bag (key 4) and equipment (key 5) boards with their item icons, key 5's board staying after the gauges, and the quick slot with its count, chosen with the arrows. */
public class InventoryViewTest {

    @Test
    public void keysFourAndFiveShowTheBoardsWithTheirIcons() throws Exception {
        final GameHarness game = GameHarness.start();
        final BaseScreen screen = game.canvas.screen;
        game.press('4');
        game.waitFor("the bag", new GameHarness.Condition() {
            public boolean holds() {
                return screen.getBagBoard().isLaidOut();
            }
        });
        // cellTypes holds one icon per cell, -1 for none; the bag starts with three items and slot
        // 3 empty.
        short[] bag = (short[]) GameHarness.field(screen.getBagBoard(), Board.class, "cellTypes");
        assertTrue(bag[0] != -1 && bag[1] != -1 && bag[2] != -1);
        assertEquals("an empty slot shows no icon", -1, bag[3]);
        // Key 5 lays out two equipment columns and the slot 9 board.
        game.press('5');
        game.waitFor("the equipment", new GameHarness.Condition() {
            public boolean holds() {
                return screen.getEquipmentColumn(0).isLaidOut() && screen.getEquipmentColumn(1).isLaidOut() && screen.getSlot9Board().isLaidOut();
            }
        });
        short[] helmet = (short[]) GameHarness.field(screen.getSlot9Board(), Board.class, "cellTypes");
        assertTrue("the helmet worn in slot 9", helmet[0] != -1);
        // pressed while the start's gauges are up: the end of slot 9's time, with the gauges', leaves key 5's board
        game.waitFor("the gauges' time over", new GameHarness.Condition() {
            public boolean holds() {
                return !screen.getSlot9Board().isLaidOut();
            }
        });
        // Slot 9's board has gone but column 0 is still up, so key 5's board outlived the gauges.
        assertTrue(screen.getEquipmentColumn(0).isLaidOut());
        // The left popup is the quick slot; value is its count, starting at 3.
        final Popup quick = (Popup) GameHarness.field(screen, BaseScreen.class, "leftPopup");
        assertTrue(quick.isLaidOut());
        assertEquals("potions in quick slot 101", 3, GameHarness.field(quick, Popup.class, "value"));
        assertTrue(((short[]) GameHarness.field(quick, Board.class, "cellTypes"))[0] != -1);
        game.press('2');                             // use: the chooser starts on a worn slot, Up leads to the quick slot
        game.waitFor("the slot chooser", new GameHarness.Condition() {
            public boolean holds() {
                return game.canvas.controller.isDialog((short) 5000);
            }
        });
        // The chooser starts on a worn slot; up to six Up presses until the quick popup's board
        // has a selection, -1 meaning none.
        for (int i = 0; i < 6 && (Short) GameHarness.field(quick, Board.class, "selected") == -1; i++) {
            game.press(GameHarness.UP);
        }
        game.press(GameHarness.FIRE);
        game.waitFor("a potion used from the quick slot", new GameHarness.Condition() {
            public boolean holds() {
                // One potion used brings the count from 3 to 2.
                return (Integer) GameHarness.field(quick, Popup.class, "value") == 2;
            }
        });
    }
}

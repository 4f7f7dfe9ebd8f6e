package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The data files, each through the reader that the start uses. */
public class DataFilesTest {

    @Test
    public void startReadsTextsLayoutImagesAndSprites() throws Exception {
        GameHarness game = GameHarness.start();
        BaseScreen screen = game.canvas.screen;
        GameClient texts = screen.getContainer();
        assertEquals("page 0", "Back", texts.getText((short) 1));
        assertEquals("page 2", "The payment did not go through.", texts.getText((short) 8194));
        assertEquals("template", "Distance: 7", texts.lookupWithArg((short) 4098, "7"));
        assertTrue("images.dat", screen.getCanvas().findImageIndex("DirectionNorth") != -1);
        GameMap map = screen.getMap();
        Player player = map.getPlayer();
        assertTrue("sprites.dat and the dictionary: the floor under the player",
                map.getTileLayerAt(player.getTileX(), player.getTileY()) >= 0);
    }
}

/*
 * Checks, through a started game, the texts, images and sprites the client reads at start. It then
 * builds a one-entry text file in memory to test a template rule that compares its argument with a
 * fixed word.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The data files, each through the reader that the start uses. */
public class DataFilesTest {

    @Test
    public void startReadsTextsLayoutImagesAndSprites() throws Exception {
        GameHarness game = GameHarness.start();
        BaseScreen screen = game.canvas.screen;
        GameClient texts = screen.getContainer();
        // Ids 1 and 8194 are both looked up through the same container, one from page 0 and one
        // from page 2.
        assertEquals("page 0", "Back", texts.getText((short) 1));
        assertEquals("page 2", "The payment did not go through.", texts.getText((short) 8194));
        // The argument "7" is filled into template 4098, which gives the compass's distance text.
        assertEquals("template", "Distance: 7", texts.lookupWithArg((short) 4098, "7"));
        // An index of -1 means no image by that name was loaded.
        assertTrue("images.dat", screen.getCanvas().findImageIndex("DirectionNorth") != -1);
        GameMap map = screen.getMap();
        Player player = map.getPlayer();
        assertTrue("sprites.dat and the dictionary: the floor under the player",
                map.getTileLayerAt(player.getTileX(), player.getTileY()) >= 0);
    }

    /** A text's rule "argument 0 after 'm'" compares the words by their order, however far apart they are. */
    @Test
    public void templateComparesWordsByOrder() throws Exception {
        // DataOutputStream writes the shorts big-endian, and writeBytes keeps only the low byte of
        // each character.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream v = new DataOutputStream(bytes);
        v.writeShort(1);                                  // one value: if (greater(argument 0, "m")) "after" else "before"
        v.writeByte(2);
        v.writeBoolean(true);
        v.writeByte(4);
        v.writeByte(2);
        v.writeByte(1);
        v.writeByte(0);
        v.writeByte(0);
        v.writeByte(1);
        v.writeBytes("m");
        v.writeByte(0);
        v.writeByte(5);
        v.writeBytes("after");
        v.writeByte(0);
        v.writeByte(6);
        v.writeBytes("before");
        byte[] values = bytes.toByteArray();
        bytes = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(bytes);
        t.writeByte(1);                                   // one language, one entry, its block
        t.writeByte(0);
        t.writeByte(0);
        t.writeShort(1);
        // Both lengths follow from the value block: it is 26 bytes here (2 for the count, 8 rule
        // bytes, "m", "after", "before" and two pairs of bytes between them), so these shorts are
        // 30 and 28.
        t.writeShort(values.length + 4);
        t.writeShort(values.length + 2);
        t.writeShort(0);
        t.write(values);
        // The reader is built straight from the in-memory bytes, with null as its second argument.
        GameClient texts = new GameClient(new ByteArrayInputStream(bytes.toByteArray()), null);
        // "z" sorts after "m", so the rule yields "after"; "a" sorts before it, which gives
        // "before" on the next line.
        assertEquals("after", texts.lookupWithArg((short) 0, "z"));
        assertEquals("before", texts.lookupWithArg((short) 0, "a"));
    }
}

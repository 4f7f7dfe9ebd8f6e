/*
 * Replaces the emulator with a proxy whose only working method hands out an in-memory record store
 * manager, so Logger's record-store constructor runs without a device. The test writes two options
 * and twenty 128-byte tiles. A second Logger opened on the same store name must then read every
 * value and tile back, and report missing entries as absent.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** The registry's settings and records, kept in record stores through the record manager. */
public class RegistryTest {

    /** The least emulator RecordStore needs: a record store manager kept in memory. */
    @BeforeClass
    public static void installRecordStores() {
        // Created once per class, so every Logger opened in this class shares the same stores.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(RegistryTest.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getRecordStoreManager")) {
                            return stores;
                        }
                        // Any other emulator call throws with the method's name.
                        throw new UnsupportedOperationException(method.getName());
                    }
                }));
    }

    @Test
    public void optionsAndTilesSurviveReload() throws Exception {
        Logger registry = new Logger("reg");
        registry.setOption((byte) 14, 1);
        registry.setOption((byte) 200, -7);
        // The buffer is sized 20 × 128 bytes, so all twenty patterns fit one after another without
        // clearing it.
        Logger saves = new Logger(20 * 128, false);
        for (int t = 0; t < 20; t++) { // 20 records: more than one store holds (16)
            for (int i = 0; i < 128; i++) {
                saves.writeByte((byte) (t + i));
            }
            // The key (t, -t, t % 3) differs for each t; for example, tile 4 is stored at 4, -4,
            // 1.
            registry.storeTile(saves, t, -t, t % 3);
        }

        Logger reloaded = new Logger("reg");
        assertTrue("option 14 after reload", reloaded.isOptionEnabled((byte) 14));
        assertEquals(-7, reloaded.getSetting((byte) 200));
        assertNull(reloaded.getOption((byte) 3));
        Logger out = new Logger(128, false);
        for (int t = 0; t < 20; t++) {
            // Cleared before each fetch so that getLength counts only this tile.
            out.clear();
            assertTrue("tile " + t, reloaded.fetchTile(t, -t, t % 3, out));
            assertEquals(128, out.getLength());
            for (int i = 0; i < 128; i++) {
                // Byte i of tile t is (byte)(t + i); for example, tile 19 byte 127 is (byte)146,
                // which is -110.
                assertEquals(t + "/" + i, (byte) (t + i), out.getData()[i]);
            }
        }
        // No tile was ever stored under key 99, 0, 0.
        assertFalse("tile never stored", reloaded.fetchTile(99, 0, 0, out));
    }
}

/*
 * Exercises Logger in two ways. First as an 8-byte ring: a writer reserves room, fills it and
 * releases it, and a reader begins a read, decodes and consumes, while a second thread blocks
 * until room frees and then writes across the wrap. Second as a string encoder whose one-byte
 * length prefix escapes to a longer form; the raw bytes are checked, and the strings are decoded
 * both by the queue and by a DataInputStream.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The byte ring buffer (packet queue) and the string wire format. */
public class LoggerTest {

    @Test
    public void ringBufferWrapsAroundAndControlsFlow() throws Exception {
        // Capacity 8 bytes. One 6-byte packet leaves 2 free, so a second packet has to wait.
        final Logger q = new Logger(8, false);
        assertTrue(q.reserve(6, -1));
        q.writeShort((short) 0x0102).writeInt(0x03040506);
        // Bytes that are written but not yet released must stay invisible to the reader.
        assertFalse("reserved bytes are readable before release", q.waitFor(1, 20));
        q.release(6);
        assertFalse("reserve must refuse 6 bytes when 2 are free", q.reserve(6, -1));

        Thread writer = new Thread() {
            public void run() {
                try {
                    // Only 2 bytes are free here, so this reserve waits, for up to 5000 ms, until
                    // the main thread consumes the first packet.
                    if (q.reserve(6, 5000)) {
                        q.readFrom(new ByteArrayInputStream(new byte[] { 10, 11, 12, 13, 14, 15 }), 6);
                        q.release(6);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        writer.start();
        // The 50 ms pause lets the writer reach its wait before the test asserts that it is still
        // blocked.
        Thread.sleep(50);
        assertTrue("writer must wait for room", writer.isAlive());
        assertEquals(6, q.beginRead(2, true, 100));
        assertEquals(0x0102, q.readUShort());
        assertEquals(0x03040506, q.readInt());
        // Consuming the 6 bytes is what frees room for the blocked writer. Its packet starts at
        // offset 6 and wraps to the array start.
        q.consume(6);
        writer.join(5000);

        // the second packet sits at array bytes 6, 7, 0, 1, 2, 3
        assertEquals(6, q.beginRead(3, true, 1000));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        q.writeTo(out, 6);
        q.release(6);
        assertArrayEquals(new byte[] { 10, 11, 12, 13, 14, 15 }, out.toByteArray());
        // After writeTo and release, nothing is readable and all 8 bytes can be reserved again.
        assertEquals(0, q.available());
        assertTrue("released bytes must be free again", q.reserve(8, -1));
    }

    @Test
    public void stringsKeepTheirTextAcrossTheLengthEscape() throws Exception {
        String shortText = "Gr\u00fc\u00dfe \u20ac"; // 1, 2 and 3 byte chars: 11 bytes
        StringBuffer euros = new StringBuffer();
        for (int i = 0; i < 85; i++) {
            euros.append('\u20ac');
        }
        String longText = euros.toString(); // 255 bytes: the first length that needs the escape
        // 11 text bytes plus a 1-byte length give 12. The 255-byte text plus 3 prefix bytes give
        // 258.
        assertEquals(12, Logger.encodedLength(shortText));
        assertEquals(258, Logger.encodedLength(longText));

        Logger q = new Logger(1024, false);
        q.writeString(shortText).writeString(longText).writeLimitedString(longText, 50);
        assertEquals(12 + 258 + Logger.limitedLength(longText, 50), q.getLength());
        byte[] data = q.getData();
        assertEquals(11, data[0]);
        // The escape byte 0xFF is followed by a big-endian length, 0x00 0xFF, which is 255.
        assertEquals(-1, data[12]);
        assertEquals(0, data[13]);
        assertEquals(-1, data[14]);

        assertEquals(shortText, q.readUtf());
        assertEquals(longText, q.readUtf());
        assertEquals(longText.substring(0, 50), q.readUtf());

        // The stream covers only the getLength bytes written, not the whole backing array.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, q.getLength()));
        assertEquals(shortText, Logger.readString(in));
        assertEquals(longText, Logger.readString(in));
    }
}

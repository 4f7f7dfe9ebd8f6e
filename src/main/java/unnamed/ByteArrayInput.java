/*
 * InputStream that serves bytes from an array installed by setBuffer, which also rewinds the
 * position to zero. Every read path returns -1 while no array is held. The first read attempted at
 * the end of the data drops the array, so later calls see the stream as closed.
 */
package unnamed;

import java.io.InputStream;

final class ByteArrayInput extends InputStream {
    private byte[] buffer;
    private int position;

    private ByteArrayInput(GameClient client) {
    }

    ByteArrayInput(GameClient client, Sprite sprite) {
        this(client);
    }

    public int read(byte[] target) {
        return this.read(target, 0, target.length);
    }

    /**
     * Static so a caller can swap data into an existing stream; any array, including one already
     * read, restarts at offset 0.
     */
    static void setBuffer(ByteArrayInput stream, byte[] data) {
        stream.buffer = data;
        stream.position = 0;
    }

    public void close() {
        this.buffer = null;
    }

    public int available() {
        if (this.buffer != null) {
            return this.buffer.length - this.position;
        } else {
            return 0;
        }
    }

    public int read() {
        if (this.buffer != null) {
            if (this.position < this.buffer.length) {
                return this.buffer[this.position++] & 255;
            }

            this.buffer = null;
        }

        return -1;
    }

    public int read(byte[] target, int offset, int length) {
        if (this.buffer != null) {
            if (this.position < this.buffer.length) {
                // Copies at most what remains: with 10 bytes left and length 64, count is 10.
                int count = Math.min(this.available(), length);
                System.arraycopy(this.buffer, this.position, target, offset, count);
                this.position += count;
                return count;
            }

            this.buffer = null;
        }

        return -1;
    }

    public long skip(long amount) {
        if (this.buffer != null) {
            if (this.position < this.buffer.length) {
                int skipped = (int) Math.min((long) this.available(), amount);
                this.position += skipped;
                return (long) skipped;
            }

            this.buffer = null;
            return 0L;
        }

        return -1L;
    }
}

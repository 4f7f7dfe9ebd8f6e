package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Connection reader thread: reads the length-prefixed packets arriving on the
 * socket connection and queues each whole packet in the input ring buffer,
 * where GameClient.processInput picks them up (counterpart of OutputPump).
 */
final class InputWorker extends StoppableThread {
    private final GameClient connection;
    private final Logger queue;

    InputWorker(GameClient connection, Logger queue) {
        this.connection = connection;
        this.queue = queue;
    }

    // Reads packets from the connection until stopped, disconnected or a read fails.
    protected void work() {
        try {
            while (!this.isStopped() && this.connection.hasConnection()) {
                DataInputStream stream = this.connection.getInput();
                if (stream == null) {
                    break;
                }
                int length;
                try {
                    // Each packet starts with an unsigned 16-bit length (0 to 65535) that does not
                    // count itself.
                    length = stream.readUnsignedShort();
                } catch (IOException e) {
                    // a read broken by closing the connection is the normal end; the server
                    // closing it (end of stream) or a failed read is a lost connection
                    if (!(e instanceof EOFException) && !Logger.isRecoverable(e) && this.connection.hasConnection()) {
                        Logger.log((byte) 2, 1229870935, e);
                    }
                    break;
                }
                // The queue also holds the 2-byte prefix. A dropped packet's body is still read so
                // the next read lands on a length prefix.
                if (length + 2 > this.queue.getCapacity()) {
                    // cannot be queued whole: drop it
                    Logger.logMessage((byte) 2, 1229870924, String.valueOf(length));
                    try {
                        Logger.readFully(stream, new byte[length], 0, length);
                    } catch (IOException e) {
                        break;
                    }
                    continue;
                }
                // wait for room for the whole packet, length prefix included
                while (!this.queue.reserve(length + 2, 250)) {
                    if (this.isStopped() || !this.connection.hasConnection()) {
                        // The finally block still runs; reportLost then finds the stop or
                        // disconnect and reports nothing.
                        return;
                    }
                }
                try {
                    this.queue.writeShort((short) length);
                    this.queue.readFrom(stream, length);
                } catch (IOException e) {
                    if (!Logger.isRecoverable(e)) {
                        Logger.log((byte) 2, 1229870935, e);
                    }
                    break;
                }
                // The reservation ends only after both prefix and body are in.
                this.queue.release(length + 2);
            }
        } finally {
            reportLost();
            if (Logger.isEnabled((byte) 0)) {
                Logger.log((byte) 0, 1211385685, "In");
            }
        }
    }

    // Queues the server's disconnect message (code 3, flag 0) when reading ended while the
    // connection was still held, so the game learns that the connection is lost.
    private void reportLost() {
        // A stop or a connection already given up ends reading on purpose, so nothing is reported.
        if (this.isStopped() || !this.connection.hasConnection()) {
            return;
        }
        if (this.queue.reserve(4, 1000)) {
            // Length 2 covers the two body bytes, making four bytes with the prefix.
            this.queue.writeShort((short) 2);
            this.queue.writeByte((byte) 3);
            this.queue.writeByte((byte) 0);
            this.queue.release(4);
        }
    }
}

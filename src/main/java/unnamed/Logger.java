package unnamed;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.rms.RecordStoreException;

/**
 * Shared runtime helpers of the client, merged into one class by the build:
 * the static error, message and logging helpers, a byte ring buffer used as
 * packet queue, a keyed table, a message pool for {@link MessageHandler}s and
 * the registry of settings, records and resource files.
 */
public class Logger implements Painter {

    // ---- STATIC (H1) ----

    /** Title of the server last announced to the client. */
    public static String serverTitle;

    /** Lowest level written to the log: 0 debug, 1 warning, 2 error. */
    private static byte logLevel = 1;

    private static final String[] LEVEL_NAMES = { "DEBUG", "WARN", "ERROR" };

    /** Decimal texts of small numbers, made on first use. */
    private static final String[] NUMBER_TEXTS = new String[64];

    /** Returns the four characters packed into a message code. */
    private static String codeText(int code) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            // Highest byte first: 0x41424344 gives "ABCD". Bytes outside printable ASCII become
            // '?'.
            int c = code >>> (24 - 8 * i) & 0xFF;
            chars[i] = (c >= 32 && c < 127) ? (char) c : '?';
        }
        return new String(chars);
    }

    /**
     * Builds the text of a message from its code, an optional detail and an
     * optional cause, e.g. "EBB6: 12 <- java.io.IOException: eof".
     */
    public static String message(int code, String detail, Throwable cause) {
        StringBuffer text = new StringBuffer(codeText(code));
        if (detail != null) {
            text.append(": ").append(detail);
        }
        if (cause != null) {
            text.append(" <- ").append(cause.toString());
        }
        return text.toString();
    }

    // -- errors

    public static IllegalStateException illegalState(int code) {
        return new IllegalStateException(message(code, null, null));
    }

    public static IllegalStateException stateError(int code) {
        return new IllegalStateException(message(code, null, null));
    }

    public static IllegalStateException badState(int code, String detail) {
        return new IllegalStateException(message(code, detail, null));
    }

    public static IllegalStateException newStateError(int code, String detail) {
        return new IllegalStateException(message(code, detail, null));
    }

    public static IllegalArgumentException invalidArgument(int code) {
        return new IllegalArgumentException(message(code, null, null));
    }

    public static IllegalArgumentException invalidArgument(int code, String detail) {
        return new IllegalArgumentException(message(code, detail, null));
    }

    public static IllegalArgumentException illegalArgument(int code, String detail) {
        return new IllegalArgumentException(message(code, detail, null));
    }

    public static IllegalArgumentException argumentError(int code) {
        return new IllegalArgumentException(message(code, null, null));
    }

    public static IllegalArgumentException badValue(int code, String detail) {
        return new IllegalArgumentException(message(code, detail, null));
    }

    public static IllegalArgumentException newArgumentError(int code, String detail) {
        return new IllegalArgumentException(message(code, detail, null));
    }

    /** A malformed resource or UI file. */
    public static IOException formatError(int code) {
        return new IOException(message(code, null, null));
    }

    public static IOException ioError(int code, String detail) {
        return new IOException(message(code, detail, null));
    }

    public static ClassCastException typeError(int code) {
        return new ClassCastException(message(code, null, null));
    }

    public static NoSuchElementException notFound(int code, String detail) {
        return new NoSuchElementException(message(code, detail, null));
    }

    public static RuntimeException internalError(int code) {
        return new RuntimeException(message(code, null, null));
    }

    public static RuntimeException createError(int code) {
        return new RuntimeException(message(code, null, null));
    }

    public static RuntimeException newError(int code) {
        return new RuntimeException(message(code, null, null));
    }

    public static RuntimeException newError(int code, String detail) {
        return new RuntimeException(message(code, detail, null));
    }

    public static RuntimeException error(int code, String detail) {
        return new RuntimeException(message(code, detail, null));
    }

    /** Wraps a (checked) cause into an unchecked exception. */
    public static RuntimeException wrap(int code, Throwable cause) {
        return new RuntimeException(message(code, null, cause));
    }

    public static RuntimeException wrapFailure(int code, Throwable cause) {
        return new RuntimeException(message(code, null, cause));
    }

    public static RuntimeException wrapError(int code, Throwable cause, String detail) {
        return new RuntimeException(message(code, detail, cause));
    }

    /** Wraps a cause with a detail; chains nest, each adding its code. */
    public static RuntimeException chain(int code, String detail, Throwable cause) {
        return new RuntimeException(message(code, detail, cause));
    }

    /** Logs a failure as an error and returns it wrapped, for the caller to throw. */
    public static RuntimeException failure(int code, Throwable cause) {
        writeLog((byte) 2, code, null, cause);
        return new RuntimeException(message(code, null, cause));
    }

    /** True for an I/O failure that only timed out or was interrupted. */
    public static boolean isRecoverable(IOException e) {
        return e instanceof InterruptedIOException;
    }

    // -- logging

    public static boolean isEnabled(byte level) {
        // With the default logLevel of 1, debug messages (level 0) are dropped.
        return level >= logLevel;
    }

    public static boolean isLogEnabled(byte level) {
        return isEnabled(level);
    }

    private static void writeLog(byte level, int code, String detail, Throwable cause) {
        if (isEnabled(level)) {
            // The clamp keeps any level inside the name table, so a level of 5 prints as ERROR.
            String name = LEVEL_NAMES[clamp(level, 0, LEVEL_NAMES.length - 1)];
            System.out.println("[" + name + "] " + message(code, detail, cause));
            // Stack traces are printed only for errors, level 2 and above.
            if (cause != null && level >= 2) {
                cause.printStackTrace();
            }
        }
    }

    public static void log(byte level, int code, String detail) {
        writeLog(level, code, detail, null);
    }

    public static void log(byte level, int code, Throwable cause) {
        writeLog(level, code, null, cause);
    }

    public static void log(byte level, int code, String detail, Throwable cause) {
        writeLog(level, code, detail, cause);
    }

    public static void logCode(byte level, int code) {
        writeLog(level, code, null, null);
    }

    public static void logMessage(byte level, int code, String detail) {
        writeLog(level, code, detail, null);
    }

    public static void logError(byte level, int code, Throwable cause) {
        writeLog(level, code, null, cause);
    }

    public static void logError(byte level, int code, String detail, Throwable cause) {
        writeLog(level, code, detail, cause);
    }

    public static void logThrowable(byte level, int code, Throwable cause) {
        writeLog(level, code, null, cause);
    }

    public static void report(byte level, int code, String detail, Throwable cause) {
        writeLog(level, code, detail, cause);
    }

    // -- numbers

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** Clamps an index into 0..length-1. */
    public static int clampIndex(int index, int length) {
        // With length 0 the bounds cross: a negative index gives 0 and any other gives -1.
        return clamp(index, 0, length - 1);
    }

    /** True if min <= value <= max. */
    public static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    /** value modulo count, always in 0..count-1. */
    public static int wrap(int value, int count) {
        // Java's % keeps the sign of value, so a negative remainder is shifted up: wrap(-1, 5) is
        // 4. A count of 0 throws ArithmeticException.
        int r = value % count;
        return r < 0 ? r + count : r;
    }

    /** The bit at position bit of flags, as 0 or 1. */
    public static int bitField(int flags, int bit) {
        return flags >> bit & 1;
    }

    /** Maps value of 0..range onto min..max. */
    public static int scale(int min, int max, int value, int range) {
        // The product is taken in long so wide ranges do not overflow int: scale(10, 20, 5, 10) is
        // 15. The division truncates toward zero, and a range of 0 throws ArithmeticException.
        return min + (int) ((long) (max - min) * value / range);
    }

    public static int scaleValue(int min, int max, int value, int range) {
        return scale(min, max, value, range);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    public static int signOf(int value) {
        return sign(value);
    }

    public static int compare(int a, int b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    public static Integer integer(int value) {
        return new Integer(value);
    }

    public static Integer toInteger(int value) {
        return new Integer(value);
    }

    public static Integer box(int value) {
        return new Integer(value);
    }

    public static Boolean toBoolean(boolean value) {
        return value ? Boolean.TRUE : Boolean.FALSE;
    }

    /** Decimal text of a number; small ones are shared. */
    public static String toText(int value) {
        // Only 0..63 are cached; other values get a new String on each call.
        if (value >= 0 && value < NUMBER_TEXTS.length) {
            String text = NUMBER_TEXTS[value];
            if (text == null) {
                NUMBER_TEXTS[value] = text = String.valueOf(value);
            }
            return text;
        }
        return String.valueOf(value);
    }

    /** Label drawn on a board cell: the digit of its key. */
    public static String labelOf(int value) {
        return toText(value);
    }

    /** A copy of the array with before free slots in front and after at the end. */
    public static short[] grow(short[] array, int before, int after) {
        short[] copy = new short[array.length + before + after];
        System.arraycopy(array, 0, copy, before, array.length);
        return copy;
    }

    /** Stable in-place sort of items[from..to-1]. */
    public static void sort(Object[] items, int from, int to, Comparer comparer) {
        for (int i = from + 1; i < to; i++) {
            Object item = items[i];
            int j = i - 1;
            // Strictly greater, so equal items are never moved past each other and the sort stays
            // stable.
            while (j >= from && comparer.compare(items[j], item) > 0) {
                items[j + 1] = items[j];
                j--;
            }
            items[j + 1] = item;
        }
    }

    // -- time

    public static void sleep(long millis) {
        try {
            // Catching InterruptedException clears the interrupt status, so later code does not
            // see the interrupt.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // woken early: the caller checks its state anyway
        }
    }

    public static void pause(int millis) {
        sleep(millis);
    }

    // -- strings

    public static int lengthOf(String text) {
        return text == null ? 0 : text.length();
    }

    public static boolean sameString(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean sameText(String a, String b) {
        return sameString(a, b);
    }

    public static boolean matches(String a, String b) {
        return sameString(a, b);
    }

    /** Splits text at each separator. */
    public static String[] split(String text, char separator) {
        // There is one more part than separators: "a,,b" gives "a", "" and "b". An empty text
        // gives one empty part, and a trailing separator gives a trailing empty part.
        int count = 1;
        for (int i = text.indexOf(separator); i != -1; i = text.indexOf(separator, i + 1)) {
            count++;
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf(separator, start);
            if (end == -1) {
                end = text.length();
            }
            parts[i] = text.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    /** Number of UTF-8 bytes of the text (null counts as empty). */
    public static int utf8Length(String text) {
        int length = 0;
        for (int i = 0, n = lengthOf(text); i < n; i++) {
            char c = text.charAt(i);
            // Counts UTF-16 units, so each half of a surrogate pair counts 3 bytes, matching
            // encodeString.
            length += c < 0x80 ? 1 : (c < 0x800 ? 2 : 3);
        }
        return length;
    }

    /**
     * Bytes a string takes when written: a length byte (or 255 and a
     * 2-byte length for 255 bytes and more) and its UTF-8 bytes.
     */
    public static int encodedLength(String text) {
        int length = utf8Length(text);
        // 300 UTF-8 bytes take 303 in all; readString reads this layout.
        return (length < 255 ? 1 : 3) + length;
    }

    /** Bytes the first max characters of a string take when written. */
    public static int limitedLength(String text, int max) {
        if (text != null && text.length() > max) {
            text = text.substring(0, max);
        }
        return encodedLength(text);
    }

    /** Writes the UTF-8 bytes of text at dst[offset]; returns their count. */
    public static int encodeString(String text, byte[] dst, int offset) {
        int pos = offset;
        for (int i = 0, n = lengthOf(text); i < n; i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                dst[pos++] = (byte) c;
            } else if (c < 0x800) {
                // 'é' (0xE9) becomes C3 A9. dst needs utf8Length(text) bytes from offset.
                dst[pos++] = (byte) (0xC0 | c >> 6);
                dst[pos++] = (byte) (0x80 | c & 0x3F);
            } else {
                dst[pos++] = (byte) (0xE0 | c >> 12);
                dst[pos++] = (byte) (0x80 | c >> 6 & 0x3F);
                dst[pos++] = (byte) (0x80 | c & 0x3F);
            }
        }
        return pos - offset;
    }

    /** Decodes length UTF-8 bytes from data[offset]. */
    public static String decodeString(byte[] data, int offset, int length) {
        // Every char takes at least one byte, so length chars always suffice.
        char[] chars = new char[length];
        int count = 0;
        int end = offset + length;
        int pos = offset;
        while (pos < end) {
            int b = data[pos++] & 0xFF;
            if (b < 0x80) {
                chars[count++] = (char) b;
            } else if ((b & 0xE0) == 0xC0 && pos < end) {
                chars[count++] = (char) ((b & 0x1F) << 6 | data[pos++] & 0x3F);
            } else if ((b & 0xF0) == 0xE0 && pos + 1 < end) {
                chars[count++] = (char) ((b & 0x0F) << 12 | (data[pos] & 0x3F) << 6 | data[pos + 1] & 0x3F);
                pos += 2;
            } else {
                // not UTF-8: take the byte as Latin-1
                chars[count++] = (char) b;
            }
        }
        return new String(chars, 0, count);
    }

    /** Reads a string written as by encodedLength: length, then UTF-8 bytes. */
    public static String readString(DataInput in) throws IOException {
        // DataInput reads the 2-byte length high byte first.
        int length = in.readUnsignedByte();
        if (length == 255) {
            length = in.readUnsignedShort();
        }
        if (length == 0) {
            return "";
        }
        byte[] data = new byte[length];
        in.readFully(data, 0, length);
        return decodeString(data, 0, length);
    }

    public static void readFully(DataInput in, byte[] data, int offset, int length) throws IOException {
        in.readFully(data, offset, length);
    }

    // -- keyed table (new Logger(capacity)) and message pool (new Logger(owner))

    /** Entries of the keyed table. */
    private Hashtable keyTable;

    /** Source handed to the handlers of the message pool. */
    private Object poolOwner;

    /** Registered MessageHandlers of the message pool. */
    private Buffer poolHandlers;

    /** Messages of the pool free for reuse. */
    private Buffer poolFree;

    /** A keyed table with room for capacity entries. */
    public Logger(int capacity) {
        // Only the table is set; the pool, ring buffer and registry fields of this object stay
        // null or 0.
        this.keyTable = new Hashtable(capacity);
    }

    /** A message pool whose messages are handed to its handlers as coming from owner. */
    public Logger(MessageHandler owner) {
        this.poolOwner = owner;
        this.poolHandlers = new Buffer(4);
        this.poolFree = new Buffer(4);
    }

    public Object get(Object key) {
        return this.keyTable.get(key);
    }

    public Object put(Object key, Object value) {
        return this.keyTable.put(key, value);
    }

    public Object remove(Object key) {
        return this.keyTable.remove(key);
    }

    public void removeAll() {
        this.keyTable.clear();
    }

    public int size() {
        return this.keyTable.size();
    }

    /** The keys of the table, as objects of a Buffer. */
    public Buffer keys() {
        Buffer keys = new Buffer(this.keyTable.size());
        for (Enumeration e = this.keyTable.keys(); e.hasMoreElements();) {
            keys.addObject(e.nextElement());
        }
        return keys;
    }

    /** A message of the pool with the given id; post() hands it to the handlers. */
    public Buffer obtain(short id) {
        Buffer message;
        synchronized (this.poolFree) {
            message = this.poolFree.size > 0 ? (Buffer) this.poolFree.pop() : new Buffer();
        }
        return message.init(id, this);
    }

    public void addHandler(MessageHandler handler) {
        synchronized (this.poolHandlers) {
            // A handler is kept once, so it sees each message once.
            if (!this.poolHandlers.contains(handler)) {
                this.poolHandlers.push(handler);
            }
        }
    }

    public void removeHandler(MessageHandler handler) {
        synchronized (this.poolHandlers) {
            this.poolHandlers.remove(handler);
        }
    }

    /** Hands a posted message to every handler, then keeps it for reuse. */
    public void release(Buffer message) {
        Object[] targets;
        // The handlers are copied under the lock and called without it, so a handler may add or
        // remove handlers. Those changes apply from the next message on.
        synchronized (this.poolHandlers) {
            targets = this.poolHandlers.toArray(new Object[this.poolHandlers.size]);
        }
        try {
            for (int i = 0; i < targets.length; i++) {
                ((MessageHandler) targets[i]).onMessage(this.poolOwner, message);
            }
        } finally {
            // In finally, so the message goes back to the free list even if a handler throws. The
            // exception still reaches the caller, and later handlers are skipped. The caller must
            // not touch the message afterwards.
            message.reset();
            synchronized (this.poolFree) {
                this.poolFree.push(message);
            }
        }
    }


    // ---- INSTANCE (H2) ----

    // -- byte ring buffer (new Logger(size, littleEndian)): a queue of bytes
    // between a writing and a reading thread, or a plain byte array. Bytes
    // [head, head + count) are committed (readable); a writer appends after them
    // in a reservation (reserve ... release/commit) or, with none open, commits
    // each byte at once. The reader reads at a cursor inside a section that
    // beginRead opens at head, and frees bytes with consume or release.

    private byte[] data;
    private boolean littleEndian;
    /** Index of the first byte not yet freed. */
    private int head;
    /** Index where the next byte is written. */
    private int tail;
    /** Committed bytes from head. */
    private int count;
    /** Bytes written into the open reservation, after the committed ones. */
    private int pending;
    /** Thread holding the open reservation, null if none. */
    private Thread writer;
    /** Read cursor and start of the read section, as offsets from head. */
    private int readOffset;
    private int sectionOffset;
    /** Byte being read bit by bit and the mask of its next bit (0: used up). */
    private int bitByte;
    private int bitMask;

    public Logger(int size, boolean littleEndian) {
        this.data = new byte[size];
        this.littleEndian = littleEndian;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getCapacity() {
        return this.data.length;
    }

    /** Committed bytes (the length of the data when used as a plain array). */
    public int getLength() {
        return this.count;
    }

    /** Bytes written after head, committed or not. */
    public int position() {
        return this.count + this.pending;
    }

    /** Unread committed bytes. */
    public synchronized int available() {
        // readOffset is negative while a section read across discard() goes on; both max calls
        // keep the result in 0..count.
        return Math.max(0, this.count - Math.max(0, this.readOffset));
    }

    /** Empties the buffer; the array keeps its bytes (they may be read again). */
    public synchronized Logger clear() {
        return seek(0);
    }

    /**
     * Drops every committed byte, leaving an open reservation alone; a read
     * section open in them (a handler quitting mid-packet) still reads to its end.
     */
    public synchronized void discard() {
        // Moving head past the committed bytes can leave readOffset and sectionOffset negative. An
        // open section then still points at the same bytes, which now lie before head. notifyAll
        // wakes writers that are waiting for the freed space.
        this.head = (this.head + this.count) % this.data.length;
        this.readOffset -= this.count;
        this.sectionOffset -= this.count;
        this.count = 0;
        notifyAll();
    }

    /** Takes bytes [0, pos) of the array as its committed content; writing goes on at pos. */
    public synchronized Logger seek(int pos) {
        if (pos < 0 || pos > this.data.length) {
            throw Logger.illegalArgument(1279415115, String.valueOf(pos));
        }
        this.head = this.readOffset = this.sectionOffset = this.pending = this.bitMask = 0;
        this.count = pos;
        // pos may equal the capacity; the buffer is then full and tail wraps to 0. An open
        // reservation and its pending bytes are dropped.
        this.tail = pos % this.data.length;
        this.writer = null;
        notifyAll();
        return this;
    }

    /** Takes the first length bytes of the array as content (after filling getData()). */
    public Logger setLength(int length) {
        return seek(length);
    }

    /** Puts the read cursor at offset pos of the content. */
    public synchronized Logger mark(int pos) {
        this.readOffset = this.sectionOffset = pos;
        this.bitMask = 0;
        return this;
    }

    /**
     * Waits until n bytes are free, then opens a reservation for this thread
     * (other writers wait until it is released).
     * Timeouts here: below 0 no wait, 0 no limit, else milliseconds.
     */
    public synchronized boolean reserve(int n, int timeout) {
        // A size above the capacity could never fit, so it fails instead of waiting.
        if (n > this.data.length) {
            throw Logger.illegalArgument(1279414866, n + ">" + this.data.length);
        }
        if (!await(true, n, timeout)) {
            return false;
        }
        // The holder may reserve again, since await lets it through. Its pending bytes are then
        // dropped, because pending is zeroed and tail reset.
        this.writer = Thread.currentThread();
        this.pending = 0;
        this.tail = (this.head + this.count) % this.data.length;
        return true;
    }

    /** Waits until n bytes are committed. */
    public synchronized boolean waitFor(int n, int timeout) {
        return await(false, n, timeout);
    }

    /**
     * Waits until min bytes are committed and opens a read section at head.
     * Returns -1 if none came in time, else the committed bytes if all, else min.
     */
    public synchronized int beginRead(int min, boolean all, int timeout) {
        if (!await(false, min, timeout)) {
            return -1;
        }
        this.readOffset = this.sectionOffset = this.bitMask = 0;
        return all ? this.count : min;
    }

    private boolean await(boolean space, int n, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        // Only one reservation is open at a time: a writer waits while another thread holds one,
        // even if there is room. Free space counts committed bytes only.
        while (space ? (this.writer != null && this.writer != Thread.currentThread())
                || this.data.length - this.count < n : this.count < n) {
            // A timeout of 0 passes 0 to wait(), which waits with no limit. The loop checks again
            // after every wake-up, spurious ones included.
            long left = timeout == 0 ? 0 : end - System.currentTimeMillis();
            // A negative timeout fails at once unless the condition already holds.
            if (timeout < 0 || timeout > 0 && left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout would; wait() clears the interrupt
                // status when it throws.
                return false;
            }
        }
        return true;
    }

    /**
     * Ends what this thread opened: the writer of a reservation commits the
     * bytes written in it (n is the size reserved); a reader ends the section
     * of n bytes, freeing the part of it that was read.
     */
    public synchronized void release(int n) {
        // The calling thread alone picks the branch: the holder of the reservation commits, and
        // any other thread is taken to be the reader.
        if (this.writer == Thread.currentThread()) {
            // A size mismatch is only logged, and whatever was written is committed: reserving 10
            // and writing 8 commits 8.
            if (this.pending != n) {
                Logger.logMessage((byte) 1, 1279415116, this.pending + "!=" + n);
            }
            this.writer = null;
            commitPending();
        } else {
            // Frees the bytes before the section plus the read part of it, at most n. With n 10
            // and 6 bytes read, 6 are freed and the other 4 wait for the next beginRead; reading
            // 12 frees only 10.
            free(Math.max(0, Math.min(n, this.readOffset - this.sectionOffset)) + this.sectionOffset);
            this.sectionOffset = 0;
        }
    }

    /** Frees the first n bytes of the read section; the next section starts after them. */
    public synchronized void consume(int n) {
        free(this.sectionOffset + n);
        this.sectionOffset = 0;
    }

    /** Moves the read cursor n bytes on. */
    public void skip(int n) {
        // No lock and no bounds check, so the reading thread keeps the cursor within the committed
        // bytes.
        this.readOffset += n;
        this.bitMask = 0;
    }

    /** Moves the read cursor n bytes back. */
    public void rewind(int n) {
        this.readOffset = Math.max(0, this.readOffset - n);
        this.bitMask = 0;
    }

    private void free(int n) {
        // It calls notifyAll(), so it must run with the monitor held; every caller is
        // synchronized.
        n = Math.max(0, Math.min(n, this.count));
        this.head = (this.head + n) % this.data.length;
        this.count -= n;
        this.readOffset = Math.max(0, this.readOffset - n);
        this.sectionOffset -= n;
        notifyAll();
    }

    private synchronized void commitPending() {
        // Synchronized because the unsynchronized write methods reach it through advance(), and
        // notifyAll() needs the monitor. It wakes readers waiting in waitFor and beginRead.
        this.count += this.pending;
        this.pending = 0;
        notifyAll();
    }

    /** Index for the next n bytes written; fails if they do not fit. */
    private int room(int n) {
        // Fails instead of waiting; a writer reserves first to wait for room. Pending bytes count
        // as used: capacity 16 with 10 committed and 4 pending leaves room for 2.
        if (this.count + this.pending + n > this.data.length) {
            throw Logger.badState(1279414863, (this.count + this.pending) + "+" + n + ">" + this.data.length);
        }
        return this.tail;
    }

    /** Counts n bytes written at tail; without a reservation they are committed at once. */
    private Logger advance(int n) {
        this.tail = (this.tail + n) % this.data.length;
        this.pending += n;
        // While any reservation is open, writes from whichever thread stay pending until it is
        // released.
        if (this.writer == null) {
            commitPending();
        }
        return this;
    }

    private void put(long value, int size) {
        int pos = room(size);
        for (int i = 0; i < size; i++) {
            // writeShort(0x1234) stores 12 34 big-endian and 34 12 little-endian. The cast keeps
            // the low 8 bits of each shift, and the modulo wraps at the array end.
            int shift = 8 * (this.littleEndian ? i : size - 1 - i);
            this.data[(pos + i) % this.data.length] = (byte) (value >> shift);
        }
        advance(size);
    }

    public Logger writeByte(byte value) {
        put(value, 1);
        return this;
    }

    public Logger writeShort(short value) {
        put(value, 2);
        return this;
    }

    public Logger writeInt(int value) {
        put(value, 4);
        return this;
    }

    public Logger writeLong(long value) {
        put(value, 8);
        return this;
    }

    public Logger write(byte[] src, int offset, int length) {
        int pos = room(length);
        // Copies in two parts when the bytes run past the array end; without a wrap the second
        // copy has length 0.
        int first = Math.min(length, this.data.length - pos);
        System.arraycopy(src, offset, this.data, pos, first);
        System.arraycopy(src, offset + first, this.data, 0, length - first);
        return advance(length);
    }

    /** Writes n copies of value. */
    public Logger fill(byte value, int n) {
        int pos = room(n);
        for (int i = 0; i < n; i++) {
            this.data[(pos + i) % this.data.length] = value;
        }
        return advance(n);
    }

    /** Writes n bytes read from the stream. */
    public Logger readFrom(InputStream in, int n) throws IOException {
        int pos = room(n);
        // A read may return fewer bytes than asked, and each call stops at the array end, hence
        // the loop. On EOF nothing is counted, so tail and pending stay as they were.
        for (int done = 0; done < n;) {
            int read = in.read(this.data, (pos + done) % this.data.length,
                    Math.min(n - done, this.data.length - (pos + done) % this.data.length));
            if (read < 0) {
                throw new EOFException();
            }
            done += read;
        }
        return advance(n);
    }

    /**
     * Writes a string: its UTF-8 byte length in a byte (or 255 and the length
     * in 2 bytes from 255 bytes on), then the bytes; null is written as "".
     */
    public Logger writeString(String text) {
        byte[] bytes = new byte[Logger.utf8Length(text)];
        Logger.encodeString(text, bytes, 0);
        if (bytes.length < 255) {
            writeByte((byte) bytes.length);
        } else {
            // As a byte, -1 is the 255 marker. The length goes in 2 bytes in this buffer's byte
            // order, the order readUtf reads it in, so a string must stay below 65536 UTF-8 bytes
            // to be read back.
            writeByte((byte) -1).writeShort((short) bytes.length);
        }
        return write(bytes, 0, bytes.length);
    }

    /** Writes the first max characters of text as writeString does. */
    public Logger writeLimitedString(String text, int max) {
        return writeString(text != null && text.length() > max ? text.substring(0, max) : text);
    }

    /** The array index of the read cursor, which stands before head while a section read across discard() goes on. */
    private int readPosition() {
        // Adding data.length keeps the index non-negative while readOffset is negative after
        // discard(), because Java's % keeps the sign of the left side. With 16 bytes, head 2 and
        // readOffset -3 give index 15.
        return (this.head + this.data.length + this.readOffset) % this.data.length;
    }

    private int next() {
        int value = this.data[readPosition()] & 0xFF;
        this.readOffset++;
        return value;
    }

    private long get(int size) {
        // A byte-wise read drops the rest of a byte that was being read bit by bit.
        this.bitMask = 0;
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Big-endian bytes 00 00 01 02 read by readInt give 258.
            value |= (long) next() << 8 * (this.littleEndian ? i : size - 1 - i);
        }
        return value;
    }

    public byte readByte() {
        return (byte) get(1);
    }

    public int readUByte() {
        return (int) get(1);
    }

    public short readShort() {
        return (short) get(2);
    }

    public int readUShort() {
        return (int) get(2);
    }

    public int readInt() {
        return (int) get(4);
    }

    public void readBytes(byte[] dst, int offset, int length) {
        this.bitMask = 0;
        int pos = readPosition();
        int first = Math.min(length, this.data.length - pos);
        System.arraycopy(this.data, pos, dst, offset, first);
        System.arraycopy(this.data, 0, dst, offset + first, length - first);
        this.readOffset += length;
    }

    /** Reads a string written by writeString. */
    public String readUtf() {
        int length = readUByte();
        if (length == 255) {
            length = readUShort();
        }
        byte[] bytes = new byte[length];
        readBytes(bytes, 0, length);
        return Logger.decodeString(bytes, 0, length);
    }

    /** Whether the next readBit takes a new byte. */
    public boolean needsByte() {
        return this.bitMask == 0;
    }

    /** Reads the next bit, highest bit of a byte first. */
    public int readBit() {
        // A byte 0xA0 yields 1, 0, 1, 0, 0, 0, 0, 0. After the eighth bit the mask is 0, so the
        // next call takes a new byte.
        if (this.bitMask == 0) {
            this.bitByte = next();
            this.bitMask = 0x80;
        }
        int bit = (this.bitByte & this.bitMask) != 0 ? 1 : 0;
        this.bitMask >>= 1;
        return bit;
    }

    /** Writes n bytes from the read cursor to the stream, moving the cursor past them. */
    public void writeTo(OutputStream out, int n) throws IOException {
        int pos = readPosition();
        int first = Math.min(n, this.data.length - pos);
        out.write(this.data, pos, first);
        if (n > first) {
            out.write(this.data, 0, n - first);
        }
        this.readOffset += n;
    }

    // -- registry (new Logger(storeName)): settings and records kept in the
    // record stores storeName, storeName-1, ... (through the record manager
    // GameClient(name, capacity)), and the resource files of the JAR, grouped in
    // numbered packages: file name of package id is the resource "/id/name".
    // The JAR lists its packages in "/packages.dat": a count byte, then one id
    // byte per package.

    /** A package of resource files. */
    public static final class Pack {
        public final int id;

        Pack(int id) {
            this.id = id;
        }
    }

    private GameClient records;
    private Pack[] packages;
    /** Option id (Integer) to value (Integer), read from the record "#options". */
    private Hashtable options;

    public Logger(String storeName) {
        this.records = new GameClient(storeName, 32);
    }

    private synchronized Pack[] packages() {
        // Loaded once. A missing or broken file caches an empty list, which is not read again.
        if (this.packages == null) {
            Pack[] list = new Pack[0];
            InputStream in = Logger.class.getResourceAsStream("/packages.dat");
            if (in != null) {
                try {
                    try {
                        // read() returns -1 at end of stream. A missing count byte makes the array
                        // size negative, which is caught below and leaves the list empty; a
                        // missing id byte gives a Pack of id -1.
                        list = new Pack[in.read()];
                        for (int i = 0; i < list.length; i++) {
                            list[i] = new Pack(in.read());
                        }
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    Logger.logError((byte) 2, 1346456396, "/packages.dat", e);
                    list = new Pack[0];
                }
            } else {
                Logger.logMessage((byte) 1, 1346456396, "/packages.dat");
            }
            this.packages = list;
        }
        return this.packages;
    }

    public int getPackageCount() {
        return packages().length;
    }

    public Pack getPackage(int index) {
        return packages()[index];
    }

    /** Opens a file of a package, or returns null if there is none. */
    public InputStream openResource(int packageId, String name) throws IOException {
        // Package 3 and name "map.bin" open "/3/map.bin"; getResourceAsStream returns null when
        // there is no such resource.
        return Logger.class.getResourceAsStream("/" + packageId + "/" + name);
    }

    /** Opens a file of a package that must exist. */
    public InputStream openPackageFile(int packageId, String name) throws IOException {
        InputStream in = openResource(packageId, name);
        if (in == null) {
            throw Logger.ioError(1346455110, packageId + "/" + name);
        }
        return in;
    }

    private Hashtable options() {
        // Loaded once. If reading the record fails, the empty table stays cached, and the next
        // setOption stores only the options set since.
        if (this.options == null) {
            this.options = new Hashtable();
            try {
                Logger record = this.records.readRecord("#options");
                // Record layout: a count byte, then per option an id byte and a 4-byte value. No
                // record means no options.
                for (int i = record == null ? 0 : record.readUByte(); i > 0; i--) {
                    Integer id = Logger.toInteger(record.readUByte());
                    this.options.put(id, Logger.toInteger(record.readInt()));
                }
            } catch (RecordStoreException e) {
                Logger.logError((byte) 2, 1330664521, e);
            }
        }
        return this.options;
    }

    /** The value of an option, null if it was never set. */
    public synchronized Object getOption(byte id) {
        // Ids are keyed unsigned, so byte -1 is option 255, as readUByte reads it back.
        return options().get(Logger.toInteger(id & 0xFF));
    }

    public boolean isOptionEnabled(byte id) {
        return getSetting(id) != 0;
    }

    /** The value of an option, 0 if it was never set. */
    public int getSetting(byte id) {
        Object value = getOption(id);
        return value == null ? 0 : ((Integer) value).intValue();
    }

    /** Sets an option and stores the options. */
    public synchronized void setOption(byte id, int value) throws IOException {
        Hashtable table = options();
        table.put(Logger.toInteger(id & 0xFF), Logger.toInteger(value));
        // Every option is rewritten each time: 1 count byte and 5 bytes per entry, so 3 options
        // take 16 bytes.
        Logger buf = this.records.prepareBuffer(1 + 5 * table.size());
        buf.writeByte((byte) table.size());
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            buf.writeByte((byte) ((Integer) key).intValue()).writeInt(((Integer) table.get(key)).intValue());
        }
        store("#options");
    }

    /** Stores a login: name, slot, status, password, key, active, start and end time. */
    public synchronized void save(LoginSession session) throws IOException {
        // The fixed part is 23 bytes: slot 4, status 2, active 1, and the start and end times 8
        // each. The three strings add their encodedLength.
        this.records.prepareBuffer(Logger.encodedLength(session.name) + Logger.encodedLength(session.password)
                + Logger.encodedLength(session.key) + 23)
                .writeString(session.name).writeInt(session.slot).writeShort(session.status)
                .writeString(session.password).writeString(session.key).writeByte((byte) (session.active ? 1 : 0))
                .writeLong(session.startTime).writeLong(session.endTime);
        // Slot 2 and name "bob" give "#2bob", the key load builds.
        store("#" + session.slot + session.name);
    }

    /** Reads the login stored by save for the slot and name, or returns null if there is none. */
    public synchronized LoginSession load(int slot, String name) {
        try {
            Logger record = this.records.readRecord("#" + slot + name);
            if (record == null) {
                return null;
            }
            // Fields are read in the order save wrote them, and get(8) reads each long.
            LoginSession session = new LoginSession(record.readUtf(), record.readInt(), record.readShort(), null);
            session.setPassword(record.readUtf()).setKey(record.readUtf()).setActive(record.readByte() != 0);
            session.setStartTime(record.get(8));
            return session.setEndTime(record.get(8));
        } catch (RecordStoreException e) {
            Logger.logError((byte) 2, 1330664521, e);
            return null;
        }
    }

    /** Reads the 128 bytes of the stored minimap tile at x, y, level into out. */
    public synchronized boolean fetchTile(int x, int y, int level, Logger out) throws IOException {
        try {
            Logger record = this.records.readRecord(tileKey(x, y, level));
            if (record == null) {
                return false;
            }
            // The copy is cut to the room left in out, so room() cannot throw.
            out.write(record.getData(), 0, Math.min(record.getLength(), out.getCapacity() - out.position()));
            return true;
        } catch (RecordStoreException e) {
            throw Logger.ioError(1414284362, e.toString());
        }
    }

    /** Stores the 128 bytes of a minimap tile read from the queue saves. */
    public synchronized void storeTile(Logger saves, int x, int y, int level) throws IOException {
        Logger buf = this.records.prepareBuffer(128);
        // readBytes fills the array directly, past the write counters, so setLength(128) then
        // takes those bytes as the record content. The queue must hold 128 unread bytes.
        saves.readBytes(buf.getData(), 0, 128);
        buf.setLength(128);
        store(tileKey(x, y, level));
    }

    private static String tileKey(int x, int y, int level) {
        // The commas keep keys apart: (1, 23, 0) gives "t1,23,0" and (12, 3, 0) gives "t12,3,0".
        return "t" + x + "," + y + "," + level;
    }

    /** Writes the record prepared with records.prepareBuffer. */
    private void store(String key) throws IOException {
        // Writes whatever prepareBuffer filled last, so preparing and storing must run under the
        // same lock; every caller is synchronized.
        try {
            this.records.writeRecord(key);
        } catch (RecordStoreException e) {
            throw Logger.ioError(1381188939, key + ": " + e);
        }
    }
}

/*
 * A growable object list counted by size (push, pop, remove, indexOf) and a message record with
 * separate byte, int and object counts (the add and get methods). Both modes use the same objects
 * array, from different counters. init stores a message code in size, which receivers read as
 * data.size, and post hands the buffer to its recycler.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class Buffer {
    /**
     * List length in list mode and the message code after init. getSize reads it as unsigned.
     */
    public short size;
    public Object[] objects;
    /**
     * Receives the buffer in post. Set only by init, and left null by the short constructor.
     */
    private Painter recycler;
    private int intCount;
    private int[] ints;
    private byte[] bytes;
    private int byteCount;
    private int objectCount;

    /**
     * Clears the record counts and the object slots up to objectCount. The list size is left
     * unchanged.
     */
    public Buffer reset () {
        for (int i = 0, count = this.objectCount; i < count; ++i) {
            this.objects[i] = null;
        }

        this.intCount = this.byteCount = this.objectCount = 0;

        return this;
    }

    public int getObjectCapacity () {
        return this.objects.length;
    }

    /**
     * Copies counts and contents; the object references themselves are shared with source.
     */
    public Buffer copyFrom(final Buffer source) {
        this.ensureCapacity(source.byteCount, source.intCount, source.objectCount);

        if ((this.byteCount = source.byteCount) > 0) {
            System.arraycopy(source.bytes, 0, this.bytes, 0, source.byteCount);
        }

        if ((this.intCount = source.intCount) > 0) {
            System.arraycopy(source.ints, 0, this.ints, 0, source.intCount);
        }

        if ((this.objectCount = source.objectCount) > 0) {
            System.arraycopy(source.objects, 0, this.objects, 0, source.objectCount);
        }

        return this;
    }

    /**
     * Grows the byte array if needed. Bytes past the old count keep their previous values or zero.
     */
    public Buffer setByteCount (int byteCount) {
        this.ensureCapacity(byteCount, this.intCount, this.objectCount);

        this.byteCount = byteCount;

        return this;
    }

    /**
     * A size of (short) -1 reads as 65535.
     */
    public int getSize () {
        return this.size & 0xFFFF;
    }

    public Buffer setByte (int index, byte value) {
        this.bytes[index] = value;

        return this;
    }

    public void ensureObjectCapacity (int capacity) {
        if (capacity > this.objects.length) {
            this.grow(capacity);
        }
    }

    /**
     * Shifts the tail left and nulls the vacated last slot so the array keeps no stale reference.
     * The index is not checked against size.
     */
    public Object removeAt (final int index) {
        final Object value = this.objects[index];

        if (index == this.size - 1) {
            this.objects[index] = null;
        } else {
            System.arraycopy(this.objects, index + 1, this.objects, index, this.size - index - 1);

            this.objects[this.size - 1] = null;
        }

        --this.size;

        return value;
    }

    public Object pop () {
        if (this.size == 0) {
            // Popping an empty list throws instead of returning null.
            throw new NoSuchElementException(Logger.message(892949331, null, null));
        }

        --this.size;

        final Object value = this.objects[this.size];

        this.objects[this.size] = null;

        return value;
    }

    public void push (final Object value) {
        if (this.size == (short) this.objects.length) {
            // Grows by half again, at least one slot: capacity 6 becomes 9, and capacity 1 becomes
            // 2.
            this.grow(Math.max(this.size + 1, this.objects.length * 3 >> 1));
        }

        this.objects[this.size++] = value;
    }

    /**
     * All three lookups compare by identity (==), not equals, and act on the first match only.
     */
    public boolean remove (final Object value) {
        for (int i = 0; i < this.size; ++i) {
            if (this.objects[i] == value) {
                this.removeAt(i);

                return true;
            }
        }

        return false;
    }

    public boolean contains (final Object value) {
        for (int i = 0; i < this.size; ++i) {
            if (this.objects[i] == value) {
                return true;
            }
        }

        return false;
    }

    public int indexOf (final Object value) {
        for (int i = 0; i < this.size; ++i) {
            if (this.objects[i] == value) {
                return i;
            }
        }

        return -1;
    }

    public int getObjectCount () {
        return this.objectCount;
    }

    public byte[] getBytes () {
        return this.bytes;
    }

    public int getByteCount () {
        return this.byteCount;
    }

    public void sort (final Comparer comparator) {
        Logger.sort(this.objects, 0, this.size, comparator);
    }

    /**
     * The caller's array must hold at least size elements.
     */
    public Object[] toArray (final Object[] buffer) {
        System.arraycopy(this.objects, 0, buffer, 0, this.size);

        return buffer;
    }

    public void setObject (final int index, final Object value) {
        this.objects[index] = value;
    }

    public Buffer addObject (final Object value) {
        this.ensureCapacity(this.byteCount, this.intCount, this.objectCount + 1);

        this.objects[this.objectCount++] = value;

        return this;
    }

    public Buffer addByte (final byte value) {
        this.ensureCapacity(this.byteCount + 1, this.intCount, this.objectCount);

        this.bytes[this.byteCount++] = value;

        return this;
    }

    public Buffer addInt (final int value) {
        this.ensureCapacity(this.byteCount, this.intCount + 1, this.objectCount);

        this.ints[this.intCount++] = value;

        return this;
    }

    /**
     * True is stored as -1 and false as 0; getBoolean treats any non-zero byte as true.
     */
    public Buffer addBoolean (final boolean value) {
        this.addByte(value ? (byte) -1 : 0);

        return this;
    }

    public Object objectAt (final int index) {
        return this.objects[index];
    }

    public String getString (final int index) {
        return (String) this.getObject(index);
    }

    public boolean getBoolean (final int index) {
        return this.getByte(index) != 0;
    }

    /**
     * Out-of-range or absent entries read as 0, 0 or null instead of throwing.
     */
    public int getInt (final int index) {
        return (this.ints != null && index >= 0 && index < this.intCount) ? this.ints[index] : 0;
    }

    public byte getByte (final int index) {
        return (this.bytes != null && index >= 0 && index < this.byteCount) ? this.bytes[index] : 0;
    }

    public Object getObject (final int index) {
        return (this.objects != null && index >= 0 && index < this.objectCount) ? this.objects[index] : null;
    }

    /**
     * A missing array is created at exactly the requested length. An existing one is grown only to
     * the requested count, with no extra room.
     */
    public Buffer ensureCapacity (final int byteCount, final int intCount, final int objectCount) {
        if (byteCount > 0 && this.bytes == null) {
            this.bytes = new byte[byteCount];
        }

        if (intCount > 0 && this.ints == null) {
            this.ints = new int[intCount];
        }

        if (objectCount > 0 && this.objects == null) {
            this.objects = new Object[objectCount];
        }

        byte[] grownBytes;
        int[] grownInts;
        Object[] grownObjects;

        if (this.bytes != null && this.bytes.length < byteCount) {
            System.arraycopy(this.bytes, 0, grownBytes = new byte[byteCount], 0, this.bytes.length);

            this.bytes = grownBytes;
        }

        if (this.ints != null && this.ints.length < intCount) {
            System.arraycopy(this.ints, 0, grownInts = new int[intCount], 0, this.ints.length);

            this.ints = grownInts;
        }

        if (this.objects != null && this.objects.length < objectCount) {
            System.arraycopy(this.objects, 0, grownObjects = new Object[objectCount], 0, this.objects.length);

            this.objects = grownObjects;
        }

        return this;
    }

    /**
     * The code stored in size identifies the message for handlers such as onMessage.
     */
    public Buffer init (final short bufferSize, final Painter recycler) {
        this.recycler = recycler;

        this.size = bufferSize;

        return this.reset();
    }

    public void clear () {
        for (int i = 0; i < this.size; ++i) {
            this.objects[i] = null;
        }

        this.size = 0;
    }

    public Buffer post () {
        this.recycler.release(this);

        return this;
    }

    /**
     * With a literal int argument this overload is chosen, making a list with the given capacity;
     * the short overload makes a message record.
     */
    public Buffer (final int capacity) {
        this.objects = new Object[capacity];
    }

    public Buffer (final short poolSize) {
        this.init(poolSize, null);
    }

    public Buffer () {
    }

    private void grow (final int capacity) {
        final Object[] copy = new Object[capacity];

        System.arraycopy(this.objects, 0, copy, 0, this.objects.length);

        this.objects = copy;
    }
}

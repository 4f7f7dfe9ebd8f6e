package unnamed;

/**
 * One statistic of the login statistics message (1010): its kind, id, value and level.
 */
public final class StatEntry {
    public final byte type;
    public final byte level;
    public final int value;
    public final short id;

    public StatEntry(int type, byte level, int value, short id) {
        this.type = (byte) type;
        this.level = level;
        this.value = value;
        this.id = id;
    }
}

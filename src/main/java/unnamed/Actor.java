package unnamed;

/**
 * An object living on the tile map (units, missiles, floating texts). The map
 * keeps its actors in one array: active ones at the front (drawn and ticked),
 * inactive ones at the back. Subclasses keep their state in the small byte and
 * short arrays; bytes[0] holds the flag bits.
 */
public abstract class Actor {
    /** Flag bit: the actor is in the map's active list. */
    public static final int ACTIVE = 1;

    protected final byte[] bytes;
    protected final short[] shorts;
    /** The map the actor was added to (set by attach). */
    protected GameMap map;

    protected Actor(int byteCount, int shortCount) {
        bytes = new byte[byteCount];
        shorts = new short[shortCount];
        bytes[0] = ACTIVE;
    }

    /** Whether the actor occupies tile (x, y). */
    public abstract boolean isAt(int x, int y);

    /** Moves the actor by whole tiles (the map scrolled under it). */
    public abstract void move(byte dx, byte dy);

    /** Draws the actor on one of the map layers (0 ground, 1 labels, 2 speech). */
    public abstract void draw(GameMap gameMap, byte pass);

    /** Advances the actor by the elapsed milliseconds. */
    public void update(int elapsed) {
        // the base actor has no timed state; subclasses animate here
    }

    /** Called when the actor is (re)inserted into a map. */
    public void attach(GameMap gameMap) {
        map = gameMap;
    }

    public final boolean hasFlag(int flag) {
        return (bytes[0] & flag) != 0;
    }

    public final void setFlag(int flag, boolean on) {
        if (on) {
            bytes[0] |= (byte) flag;
        } else {
            bytes[0] &= (byte) ~flag;
        }
    }

    public final boolean isActive() {
        return hasFlag(ACTIVE);
    }

    /** Marks the actor active/inactive without moving it in the map's list. */
    public final void setEnabled(boolean active) {
        setFlag(ACTIVE, active);
    }

    /** Marks the actor active/inactive and moves it to that part of the map's list. */
    public final void setActive(boolean active) {
        if (active != isActive()) {
            setFlag(ACTIVE, active);
            if (map != null) {
                map.reinsertObject(this);
            }
        }
    }

    /** Frees what the actor holds (its text label). */
    protected void releaseLabel() {
        // only actors with a label hold anything
    }

    public final void dispose() {
        releaseLabel();
    }

    /** Removes the actor from its map and frees it. */
    public final void die() {
        if (map != null) {
            map.removeObject(this);
            map = null;
        }
        dispose();
    }
}

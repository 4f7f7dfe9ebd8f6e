/*
 * Draws and runs a tile-map game in three roles, each set up by its own constructor. The drawing
 * instance loads sprite sheets and images from asset packages and paints through a Graphics object
 * with a clip stack. The map instance keeps four sprite layers and an item tile per grid cell,
 * along with the actors and per-tile collision and layer data. The controller turns keys, menu
 * choices and server messages into packets from newPacket, which release then hands to the
 * listeners. The controller reaches the map through parent, and the map reaches the drawing
 * instance through its own parent; many fields mean different things in each role.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map renderer and game-logic controller.
 */
public class GameMap implements Renderable, MessageHandler, Painter, Lifecycle {

    /**
     * In the controller this holds bit flags used by processPacket and tick. Bit 1 means an
     * attempt is running, bit 2 means it has ended and tick must finish it, bit 4 means
     * settings.matches accepted the credentials, and bit 8 (set by handleKey) aborts it. In the
     * drawing instance it holds a text metric returned by getStat(3). In the map instance
     * updateCompass uses it to count calls between toasts. Being volatile, a write made on one
     * thread is visible to reads on another.
     */
    private volatile byte stateFlags;
    /**
     * The only square sprite sizes, in pixels, that a sprite file may declare in sprites.dat. A
     * file whose width and height match none of them makes loadAssets throw.
     */
    private static final byte[] TILE_SIZES = {5, 9, 20};
    /**
     * Slot numbers that openMenu tries in this order when the grid slots 0..8 give no usable
     * choice. Six of them are the values slotAt returns for side slots; 9 is the other value that
     * isSideSlot rejects.
     */
    private static final byte[] SLOT_ORDER;
    /**
     * Read in overlapping pairs. For direction d, entry d+1 is the x part and entry d is the y
     * part, and dirDx and dirDy negate both. For d=1, dx = -DIRECTION_DELTAS[2] = 1 and dy =
     * -DIRECTION_DELTAS[1] = 0. For d=0, dx = 0 and dy = -1. The scroll handling in onMessage uses
     * the entries without negating them, so the grid contents shift against the step.
     */
    public static final byte[] DIRECTION_DELTAS = {1, 0, -1, 0, 1};
    /**
     * Scratch reader, created with 2084 in the protected constructor. loadAssets and
     * loadSpriteFile fill it from a stream and then build an Image from its bytes, so only one
     * image can be in flight at a time.
     */
    private GameClient reader;
    private Font font;
    /**
     * The target surface. The drawing constructor takes its Graphics from it, flushDirty repaints
     * areas on it, and getViewWidth and getViewHeight read its size.
     */
    private Surface canvas;
    private GameClient hud;
    /**
     * The 32x32 tile that drawShade repeats over an area. It is either an alpha image or, when the
     * alpha test in the drawing constructor fails, a checkerboard.
     */
    private Image shadeImage;
    /**
     * The open dialog of the controller. Its size field carries the id set by init: 5000, 5002 or
     * 5005 while a dialog is open, and 5004 when none is, in which case getDialog returns null.
     * Closing a dialog always re-inits it to 5004.
     */
    private Buffer currentPacket;
    /**
     * Number of grid cells (size * size) in the map instance. decodeTiles stops once its write
     * position passes this many cells, and getTileLayerAt uses it as a bounds check.
     */
    private int cellCount;
    /**
     * Two-entry cache of grayscale images for drawSprite. Each entry is keyed by the matching
     * imageIds entry and is replaced round-robin through drawX.
     */
    private Image[] grayImages;
    /**
     * Pixel size of one grid cell in the map instance. renderMap and the text sprite placement in
     * onMessage multiply tile coordinates by it.
     */
    private int tileSize;
    private int halfTile;
    /**
     * In the map instance, a per-cell count of units that renderMap builds and clears on each
     * frame. In the controller, 18 key states: bit 1 means held and bit 2 means a press not yet
     * consumed by consumeFlag.
     */
    private byte[] visited;
    /**
     * Actors of the map instance in 151 slots. Active actors fill 0..objectCount upward; inactive
     * ones fill inactiveStart..150 downward. The two regions must never meet, since addObject does
     * not check for that.
     */
    private Actor[] objects;
    /**
     * Menu groups built by the controller constructor: 0 ends a conversation, 1 is the main menu,
     * 2 and 3 belong to the text prompts, 5 to the slot screen, and 7 holds extras. Groups 4 and 6
     * stay null.
     */
    private Token[][] menuItems;
    /**
     * Handlers collected from the ui at construction. release passes every released packet to each
     * of them, in order.
     */
    private Buffer listeners;
    /**
     * Pool of free packet buffers, seeded with exactly two. newPacket pops from it for ids that
     * are neither screens nor dialogs, so at most two such packets can be out at once before the
     * pop fails.
     */
    private Buffer eventQueue;
    /**
     * Pooled buffers handed out by newPacket and not yet returned. release moves each one back to
     * eventQueue.
     */
    private Buffer pendingQueue;
    private LoginSession session;
    private Context settings;
    /**
     * The current screen of the controller. Its size field is the screen id (6000..6015), and some
     * screens also carry bytes, ints or objects that handleKey and performAction read back.
     */
    private Buffer activePacket;
    private BaseScreen ui;
    public final Logger assets;
    /**
     * The most recently constructed controller. updateCompass and showToast on the map instance
     * use it to reach the ui and to post packets.
     */
    public static GameMap instance;
    /**
     * True from the start of processPacket until it either finishes connecting or fails to
     * connect.
     */
    public static boolean running;
    /**
     * Cleared at the start of every step that the player can act on, and set when the target cell
     * has collision level 3.
     */
    public static boolean interrupted;
    private Buffer confirmPacket;
    /**
     * In the drawing instance, the text metric returned by getStat(2). In the map instance, the
     * player level recorded at the last compass update, so that a level change forces a new toast.
     */
    private byte mapStamp;
    /**
     * In the drawing instance, set once images are reloaded and read once through consumeChanged.
     * In the controller, the last edge state posted in packet 4006, so that a change is sent only
     * once.
     */
    private boolean changed;
    /**
     * In the drawing instance, the next round-robin slot of the grayscale cache. In the map
     * instance, the x position of the compass arrow relative to the view.
     */
    private int drawX;
    private String pendingText;
    /**
     * In the drawing instance, the current use stamp: whole seconds mod 65535, so it ranges over
     * 0..65534, and 65535 (-1 as a short) can mark an unloaded file. In the map instance, the y
     * position of the compass arrow.
     */
    private int drawY;
    private String lastText;
    /**
     * In the controller, the id of the screen replaced by the latest newPacket call, which release
     * sends in packet 6005. In the map instance, the image code of the compass arrow, or -1.
     */
    private short hoverTarget;
    /**
     * In the drawing instance, set by requestRefresh so the next loadAssets call reloads every
     * table and image. In the controller, set by releaseKey after a follow, which lets the next
     * step walk onto the followed unit.
     */
    private boolean refreshRequested;
    /**
     * In the drawing instance, the vertical Graphics translation. In the map instance, the center
     * index size / 2. In the controller, the value of stat 0, which requestExit compares with 5.
     */
    private int scrollY;
    /**
     * In the drawing instance, the horizontal Graphics translation. In the map instance, the left
     * pixel edge of the view computed by renderMap.
     */
    private int scrollX;
    /**
     * In the controller, the team of the unit selected through step, or -1. In the map instance,
     * the target's x offset from the player in tiles, used when directionCode is -1.
     */
    private int selectedX;
    /**
     * In the controller, the team of the followed unit or -1; sendText also increments it to make
     * its ids. In the map instance, the target's y offset from the player in tiles.
     */
    private int selectedY;
    private Player player;
    private LoginSession saveTarget;
    /**
     * Set when showSummary is asked for while a dialog or another screen is open. Releasing the
     * map screen later shows the summary and clears the flag.
     */
    private boolean pendingEnd;
    /**
     * In the controller, the slot picked first in a two-step slot menu. In the map instance, the
     * distance at the last compass update, so that a change of more than 4 forces a toast.
     */
    private int lastDist;
    /**
     * Set when release finds the ui still fading. tick then releases activePacket again once the
     * fade is over.
     */
    private boolean screenPending;
    /**
     * In the map instance, the grid side length. In the controller, an idle countdown that
     * resetTimer refills and tick counts down. In the drawing instance, the sprite sheet cache
     * limit, which starts at 6 and grows when nothing can be evicted.
     */
    private int timer;
    /**
     * Read once from asset option 14 at construction. Only when it is set does tick count down the
     * idle timer and quit when it reaches zero.
     */
    private boolean timerActive;
    private String pendingMessage;
    /**
     * For the map instance, the drawing instance passed in as source. For the controller, the map
     * taken from ui.getMap() on the first tick.
     */
    private GameMap parent;
    private GameClient strings;
    /**
     * Main menu entry 10 as built. refreshMenuItem replaces that entry and action 94 puts this one
     * back.
     */
    private Token defaultItem;
    /**
     * Set by message 2068. The finishing branch of tick keeps processing the connection until it
     * becomes true.
     */
    private boolean quitting;
    /**
     * Target world y for the compass in the map instance, set by message 2067.
     */
    private int targetY;
    /**
     * In the drawing instance, the number of sprite files loaded. In the map instance, the target
     * world x, where 0 means no target.
     */
    private int loadedCount;
    private Token viewport;
    /**
     * Saved clip rectangles, with at most 32 levels. pushViewport copies the viewport onto it and
     * popClip restores it.
     */
    private Token[] clipStack;
    /**
     * Union of areas drawn since the last flushDirty, in screen coordinates.
     */
    private Token dirtyRect;
    private String[] imageNames;
    /**
     * In the drawing instance, 9 shorts per package: the package id, then the start offsets of
     * sprite columns 1..7, and the section end in column 8. In the map instance, the item tile per
     * cell (-1 for none). In the controller, 16 slot values.
     */
    private short[] tileIds;
    /**
     * In the map instance, the collision level of each entry of the sorted spriteTable: 0 free, 1
     * unpassable, 2 shop, 3 fade-out, keeping the highest level listed. In the controller, two
     * flags set by message 2057 that canOpenMenu reads.
     */
    private byte[] collision;
    /**
     * Sprite file names, each prefixed with its package id as a single char, indexed by global
     * file number.
     */
    private String[] spriteFiles;
    /**
     * Lowest slot of the inactive region in objects. It equals 151 when that region is empty.
     */
    private int inactiveStart;
    /**
     * Highest slot of the active region in objects. It is -1 when that region is empty.
     */
    private int objectCount;
    /**
     * Layer byte of each entry of the sorted spriteTable in the map instance. The sort keeps it
     * parallel to spriteTable.
     */
    private byte[] tileLayers;
    /**
     * Scratch rectangle reused by setDirtyRect, isRectVisible and setClipRect. Its contents are
     * only valid during those calls.
     */
    private Token rectTemp;
    /**
     * In the drawing instance, the key of each grayscale cache entry: a sprite file number for
     * sheet sprites or the negative code for images. The map constructor fills it from minimap.dat
     * instead.
     */
    private int[] imageIds;
    /**
     * In the drawing instance, 4 shorts per sprite: size, column, row and file number. In the map
     * instance, the tile ids from minimap.dat, sorted ascending so findTileRow can binary-search
     * them.
     */
    private short[] spriteTable;
    /**
     * In the map instance, four sprite layers per cell, where -1 marks an unused layer. In the
     * drawing instance, two shorts per sprite file: the bytes to skip in its package file and the
     * use stamp, where -1 means not loaded.
     */
    private short[] cellSprites;
    /**
     * Set when step starts following a unit. The next releaseKey turns it into refreshRequested
     * and clears it.
     */
    private boolean followPlayer;
    /**
     * In the drawing instance, the top index of clipStack, or -1. In the map instance, the view
     * width from the last renderMap, which updateCompass requires to be positive.
     */
    private int clipDepth;
    private GameClient connection;
    private int viewHeight;
    /**
     * In the drawing instance, the text top offset that drawText and drawLabel subtract from y. In
     * the controller, the kind byte of the last 6004 screen. In the map instance, the target
     * level.
     */
    private byte worldMode;
    /**
     * Set when packet 4002 is released. submitText then skips showing the prompt menu once and
     * clears the flag.
     */
    private boolean menuOpen;
    private int scrollOffsetY;
    private HostPort renderer;
    /**
     * Compass state of the map instance: -2 means none, -1 means a marker on the target cell, and
     * 0..7 pick one of the direction images chosen in updateCompass.
     */
    private byte directionCode;
    private Buffer pendingPrompt;
    /**
     * In the map instance, the margin (size - viewSize) / 2 that tick compares with the player's
     * edges. In the controller, a countdown whose expiry posts text on screen 6014 or quits on
     * screens 6007 and 6002.
     */
    public int busyTimer;
    public Image[] tileImages;
    public Image[] spriteImages;
    /**
     * Set once stat 4 drops to zero or below, and cleared when screen 6002 is released.
     */
    public boolean stepsEnabled;
    Graphics graphics;

    static {
        // Order in which side slots are tried when no grid slot fits. isSideSlot accepts each of
        // these values except 9.
        SLOT_ORDER = new byte[]{10, 11, 14, 13, 12, 15, 9};
    }

    /**
     * The high byte of code is a package id and the low byte a 1-based index into that package's
     * column 1 range. For example, if the range is 40..59, a code with low byte 5 gives 44. A low
     * byte of 0 falls below the start and yields -1, as does an index at or past the next column's
     * start.
     */
    public short resolveTile(short code) {
        byte section = findTileIndex((byte) (code >> 8));
        if (section != -1) {
            // Column 1 of this section holds its first global sprite index, and column 2 the first
            // index past its end.
            int base = section * 9 + 1;
            int index = tileIds[base] + (code & 0xff) - 1;
            if (index >= tileIds[base] && tileIds[base + 1] > index) {
                return (short) index;
            }
        }
        return -1;
    }

    /**
     * Same lookup as resolveTile, but within column 3 of the package, bounded by the start of
     * column 4.
     */
    public short resolveTileCode(short code) {
        byte section = findTileIndex((byte) (code >> 8));
        if (section != -1) {
            int base = section * 9 + 3;
            int index = tileIds[base] + (code & 0xff) - 1;
            if (index >= tileIds[base] && tileIds[base + 1] > index) {
                return (short) index;
            }
        }
        return -1;
    }

    /**
     * Looks up a 0-based index in column 7 of package 2. Only the upper bound (the section end in
     * column 8) is checked, and value is taken mod 256, so 300 acts like 44.
     */
    public short resolveDirTile(int value) {
        if (value >= 0) {
            byte section = findTileIndex((byte) 2);
            if (section != -1) {
                int base = section * 9 + 7;
                int index = tileIds[base] + (value & 0xff);
                if (tileIds[base + 1] > index) {
                    return (short) index;
                }
            }
        }
        return -1;
    }

    /**
     * Looks up a 0-based index in column 5 of package 1, bounded by the start of column 6.
     * renderMap uses index 20 as the marker drawn on cells that hold several units.
     */
    public short resolveSideTile(int value) {
        if (value >= 0) {
            byte section = findTileIndex((byte) 1);
            if (section != -1) {
                int base = section * 9 + 5;
                int index = tileIds[base] + (value & 0xff);
                if (tileIds[base + 1] > index) {
                    return (short) index;
                }
            }
        }
        return -1;
    }

    /**
     * Column 4 of package 2 holds groups of four: the index is start + row * 4 + column, with row
     * read as an unsigned byte. For example, row 3 and column 2 give start + 14. Only the upper
     * bound is checked.
     */
    public short resolveOffsetTile(byte row, byte column) {
        byte section = findTileIndex((byte) 2);
        if (section != -1) {
            int base = section * 9 + 4;
            int index = tileIds[base] + (row << 2 & 0x3fc) + (column & 0xff);
            if (tileIds[base + 1] > index) {
                return (short) index;
            }
        }
        return -1;
    }

    /**
     * Dispatches on type to the column lookups above. Types 1 and 2 check no bounds, and type 0 or
     * an unknown type gives -1. An unknown section makes findTileIndex return -1, so the negative
     * array index throws and is caught.
     */
    public short lookupTile(short type, short value, short section) {
        if (type != 0) {
            try {
                byte sectionIndex = findTileIndex((byte) section);
                switch (type) {
                    case 1:
                        return (short) (tileIds[sectionIndex * 9 + 1] + (value & 0xff) - 1);
                    case 2:
                        return (short) (tileIds[sectionIndex * 9 + 3] + value - 1);
                    case 3:
                        // Column 2 holds three entries per row, four rows per code. For value 1
                        // the result is start + 3 * (0 + 2) = start + 6, the first entry of row 2.
                        return (short) (tileIds[sectionIndex * 9 + 2] + 3 * (((value & 0xff) - 1 << 2 & 0x3fc) + 2) + 0);
                    case 4:
                        if (value >= 0) {
                            byte itemSection = findTileIndex((byte) 2);
                            if (itemSection != -1) {
                                int base = itemSection * 9 + 6;
                                int index = tileIds[base] + (value & 0xff) - 1;
                                if (tileIds[base + 1] > index) {
                                    return (short) index;
                                }
                            }
                        }
                        break;
                    case 5:
                        return resolveOffsetTile((byte) value, (byte) 2);
                    default:
                        break;
                }
                return -1;
            } catch (Exception e) {
                // an unknown section yields -1
            }
        }
        return -1;
    }

    /**
     * Same layout as type 3 of lookupTile, with an explicit row and column. For a low byte of 2,
     * row 1 and column 2 the index is start + 3 * (4 + 1) + 2 = start + 17. Only the upper bound
     * is checked.
     */
    public short lookupTileAt(short code, byte row, byte column) {
        byte section = findTileIndex((byte) (code >> 8));
        if (section != -1) {
            int base = section * 9 + 2;
            int index = tileIds[base] + 3 * (((code & 0xff) - 1 << 2 & 0x3fc) + row) + column;
            if (tileIds[base + 1] > index) {
                return (short) index;
            }
        }
        return -1;
    }

    /**
     * Refreshes the use stamp and, only when requestRefresh was called, rebuilds the sprite tables
     * from each package's sprites.dat and the image list from package 1's images.dat. It then
     * resets the Graphics translation and clip to the whole canvas. IO errors are reported through
     * Logger.failure and leave the tables partly built.
     */
    public void loadAssets() {
        // Whole seconds mod 65535, matching the stamps that drawSprite and loadSpriteFile store
        // for cache eviction.
        drawY = (int) (System.currentTimeMillis() / 1000 % 65535L);
        if (drawY < 0) {
            drawY += 65535;
        }
        if (refreshRequested) {
            refreshRequested = false;
            drawY = 0;
            try {
                int packageCount = assets.getPackageCount();
                // Per package, 9 shorts: id, then column starts. The starts are global because
                // offset carries over from one section to the next.
                tileIds = new short[packageCount * 9];
                short[][] sectionSprites = new short[packageCount][];
                String[][] sectionFiles = new String[packageCount][];
                short[][] sectionFileInfo = new short[packageCount][];
                int fileCount = 0;
                short offset = 0;
                for (int section = 0; section < packageCount; section++) {
                    int base = section * 9;
                    byte packageId = (byte) assets.getPackage(section).id;
                    tileIds[base + 0] = (short) packageId;
                    InputStream stream = assets.openResource(assets.getPackage(section).id, "sprites.dat");
                    if (stream != null) {
                        DataInputStream data = new DataInputStream(stream);
                        try {
                            int entry = 0;
                            int entryCount = data.readUnsignedByte();
                            while (entry < entryCount) {
                                entry++;
                                int kind = data.readUnsignedByte();
                                short count = (short) data.readUnsignedShort();
                                // First stores each kind's sprite count in its column; the loop
                                // below turns those counts into start offsets.
                                tileIds[base + sectionColumn(kind)] = count;
                            }
                            // turn the per-kind counts into running offsets
                            int column = 1;
                            // For example, with counts 10 in column 1 and 5 in column 2 and zero
                            // elsewhere, starting at offset 0, the columns become 0, 10, 15, 15,
                            // ..., 15 and offset ends at 15. Column 8 then holds the section end,
                            // which no kind fills.
                            while (column < 9) {
                                int next = offset + tileIds[base + column];
                                tileIds[base + column] = offset;
                                column++;
                                offset = (short) next;
                            }
                            // Four shorts per sprite in this section: the section end minus its
                            // first index, times 4.
                            sectionSprites[section] = new short[(tileIds[base + 9 - 1] - tileIds[base + 0 + 1]) * 4];
                            int sectionFileCount = data.readUnsignedByte();
                            fileCount += sectionFileCount;
                            int file = 0;
                            sectionFiles[section] = new String[sectionFileCount];
                            sectionFileInfo[section] = new short[sectionFileCount * 2];
                            files: while (file < sectionFileCount) {
                                String name = Logger.readString(data);
                                short skip = (short) data.readUnsignedShort();
                                // The package id is stored as the first char so loadSpriteFile can
                                // split it off again.
                                sectionFiles[section][file] = new StringBuffer().append((char) packageId).append(name).toString();
                                sectionFileInfo[section][file * 2] = skip;
                                sectionFileInfo[section][file * 2 + 1] = -1;
                                short[] sprites = sectionSprites[section];
                                int groupCount = data.readByte() & 0xff;
                                int width = data.readByte() & 0xff;
                                int height = data.readByte() & 0xff;
                                int fileIndex = fileCount - sectionFileCount + file;
                                // The file's declared width and height must equal one of
                                // TILE_SIZES; otherwise the loop falls through to the throw after
                                // it.
                                for (int size = 0; size < TILE_SIZES.length; size++) {
                                    int candidate = TILE_SIZES[size] & 0xff;
                                    if (candidate == width && candidate == height) {
                                        int columns = data.readByte() & 0xff;
                                        int row = 0;
                                        int col = 0;
                                        int spriteSize = TILE_SIZES[size] & 0xff;
                                        // Groups list runs of consecutive sprite indexes within a
                                        // column kind. Each sprite takes the next cell of the
                                        // sheet, and col wraps to a new row after columns cells;
                                        // row and col carry over from group to group within a
                                        // file.
                                        for (int group = 0; group < groupCount; group++) {
                                            int kind = data.readUnsignedByte();
                                            int runCount = data.readUnsignedByte();
                                            for (int run = 0; run < runCount; run++) {
                                                int first = data.readUnsignedShort();
                                                int length = data.readUnsignedByte();
                                                for (int n = 0; n < length; n++) {
                                                    int slot = section * 9 + sectionColumn(kind);
                                                    int sprite = tileIds[slot] + first;
                                                    // A run reaching past its column range is corrupt
                                                    // data and aborts the load.
                                                    if (tileIds[slot + 1] <= sprite) {
                                                        throw Logger.internalError(1160918599);
                                                    }
                                                    // Position relative to the section's first sprite,
                                                    // so each section's table can be copied in order
                                                    // into spriteTable.
                                                    int pos = (sprite - tileIds[section * 9 + 0 + 1]) * 4;
                                                    sprites[pos] = (short) spriteSize;
                                                    sprites[pos + 1] = (short) col;
                                                    sprites[pos + 2] = (short) row;
                                                    sprites[pos + 3] = (short) fileIndex;
                                                    col++;
                                                    first++;
                                                    if (col >= columns) {
                                                        row++;
                                                        col = 0;
                                                    }
                                                }
                                            }
                                        }
                                        file++;
                                        // Moves on to the next file once the sprite size matched
                                        // and its runs were read.
                                        continue files;
                                    }
                                }
                                throw Logger.internalError(1246905941);
                            }
                        } finally {
                            data.close();
                        }
                    } else {
                        // A package without sprites.dat gets empty columns at the current offset,
                        // so later sections keep correct global starts.
                        for (int column = 1; column < 9; column++) {
                            tileIds[base + column] = offset;
                        }
                    }
                }
                if (tileIds.length > 0) {
                    int pos = 0;
                    // The last short of tileIds is the final section's end column, so it equals
                    // the total sprite count across all sections.
                    spriteTable = new short[tileIds[tileIds.length - 1] * 4];
                    for (int section = 0; section < sectionSprites.length; section++) {
                        if (sectionSprites[section] != null) {
                            System.arraycopy(sectionSprites[section], 0, spriteTable, pos, sectionSprites[section].length);
                            pos += sectionSprites[section].length;
                        }
                    }
                    int section = 0;
                    spriteFiles = new String[fileCount];
                    int filePos = 0;
                    // Two shorts per file: the skip count from sprites.dat, and -1 to mark it not
                    // loaded yet.
                    cellSprites = new short[fileCount * 2];
                    for (; section < sectionFiles.length; section++) {
                        if (sectionFiles[section] != null) {
                            int length = sectionFiles[section].length;
                            System.arraycopy(sectionFiles[section], 0, spriteFiles, filePos, length);
                            System.arraycopy(sectionFileInfo[section], 0, cellSprites, filePos * 2, length * 2);
                            filePos += length;
                        }
                    }
                } else {
                    spriteTable = null;
                    spriteFiles = null;
                    cellSprites = null;
                }
                // Clears and resizes the sprite image array so loadSpriteFile can fill it lazily
                // by file number.
                allocImages(1, fileCount);
            } catch (IOException e) {
                Logger.failure(910842433, e);
            }
            try {
                InputStream stream = assets.openResource(1, "images.dat");
                if (stream != null) {
                    DataInputStream data = new DataInputStream(stream);
                    try {
                        int index = 0;
                        // The file lists every name and size first and then every image's data in
                        // the same order, so the names are read before the images.
                        int count = data.readUnsignedByte();
                        int[] sizes = new int[count];
                        imageNames = new String[count];
                        allocImages(0, count);
                        for (; index < count; index++) {
                            String name = Logger.readString(data);
                            sizes[index] = data.readUnsignedShort();
                            imageNames[index] = name;
                        }
                        for (int image = 0; image < count; image++) {
                            reader.readFrom(data);
                            loadImage(0, image, reader.getBytes(), 0, reader.getLength());
                        }
                    } finally {
                        data.close();
                    }
                } else {
                    imageNames = null;
                    allocImages(0, 0);
                }
                changed = true;
            } catch (IOException e) {
                Logger.failure(1195721287, e);
            }
        }
        // Mode 0 moves to an absolute translation, so this removes any translation left over from
        // drawing.
        moveView(0, 0, (byte) 0);
        viewport.setBounds(0, 0, getViewWidth(), getViewHeight());
        clipTo(viewport, (byte) 1);
    }

    /**
     * Builds the map grid. Both size and viewSize must be odd, or it throws, so the player's cell
     * has a center. For size 15 and viewSize 9, the center is 7 and the edge margin (15 - 9) >> 1
     * = 3. source must be the drawing instance that already holds the package sprite tables.
     */
    public GameMap(GameMap source, Logger assets, int size, int viewSize, int tileSize) {
        directionCode = -2;
        hoverTarget = -1;
        if (assets != null) {
            if ((size & 1) != 0 && (viewSize & 1) != 0) {
                parent = source;
                this.assets = assets;
                timer = size;
                this.tileSize = tileSize;
                scrollY = timer >> 1;
                busyTimer = timer - viewSize >> 1;
                cellCount = timer * timer;
                halfTile = this.tileSize >> 1;
                // Fixed capacity; addObject does not check it, so the active and inactive regions
                // together must stay within 151 actors.
                objects = new Actor[151];
                player = new Player();
                cellSprites = new short[timer * timer * 4];
                tileIds = new short[timer * timer];
                visited = new byte[timer * timer];
                for (int i = 0; i < 151; i++) {
                    objects[i] = null;
                }
                objectCount = -1;
                inactiveStart = 151;
                for (int i = 0; i < tileIds.length; i++) {
                    tileIds[i] = -1;
                }
                // The player is the first actor added and so starts at slot 0.
                addObject(player);
                int packageCount = this.assets.getPackageCount();
                short[][] sectionTiles = new short[packageCount][];
                byte[][] sectionLayers = new byte[packageCount][];
                int total = 0;
                for (int section = 0; section < packageCount; section++) {
                    byte packageId = (byte) this.assets.getPackage(section).id;
                    try {
                        InputStream raw = this.assets.openResource(packageId, "minimap.dat");
                        if (raw == null) {
                            continue;
                        }
                        DataInputStream stream = new DataInputStream(raw);
                        try {
                            imageIds = new int[stream.readUnsignedByte()];
                            byte[] entries = new byte[stream.readUnsignedByte()];
                            // A nonzero byte here is only logged, with the package id.
                            if (stream.readUnsignedByte() > 0) {
                                Logger.log((byte) 2, 1127495477, String.valueOf(packageId));
                            }
                            for (int i = 0; i < imageIds.length; i++) {
                                imageIds[i] = stream.readInt();
                            }
                            sectionTiles[section] = new short[entries.length];
                            sectionLayers[section] = new byte[entries.length];
                            for (int entry = 0; entry < entries.length; entry++) {
                                // Entries are numbered from 1 within the package, so entry 0 is
                                // code (id << 8) | 1; a tile that the drawing instance cannot
                                // resolve aborts construction.
                                short tile = parent.resolveTile((short) (packageId << 8 | entry + 1));
                                if (tile == -1) {
                                    throw Logger.error(1179802197,
                                            new StringBuffer().append(packageId).append("-").append(entry).toString());
                                }
                                sectionTiles[section][entry] = tile;
                                sectionLayers[section][entry] = stream.readByte();
                            }
                            total += entries.length;
                        } finally {
                            stream.close();
                        }
                    } catch (IOException e) {
                        Logger.logError((byte) 1, 945172790, new StringBuffer().append(section).append("/").append(packageId).toString(), e);
                    }
                }
                // Sections are concatenated last to first; the sort that follows makes their order
                // irrelevant.
                int section = sectionTiles.length - 1;
                int pos = 0;
                spriteTable = new short[total];
                tileLayers = new byte[total];
                for (; section >= 0; section--) {
                    if (sectionTiles[section] != null) {
                        System.arraycopy(sectionTiles[section], 0, spriteTable, pos, sectionTiles[section].length);
                        System.arraycopy(sectionLayers[section], 0, tileLayers, pos, sectionLayers[section].length);
                        pos += sectionTiles[section].length;
                    }
                }
                // sort the tiles so findTileRow can binary search them
                for (int i = 0; i < spriteTable.length; i++) {
                    // An exchange sort that also swaps tileLayers, so each layer stays with its
                    // tile. Since j is always greater than i, the XOR swaps never hit the same
                    // element.
                    for (int j = i + 1; j < spriteTable.length; j++) {
                        if (spriteTable[i] > spriteTable[j]) {
                            spriteTable[i] ^= spriteTable[j];
                            spriteTable[j] ^= spriteTable[i];
                            spriteTable[i] ^= spriteTable[j];
                            tileLayers[i] ^= tileLayers[j];
                            tileLayers[j] ^= tileLayers[i];
                            tileLayers[i] ^= tileLayers[j];
                        }
                    }
                }
                byte[] levels = new byte[3];
                levels[0] = 1;
                levels[1] = 2;
                levels[2] = 3;
                String[] files = new String[3];
                files[0] = "unpassable.dat";
                files[1] = "shops.dat";
                files[2] = "fadeout.dat";
                int count = this.assets.getPackageCount();
                // One level per sorted tile, starting at 0. The loop below raises each listed tile
                // to the file's level, so a tile listed in several files keeps the highest.
                collision = new byte[spriteTable.length];
                for (int i = 0; i < count; i++) {
                    byte packageId = (byte) this.assets.getPackage(i).id;
                    for (int kind = 0; kind < levels.length; kind++) {
                        try {
                            InputStream raw = this.assets.openResource(packageId, files[kind]);
                            if (raw == null) {
                                continue;
                            }
                            DataInputStream stream = new DataInputStream(raw);
                            try {
                                int entries = stream.readUnsignedByte();
                                for (int entry = 0; entry < entries; entry++) {
                                    // The files store only the low byte of each code; the package
                                    // id is added back before resolving.
                                    short code = (short) (packageId << 8 | (short) (stream.readByte() & 0xff));
                                    int row = findTileRow(parent.resolveTile(code));
                                    if (row != -1) {
                                        collision[row] = (byte) Math.max(collision[row], levels[kind]);
                                    }
                                }
                            } finally {
                                stream.close();
                            }
                        } catch (IOException e) {
                            // Unlike minimap.dat errors, which are logged and skipped, a read
                            // error here aborts construction.
                            throw Logger.badValue(1513108793, new StringBuffer().append(packageId).append("/").append(files[kind]).toString());
                        }
                    }
                }
                return;
            }
            throw Logger.invalidArgument(861296723);
        }
        throw Logger.invalidArgument(1378898736);
    }

    /**
     * Moves the controller's player one cell in direction, after checking the collision level of
     * the target cell on the map. Level 1 asks the server to push, level 2 enters a shop, and
     * level 3 closes the dialog and goes on. A unit on the target cell is selected or followed
     * instead of walked onto, except for the selected unit or a followed kind-1 unit after a key
     * release.
     */
    private void step(byte direction) {
        if (player.canAct()) {
            interrupted = false;
            resetTimer();
            int dx = dirDx(direction);
            int dy = dirDy(direction);
            int x = player.getTileX() + dx;
            int y = player.getTileY() + dy;
            if (player.canMove(direction)) {
                if (player.isPushing() && player.getState() != direction) {
                    player.setPushing(false);
                }
                byte level = 0;
                player.face(direction, false);
                GameMap map = parent;
                // Cells are stored four shorts apiece, so this is the first layer of cell (x, y).
                // The highest collision level among its four layers decides the case below.
                int cell = y * map.timer + x << 2;
                for (int layer = 0; layer < 4; layer++) {
                    int row = map.findTileRow(map.cellSprites[cell++]);
                    if (row != -1) {
                        level = (byte) Math.max(level, map.collision[row]);
                    }
                }
                switch (level) {
                    case 1:
                        if (!player.isPushing()) {
                            // Sends the target cell relative to the player, who stays at the grid
                            // center, so center + dx gives the grid x.
                            byte pushX = (byte) ((parent.timer >> 1) + dx);
                            byte pushY = (byte) ((parent.timer >> 1) + dy);
                            getInputHandler().createMessage((short) 3023).addByte(pushX).addByte(pushY).post();
                            player.setPushing(true);
                            sendShortText((short) 4120, true, false);
                            return;
                        }
                        return;
                    case 2:
                        getInputHandler().createMessage((short) 3010).addByte((byte) x).addByte((byte) y).post();
                        player.setInShop(true);
                        newPacket((short) 6014).post();
                        // The shop cell is entered at once and the player moved to the front of
                        // the object list.
                        player.moveByDirection(direction);
                        parent.moveObjectToFront(player);
                        return;
                    case 3:
                        newPacket((short) 6014).post();
                        // Level 3 closes any open dialog by resetting it to 5004 and still lets
                        // the move below go ahead.
                        currentPacket.init((short) 5004, null);
                        interrupted = true;
                        break;
                    default:
                        break;
                }
                // Searches from the highest active slot down; the first object whose isAt matches
                // (x, y) wins.
                int index = map.objectCount;
                Actor found;
                while (true) {
                    if (index < 0) {
                        found = null;
                        break;
                    }
                    if (map.objects[index] != null && map.objects[index].isAt(x, y)) {
                        found = map.objects[index];
                        break;
                    }
                    index--;
                }
                Unit unit = (Unit) found;
                if (unit != null && unit.isActive()) {
                    // Walking into the unit already selected by a previous step moves the player
                    // onto its cell instead of selecting it again.
                    if (selectedX != unit.getTeam()) {
                        if (unit.getKind() == 3) {
                            // A kind-3 unit becomes the target only while the map screen is shown;
                            // otherwise the step is dropped.
                            if (player.getTarget() != unit && isCurrentCmd((short) 6015)) {
                                player.setTarget(unit);
                                showSpeech(player, false, false, player.getName(), ui.getString((short) 4126));
                                getInputHandler().createMessage((short) 3001).addByte(unit.getTeam()).post();
                                selectedX = unit.getTeam();
                                showInfo();
                                return;
                            }
                            return;
                        }
                        // Passing through a followed kind-1 unit is allowed only after releaseKey
                        // has turned the follow into refreshRequested, so the first press just
                        // follows.
                        if (unit.getKind() == 1 && refreshRequested && selectedY == unit.getTeam()) {
                            player.moveByDirection(direction);
                            parent.moveObjectToFront(player);
                            getInputHandler().createMessage((short) 3014).addByte(direction).post();
                            newPacket((short) 4008).addByte(direction).post();
                            selectedY = -1;
                            refreshRequested = false;
                            followPlayer = false;
                            return;
                        }
                        if (player.getFollowed() != unit) {
                            player.setFollowed(unit);
                            getInputHandler().createMessage((short) 3002).addByte(unit.getTeam()).post();
                            selectedY = unit.getTeam();
                            followPlayer = true;
                        }
                        return;
                    }
                    player.moveByDirection(direction);
                    parent.moveObjectToFront(player);
                    getInputHandler().createMessage((short) 3014).addByte(direction).post();
                    newPacket((short) 4008).addByte(direction).post();
                    selectedX = -1;
                    return;
                }
                if (player.isPushing()) {
                    player.setPushing(false);
                }
                // Stepping onto an empty cell ends any follow or selection state before moving.
                player.setFollowed(null);
                player.moveByDirection(direction);
                parent.moveObjectToFront(player);
                selectedY = -1;
                selectedX = -1;
                refreshRequested = false;
                followPlayer = false;
                getInputHandler().createMessage((short) 3014).addByte(direction).post();
                newPacket((short) 4008).addByte(direction).post();
                return;
            }
        }
    }

    /**
     * Handles a choice in the open menu (5000) or list (5002). A choice of -1, or a back item with
     * style -2, cancels. The dialog is closed first with packet 5001 or 5003, carrying a copy of
     * itself and the screen. The choice is then applied by menu kind and screen. silent suppresses
     * the speech bubble shown when a conversation is cancelled.
     */
    public final void performAction(int choice, boolean silent) {
        resetTimer();
        if (isDialog((short) 5000) || isDialog((short) 5002)) {
            int closeId;
            if (!isDialog((short) 5000)) {
                closeId = 5003;
            } else {
                closeId = 5001;
            }
            Buffer closing = newPacket((short) closeId);
            closing.addInt(activePacket.size).addObject(new Buffer(currentPacket.size).copyFrom(currentPacket)).addObject(activePacket);
            Token item;
            // List items start at object 1 because createPacket puts the title at object 0; only
            // lists carry items, so a menu choice stays a plain index.
            if (currentPacket.size == 5002 && choice != -1) {
                item = (Token) currentPacket.getObject(choice + 1);
            } else {
                item = null;
            }
            byte menu = currentPacket.getByte(0);
            // Cancelling resets the dialog before posting the close, so anything the close
            // triggers sees no dialog open.
            if (choice == -1 || item != null && item.style == -2) {
                currentPacket.init((short) 5004, null);
                closing.addBoolean(true);
                closing.post();
                if (closeId != 5003) {
                    // Cancelling a slot menu (kinds 6..9) goes back to the slot list rather than
                    // closing the slot screen.
                    if (menu != 6 && menu != 7 && menu != 8 && menu != 9) {
                        if (menu == 16) {
                            sendWithDefault((short) 8198);
                            getInputHandler().createMessage((short) 3005).addObject(session.key).addByte((byte) 0).addInt(0).post();
                            session.reset();
                        } else if (menu != 14) {
                            if (menu == 17) {
                                hud.sendSelection(-1);
                            }
                        } else {
                            hud.selectItem(-1);
                        }
                    } else {
                        showSlotMenu(0);
                    }
                } else if (menu == 1) {
                    if (!silent) {
                        showSpeech(player, false, false, player.getName(), menuItems[0][0].text);
                    }
                    player.setTarget(null);
                    getInputHandler().createMessage((short) 3018).post();
                } else if (menu != 4) {
                    if (menu == 2) {
                        int mode;
                        if (isCurrentCmd((short) 6001)) {
                            mode = 0;
                        } else {
                            mode = 4;
                        }
                        sendExitPacket((short) -1, (byte) mode, pendingText);
                    } else if (menu == 6) {
                        hud.chooseItem(-1, silent);
                    }
                } else {
                    cancelAction();
                }
                newPacket((short) 4020).post();
                return;
            }
            if (item != null) {
                currentPacket.init((short) 5004, null);
                closing.addBoolean(false);
                closing.post();
                applyMenuItem(item, menu);
                return;
            }
            byte kind = currentPacket.getByte(0);
            currentPacket.init((short) 5004, null);
            closing.addBoolean(false);
            closing.post();
            if (kind == 16) {
                // A choice above session.count is handled like declining; otherwise the 1-based
                // option number is sent.
                if (session.count < (short) choice) {
                    sendWithDefault((short) 8198);
                    getInputHandler().createMessage((short) 3005).addObject(session.key).addByte((byte) 0).addInt(0).post();
                    session.reset();
                    return;
                }
                getInputHandler().createMessage((short) 3005).addObject(session.key).addByte((byte) 1).addInt(choice + 1).post();
                session.clear();
                return;
            }
            if (activePacket.size == 6015) {
                int messageId;
                // On the map screen, menu kinds 0, 1, 2 and 5 each map to one message id carrying
                // the slot; other kinds do nothing.
                if (kind != 0) {
                    if (kind != 1) {
                        if (kind != 2) {
                            if (kind != 5) {
                                return;
                            }
                            messageId = 3022;
                        } else {
                            messageId = 3009;
                        }
                    } else {
                        messageId = 3045;
                    }
                } else {
                    messageId = 3012;
                }
                // Kinds other than 0 need a nonzero value in the chosen controller slot; empty
                // slots show text 4127 instead.
                if (kind != 0 && choice < tileIds.length && tileIds[choice] == 0) {
                    sendShortText((short) 4127, true, false);
                    return;
                }
                getInputHandler().createMessage((short) messageId).addByte((byte) choice).post();
                return;
            }
            if (activePacket.size == 6004) {
                Buffer reply = getInputHandler().createMessage((short) 3041);
                int flag;
                if (!settings.isAutoLogin()) {
                    flag = 0;
                } else {
                    flag = 1;
                }
                reply.addInt(flag).post();
                returnToMap();
                return;
            }
            if (activePacket.size == 6003) {
                // Moving between slots takes two menus: kind 6 stores the first slot in lastDist
                // and opens kind 7, and kind 7 sends both slots. Kinds 9 and 8 form the same pair,
                // with kind 9 first checking that the slot is not empty.
                if (kind == 6) {
                    lastDist = choice;
                    openMenu((byte) 7);
                    return;
                }
                if (kind == 7) {
                    getInputHandler().createMessage((short) 3032).addByte((byte) lastDist).addByte((byte) choice).post();
                    showSlotMenu(0);
                    return;
                }
                if (kind != 9) {
                    if (kind == 8) {
                        getInputHandler().createMessage((short) 3040).addByte((byte) lastDist).addByte((byte) choice).post();
                        showSlotMenu(0);
                        return;
                    }
                } else {
                    if (tileIds[choice] == 0) {
                        showSlotMenu(0);
                        sendShortText((short) 4127, true, false);
                        return;
                    }
                    lastDist = choice;
                    openMenu((byte) 8);
                }
            } else if (activePacket.size != 6011) {
                if (activePacket.size == 6010 && kind == 17) {
                    hud.sendSelection(choice);
                    return;
                }
            } else if (kind == 14) {
                hud.selectItem(choice);
                return;
            }
        }
    }

    /**
     * Runs one menu item by its style. Menu 6 hands the style to the hud as an item choice. Other
     * menus open submenus or screens, send requests, or handle chat and conversation choices. A
     * style with no case ends the call without effect.
     */
    protected final void applyMenuItem(Token item, byte menu) {
        if (menu != 6) {
            byte action = item.style;
            if (action != 0) {
                if (action == 1) {
                    openMenu((byte) 1);
                    return;
                }
                if (action == 2) {
                    openMenu((byte) 2);
                    return;
                }
                if (action != 3) {
                    if (action == 4) {
                        ui.openScreen((byte) 1);
                        return;
                    }
                    if (action == 5) {
                        ui.openScreen((byte) 2);
                        return;
                    }
                    if (action == 6) {
                        openMenu((byte) 5);
                        return;
                    }
                    if (action == 7) {
                        newPacket((short) 6001).addObject(null).post();
                        return;
                    }
                    if (action == 8) {
                        newPacket((short) 6008).post();
                        return;
                    }
                    if (action == 10) {
                        hud.sendReset();
                        return;
                    }
                    if (action == 9) {
                        Buffer help = createPacket((short) 4119, (byte) 0, 0);
                        help.addObject(menuItems[7][0]).addObject(menuItems[7][1]);
                        help.addObject(menuItems[7][2]);
                        help.addObject(menuItems[7][3]);
                        help.addObject(menuItems[7][4]);
                        help.addObject(menuItems[7][5]);
                        help.post();
                        return;
                    }
                    if (action == 11) {
                        requestExit();
                        return;
                    }
                    if (action == 35) {
                        showSummary();
                        return;
                    }
                    if (action != 94) {
                        if (action == 91) {
                            if (pendingText == null) {
                                // Asks for the prompt text first. Without it, the send continues
                                // only if submitText has already stored a text by the time the
                                // post returns.
                                newPacket((short) 4002).addByte((byte) 0).post();
                                // an open input hands in its text (submitText); with none open there is nothing to send
                                if (pendingText == null) {
                                    return;
                                }
                            }
                            String text = pendingText.trim();
                            if (text.length() > 0) {
                                // The screen's first string names a recipient. Without one the
                                // text is said by the player's own bubble.
                                String recipient = activePacket.getString(0);
                                Player speaker;
                                if (recipient != null) {
                                    speaker = null;
                                } else {
                                    speaker = player;
                                }
                                showSpeech(speaker, false, false, player.getName(), text);
                                getInputHandler().createMessage((short) 3042).addObject(recipient).addObject(text).post();
                            }
                            sendExitPacket((short) -1, (byte) 0, null);
                            return;
                        }
                        if (action == 90) {
                            if (pendingText == null) {
                                newPacket((short) 4002).addByte((byte) 4).post();
                                if (pendingText == null) {
                                    return;
                                }
                            }
                            String text = pendingText.trim();
                            if (text.length() > 0) {
                                newPacket((short) 6001).addObject(text).post();
                                return;
                            }
                            // A blank text reopens the prompt in mode 4, keeping the text.
                            sendExitPacket((short) -1, (byte) 4, text);
                            return;
                        }
                        if (action == 92) {
                            if (pendingText == null) {
                                newPacket((short) 4002).addByte((byte) 0).post();
                            }
                            newPacket((short) 4017).post();
                            sendExitPacket((short) -1, (byte) 0, pendingText);
                            return;
                        }
                        if (action == 93) {
                            cancelAction();
                            return;
                        }
                        if (action == 60) {
                            openMenu((byte) 6);
                            return;
                        }
                        if (action == 61) {
                            openMenu((byte) 9);
                            return;
                        }
                        if (action != 62) {
                            if (action != 63) {
                                if (action == 30) {
                                    session.active = true;
                                    getInputHandler().createMessage((short) 3013).post();
                                    return;
                                }
                                if (action == 31) {
                                    sendQuit();
                                    return;
                                }
                                if (action == 33) {
                                    session.active = true;
                                    getInputHandler().createMessage((short) 3044).post();
                                    return;
                                }
                                if (action == 39) {
                                    session.active = true;
                                    getInputHandler().createMessage((short) 3034).post();
                                    return;
                                }
                                // Styles 40..49 are the conversation answers that onMessage builds
                                // from message 2002 and the controller constructor (49). Style 49
                                // ends the talk; 40..48 send their answer number, style - 39, so
                                // 40 sends 1.
                                if (Logger.inRange(action, 40, 49)) {
                                    if (player.getTarget() != null) {
                                        player.getTarget().refresh();
                                    }
                                    showSpeech(player, false, false, player.getName(), item.text);
                                    if (item.style == 49) {
                                        getInputHandler().createMessage((short) 3017).addByte((byte) 0).post();
                                        Buffer closing = newPacket((short) 5003);
                                        closing.addInt(activePacket.size).addObject(new Buffer(currentPacket.size).copyFrom(currentPacket)).addObject(activePacket);
                                        currentPacket.init((short) 5004, null);
                                        closing.addBoolean(true);
                                        closing.post();
                                        showSpeech(player, false, false, player.getName(), menuItems[0][0].text);
                                        player.setTarget(null);
                                        return;
                                    }
                                    getInputHandler().createMessage((short) 3017).addByte((byte) (item.style - 40 + 1)).post();
                                    showInfo();
                                    newPacket((short) 4020).post();
                                    return;
                                }
                            } else if (activePacket.size == 6003) {
                                // Style 63 asks the server for the previous page of screen 6003,
                                // and style 62 below for the next one, both by the page number in
                                // the screen's first int.
                                byte page = (byte) (activePacket.getInt(0) - 1);
                                connection.createMessage((short) 3050).addByte(page).post();
                                return;
                            }
                        } else if (activePacket.size == 6003) {
                            byte page = (byte) (activePacket.getInt(0) + 1);
                            connection.createMessage((short) 3050).addByte(page).post();
                            return;
                        }
                    } else {
                        // Style 94 ends the wait, restores main menu entry 10 and opens whatever
                        // the session's last opcode calls for. For opcode 2016 the session status
                        // picks the byte sent in packet 5005.
                        session.waiting = false;
                        menuItems[1][10] = defaultItem;
                        if (session.opcode == 2005) {
                            openMenu((byte) 16);
                            return;
                        }
                        if (session.opcode == 2001) {
                            showConfirm((byte) 0, session.name, session.token, 2, 3);
                            return;
                        }
                        if (session.opcode == 2016) {
                            returnToMap();
                            if (session.status == 1) {
                                session.acknowledge();
                                newPacket((short) 5005).addByte((byte) 1).addObject(session.name).addObject(null).post();
                                return;
                            }
                            if (session.status == 2) {
                                session.acknowledge();
                                newPacket((short) 5005).addByte((byte) 3).addObject(session.name).addObject(null).post();
                                return;
                            }
                            if (session.status == 3) {
                                session.acknowledge();
                                newPacket((short) 5005).addByte((byte) 2).addObject(session.name).addObject(null).post();
                                return;
                            }
                        } else {
                            if (session.opcode == 2024) {
                                showConfirm((byte) 1, session.name, session.token, 2, -1);
                                return;
                            }
                            if (session.opcode == 2049) {
                                showConfirm((byte) 8, session.name, session.hint, 2, 3);
                                return;
                            }
                        }
                    }
                } else {
                    // Style 3 opens ui screen 0.
                    ui.openScreen((byte) 0);
                }
                return;
            }
            openMenu((byte) 0);
            return;
        }
        hud.chooseItem(item.style, false);
    }

    /**
     * Takes the text from the open prompt (5005), or null when it was cancelled. The prompt is
     * closed with packet 5006 first. Modes 0 and 4 show the prompt's action menu, modes 1..3
     * answer the session request, and mode 5 goes to the hud. Any other mode is a state error when
     * text was given.
     */
    public final void submitText(String text) {
        resetTimer();
        if (isDialog((short) 5005)) {
            // Kept so the chat actions in applyMenuItem can read the text after the prompt closes.
            pendingText = text;
            byte mode = currentPacket.getByte(0);
            Buffer closing = newPacket((short) 5006);
            boolean cancelled;
            if (text == null) {
                cancelled = true;
            } else {
                cancelled = false;
            }
            closing.addBoolean(cancelled).addInt(activePacket.size).addObject(new Buffer(currentPacket.size).copyFrom(currentPacket)).addObject(activePacket);
            currentPacket.init((short) 5004, null);
            closing.post();
            if (text != null) {
                if (mode != 0 && mode != 4) {
                    if (mode != 5) {
                        if (mode != 1 && mode != 3 && mode != 2) {
                            throw Logger.badState(1179858261, String.valueOf(mode));
                        }
                        getInputHandler().createMessage((short) 3011).addObject(session.key).addByte((byte) 1).addObject(text).post();
                        session.clear();
                    } else {
                        hud.sendText(text);
                    }
                } else if (!menuOpen) {
                    Buffer menu = createPacket((short) -1, (byte) 2, 0);
                    int group;
                    if (mode != 0) {
                        group = 3;
                    } else {
                        group = 2;
                    }
                    int start;
                    // A blank text hides the first menu entry, the one that sends or uses the
                    // text.
                    if (text.trim().length() <= 0) {
                        start = 1;
                    } else {
                        start = 0;
                    }
                    appendMenuItems(menu, (byte) group, start).post();
                }
            } else if (mode != 0 && mode != 4) {
                if (mode != 1 && mode != 3 && mode != 2) {
                    if (mode == 5) {
                        hud.sendText(null);
                    }
                } else {
                    getInputHandler().createMessage((short) 3011).addObject(session.key).addByte((byte) 0).addObject("").post();
                    session.reset();
                }
            } else {
                cancelAction();
            }
            menuOpen = false;
        }
    }

    /**
     * Runs once per frame with the elapsed time. It links the controller to the map on the first
     * call, turns held direction keys into steps, and drives the connection and countdowns. While
     * processPacket has started but not finished (stateFlags is exactly 1), only the session
     * timeout below runs.
     */
    public void tick(int elapsed) {
        if (parent == null) {
            parent = ui.getMap();
            player = parent.player;
        }
        if (ui.shouldDisconnect()) {
            setInputHandler(null);
        }
        if (stateFlags == 0) {
            int accepting;
            // Steps are taken on the map screen with no dialog open, and on screens 6001 and 6008
            // with no dialog or only the text prompt open.
            if (activePacket.size != 6015) {
                if (activePacket.size != 6001 && activePacket.size != 6008 || getDialog() != null && !isDialog((short) 5005)) {
                    accepting = 0;
                } else {
                    accepting = 1;
                }
            } else if (getDialog() != null) {
                accepting = 0;
            } else {
                accepting = 1;
            }
            if (accepting != 0) {
                // All four flags are read before any step so each one's pending bit is cleared.
                // With several keys held, west, east, north and south are then tried in that
                // order.
                boolean west = consumeFlag((byte) 3);
                boolean east = consumeFlag((byte) 1);
                boolean north = consumeFlag((byte) 0);
                boolean south = consumeFlag((byte) 2);
                if (west) {
                    step((byte) 3);
                }
                if (east) {
                    step((byte) 1);
                }
                if (north) {
                    step((byte) 0);
                }
                if (south) {
                    step((byte) 2);
                }
            }
            // Nothing is released or read from the connection during a fade; a screen change
            // deferred by release is finished here instead.
            if (!ui.isTransitioning()) {
                if (screenPending) {
                    release(activePacket);
                }
                if (getInputHandler() != null) {
                    getInputHandler().process((byte) 1);
                }
            }
            // When this countdown runs out, screen 6014 shows text 2 and screens 6007 and 6002
            // quit.
            if (busyTimer > 0) {
                busyTimer -= elapsed;
                if (busyTimer <= 0) {
                    busyTimer = 0;
                    if (activePacket.size != 6014) {
                        if (activePacket.size == 6007 || activePacket.size == 6002) {
                            quit();
                        }
                    } else {
                        sendShortText((short) 2, false, false);
                    }
                }
            }
            // The idle countdown only runs while option 14 was enabled; reaching zero quits
            // without the rest of the tick.
            if (timerActive && timer > 0 && (timer -= elapsed) <= 0) {
                quit();
                return;
            }
            boolean atEdge;
            // The player touches the view edge when any of its edges equals the map's margin; the
            // result is posted only when it changes and the player is not mid-move.
            if (player.leftEdge != parent.busyTimer && player.topEdge != parent.busyTimer
                    && player.rightEdge != parent.busyTimer && player.bottomEdge != parent.busyTimer) {
                atEdge = false;
            } else {
                atEdge = true;
            }
            if (atEdge != changed && !player.isMoving()) {
                changed = atEdge;
                newPacket((short) 4006).addBoolean(changed).post();
            }
        } else if ((stateFlags & 2) != 0) {
            // Finishes the attempt that processPacket ran.
            if (getInputHandler() == null) {
                // no connection after the payment: lost, as the server's disconnect (8004) reports it
                stateFlags = 0;
                newPacket((short) 6007).post();
                sendShortText((short) 16, false, false);
                busyTimer = 4000;
                return;
            }
            // Keeps processing the connection until message 2068 sets quitting.
            while (!quitting) {
                getInputHandler().process((byte) 1);
            }
            int failed;
            if ((stateFlags & 4) == 0) {
                failed = 1;
            } else {
                failed = 0;
            }
            // Only when the credentials matched (bit 4) is the target saved with the current time
            // and the request accepted; otherwise it is declined. Either way the session is
            // cleared and the flags reset.
            if (failed == 0) {
                saveTarget.setStartTime(System.currentTimeMillis());
                try {
                    assets.save(saveTarget);
                } catch (IOException e) {
                    Logger.logThrowable((byte) 1, 1127625045, e);
                }
                getInputHandler().createMessage((short) 3038).addObject(session.key).addByte((byte) 1).post();
                session.clear();
            } else {
                getInputHandler().createMessage((short) 3038).addObject(session.key).addByte((byte) 0).post();
                session.clear();
            }
            stateFlags = 0;
        }
        // While the session waits for an answer, text 8192 is shown every 60000 of tick's time
        // units.
        if (session.waiting) {
            session.timeoutMs -= elapsed;
            if (session.timeoutMs <= 0) {
                session.timeoutMs = 60000;
                sendShortText((short) 8192, true, false);
                return;
            }
        }
    }

    /**
     * Handles a key press for the current screen and returns whether it was used. On the map and
     * text screens the key is marked both held and pending for consumeFlag. The key must be below
     * 18, the size of the key state array.
     */
    public boolean handleKey(int key) {
        short screen = activePacket.size;
        if (screen == 6015 || screen == 6001 || screen == 6008) {
            visited[key] |= 3;
        }
        switch (screen) {
            case 6001:
            case 6008:
                {
                    int group;
                    if (screen != 6001) {
                        group = 3;
                    } else {
                        group = 2;
                    }
                    // Key 16 applies the group's first entry; any other key looks for a matching
                    // entry by group.
                    if (key != 16) {
                        Token found = Token.findByGroup(menuItems[group], (byte) key);
                        if (found != null) {
                            applyMenuItem(found, (byte) 2);
                            return true;
                        }
                        break;
                    }
                    applyMenuItem(menuItems[group][0], (byte) 2);
                    return true;
                }
            case 6004:
                {
                    int isBack;
                    if (key == 17) {
                        isBack = 1;
                    } else {
                        isBack = 0;
                    }
                    int hasSecond;
                    if (activePacket.getInt(1) != -1) {
                        hasSecond = 1;
                    } else {
                        hasSecond = 0;
                    }
                    int confirm;
                    // Key 16 confirms, and so does key 17 when the screen has no second button
                    // (its second int is -1). Nothing happens unless the first button exists.
                    if (key != 16 && (isBack == 0 || hasSecond != 0)) {
                        confirm = 0;
                    } else {
                        confirm = 1;
                    }
                    int hasFirst;
                    if (activePacket.getInt(0) == -1) {
                        hasFirst = 0;
                    } else {
                        hasFirst = 1;
                    }
                    if (confirm != 0 && hasFirst != 0) {
                        // The action depends on the kind of the 6004 screen, which release stored
                        // in worldMode.
                        byte mode = this.worldMode;
                        if (mode == 2) {
                            returnToMap();
                            return true;
                        }
                        if (mode == 10 || mode == 11) {
                            sendQuit();
                            return true;
                        }
                        if (mode == 0) {
                            getInputHandler().createMessage((short) 3000).addObject(session.key).addByte((byte) 1).post();
                            session.clear();
                            returnToMap();
                            return true;
                        }
                        if (mode == 1) {
                            getInputHandler().createMessage((short) 3015).addObject(session.key).post();
                            session.clear();
                            returnToMap();
                            return true;
                        }
                        if (mode == 8) {
                            // Kind 8 hands the password and token to a worker started with this
                            // controller.
                            Worker worker = new Worker(this, true);
                            worker.getRequest().addObject(session.password).addObject(session.token);
                            worker.start();
                            return true;
                        }
                        // Kind 7 switches to screen 6007, shows text 2, gives the server 10000
                        // units to answer and sends the request.
                        if (mode == 7) {
                            if (!isCurrentCmd((short) 6007)) {
                                newPacket((short) 6007).post();
                                sendShortText((short) 2, false, false);
                                busyTimer = 10000;
                                getInputHandler().createMessage((short) 3031).post();
                                return true;
                            }
                            quit();
                            return true;
                        }
                    } else if (isBack != 0 && hasSecond != 0) {
                        byte mode = this.worldMode;
                        if (mode == 9) {
                            // Bit 8 makes processPacket stop before its next step.
                            stateFlags |= 8;
                            setInputHandler((GameClient) null);
                            showNamedText((byte) 9, (short) 4118, (short) 2, -1, -1);
                            return true;
                        }
                        if (mode == 10 || mode == 11) {
                            returnToMap();
                            confirmQuit();
                            return true;
                        }
                        if (mode == 12) {
                            returnToMap();
                            session.active = false;
                            return true;
                        }
                        if (mode == 0) {
                            getInputHandler().createMessage((short) 3000).addObject(session.key).addByte((byte) 0).post();
                            session.reset();
                            returnToMap();
                            return true;
                        }
                        if (mode == 8) {
                            getInputHandler().createMessage((short) 3038).addObject(session.key).addByte((byte) 0).post();
                            session.reset();
                            returnToMap();
                        } else if (mode == 7) {
                            returnToMap();
                            return true;
                        }
                    }
                    // Screen 6004 keeps every key, even ones with no action.
                    return true;
                }
            case 6007:
                if (key != 4 && key != 17) {
                    break;
                }
                confirmQuit();
                return true;
            case 6009:
            case 6010:
            case 6011:
            case 6012:
                // On the hud screens, key 17 with no dialog open cancels the hud, but the key
                // still counts as unused.
                if (key == 17 && currentPacket.size == 5004) {
                    hud.cancel();
                }
                break;
            case 6014:
                if (key != 4 && key != 17) {
                    break;
                }
                if (player.isInShop()) {
                    leaveShop();
                    return true;
                }
                requestExit();
                return true;
            case 6015:
                if (key == 16) {
                    if (getDialog() == null) {
                        // Key 16 builds the main menu, leaving out entries whose menus or ui
                        // screens cannot open; entries 7..12 are always listed.
                        Buffer menu = createPacket((short) 4155, (byte) 0, 0);
                        if (canOpenMenu((byte) 0, false)) {
                            menu.addObject(menuItems[1][0]);
                        }
                        if (canOpenMenu((byte) 1, false)) {
                            menu.addObject(menuItems[1][1]);
                        }
                        if (canOpenMenu((byte) 2, false)) {
                            menu.addObject(menuItems[1][2]);
                        }
                        if (ui.canOpen((byte) 0)) {
                            menu.addObject(menuItems[1][3]);
                        }
                        if (ui.canOpen((byte) 1)) {
                            menu.addObject(menuItems[1][4]);
                        }
                        if (ui.canOpen((byte) 2)) {
                            menu.addObject(menuItems[1][5]);
                        }
                        if (canOpenMenu((byte) 5, false)) {
                            menu.addObject(menuItems[1][6]);
                        }
                        for (int i = 7; i <= 12; i++) {
                            menu.addObject(menuItems[1][i]);
                        }
                        menu.post();
                        return true;
                    }
                    break;
                }
                if (key != 4 && key != 17) {
                    if (getDialog() == null) {
                        // Other keys look for a shortcut in the main menu first and then among the
                        // extras in group 7.
                        Token found = Token.findByGroup(menuItems[1], (byte) key);
                        if (found == null) {
                            Token extra = Token.findByGroup(menuItems[7], (byte) key);
                            if (extra != null) {
                                applyMenuItem(extra, (byte) 0);
                                return true;
                            }
                            break;
                        }
                        applyMenuItem(found, (byte) 0);
                        return true;
                    }
                    break;
                }
                // The back keys cancel a busy hud, and otherwise start the exit flow.
                if (!hud.isBusy()) {
                    requestExit();
                    return true;
                }
                hud.cancel();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Handles one message from the server. The hud and session see it first; then the id picks an
     * update to units, the grid, slots, stats or screens. Most cases repost the data as a local
     * packet for the listeners. The grid cases work on the map through parent, so the first tick
     * must already have linked it.
     */
    public void onMessage(Object source, Buffer message) {
        hud.onMessage(source, message);
        session.onMessage(source, message);
        switch (message.size) {
            case 2002:
                if (player.getTarget() != null) {
                    Buffer menu = createPacket((short) 4154, (byte) 1, 0);
                    for (int i = 0; i < message.getObjectCount(); i++) {
                        // Answer items get styles 40, 41, ..., which applyMenuItem sends back as
                        // answer numbers; the end item from group 0 is added last.
                        menu.addObject(new Token(40 + i, message.getString(i), 5 + i));
                    }
                    menu.addObject(menuItems[0][0]).post();
                    return;
                }
                break;
            case 2003:
                lastText = message.getString(0);
                showSpeech(player, true, false, lastText, message.getString(1));
                return;
            case 2004:
                lastText = message.getString(0);
                showSpeech(player, false, true, lastText, message.getString(1));
                return;
            case 2007:
                connection.createMessage((short) 3006).addObject(message.getObject(0)).addByte((byte) 3).addByte((byte) 0).addObject("").addObject("").post();
                return;
            case 2008:
                {
                    Unit unit = parent.findUnit(message.getByte(0));
                    GameMap map = parent;
                    byte id = unit.getTeam();
                    int i = 0;
                    // Finds the unit with that team in the active region and marks it inactive in
                    // place; it stays in the active slots.
                    while (i <= map.objectCount) {
                        if (!(map.objects[i] instanceof Unit) || ((Unit) map.objects[i]).getTeam() != id) {
                            i++;
                            continue;
                        }
                        if (map.objects[i] != null) {
                            map.objects[i].setActive(false);
                        }
                        break;
                    }
                    if (player.getFollowed() == unit) {
                        player.setFollowed(null);
                    }
                    newPacket((short) 4001).post();
                    return;
                }
            case 2009:
                newPacket((short) 6003).copyFrom(message).post();
                return;
            case 2018:
                {
                    byte slot = 0;
                    // 32 bytes carry 16 slot values as big-endian pairs; for example, bytes 0x01
                    // and 0x2C give 300.
                    for (int i = 0; i < 32; i += 2) {
                        setSlotItem(slot, (short) (message.getByte(i) << 8 | message.getByte(i + 1) & 0xff), true);
                        slot++;
                    }
                    break;
                }
            case 2019:
                {
                    GameMap map = parent;
                    // Reloads the whole grid: every object is disabled and the active block is
                    // copied just below the inactive region. The active region is then emptied
                    // before the cells are decoded again.
                    for (int i = 0; i <= map.objectCount; i++) {
                        if (map.objects[i] != null) {
                            map.objects[i].setEnabled(false);
                        }
                    }
                    int active = map.objectCount + 1;
                    if (active > 0) {
                        System.arraycopy(map.objects, 0, map.objects, map.inactiveStart - active, active);
                        map.inactiveStart -= active;
                    }
                    map.objectCount = -1;
                    player.setActive(true);
                    map.decodeTiles(message.getBytes(), 0, 0, 0, 1, map.cellCount, true);
                    returnToMap();
                    currentPacket.size = 5004;
                    if (hud.isShowing()) {
                        hud.cancel();
                        return;
                    }
                    break;
                }
            case 2020:
                // Stats 4, 5, 0 and 2 come from ints 0, 1, 4 and 5; the rest go out in packets
                // 4018, 4015 and 4024.
                setState(4, message.getInt(0), true);
                setState(5, message.getInt(1), true);
                setState(0, message.getInt(4), true);
                setState(2, message.getInt(5), true);
                newPacket((short) 4018).addInt(message.getInt(6)).post();
                newPacket((short) 4015).addInt(message.getInt(2)).addInt(message.getInt(3)).post();
                newPacket((short) 4024).addInt(message.getInt(7)).post();
                return;
            case 2021:
                newPacket((short) 4018).copyFrom(message).post();
                return;
            case 2022:
                sendText(message.getString(0), true, false);
                return;
            case 2023:
                parent.addObject(new Missile((byte) (message.getByte(2) - 1), message.getByte(0), message.getByte(1)));
                return;
            case 2025:
                if (player.getTarget() != null) {
                    performAction(-1, true);
                    return;
                }
                break;
            case 2026:
                if (player.isInShop()) {
                    player.setInShop(false);
                    player.face((byte) 2, false);
                    returnToMap();
                    return;
                }
                break;
            case 2027:
                {
                    Unit unit = parent.findUnit(message.getByte(0));
                    unit.moveByDirection(message.getByte(1));
                    parent.moveObjectToFront(unit);
                    unit.face(message.getByte(1), false);
                    newPacket((short) 4001).post();
                    return;
                }
            case 2029:
                newPacket((short) 4007).copyFrom(message).post();
                return;
            case 2031:
                getInputHandler().createMessage((short) 3030).post();
                return;
            case 2033:
                parent.findUnit(message.getByte(0)).face(message.getByte(1), true);
                return;
            case 2034:
                {
                    GameMap map = parent;
                    byte direction = (byte) message.getInt(0);
                    byte[] data = message.getBytes();
                    // Unlike dirDx and dirDy, the deltas are not negated, so the cell contents and
                    // objects move against the player's step.
                    byte dx = DIRECTION_DELTAS[direction + 1];
                    byte dy = DIRECTION_DELTAS[direction];
                    // A positive shift copies cells toward higher indexes. For a grid of 15 and
                    // direction 0 (dy 1), shift is 15, so every row moves down one and row 0 is
                    // refilled. For direction 1 (dx -1), shift is -1 and the last column is
                    // refilled. System.arraycopy copies overlapping ranges correctly.
                    int shift = dy * map.timer + dx;
                    if (shift >= 0) {
                        int keep = map.timer * map.timer - shift;
                        System.arraycopy(map.cellSprites, 0, map.cellSprites, shift * 4, keep * 4);
                        System.arraycopy(map.tileIds, 0, map.tileIds, shift, keep);
                    } else {
                        int keep = map.timer * map.timer + shift;
                        System.arraycopy(map.cellSprites, -shift * 4, map.cellSprites, 0, keep * 4);
                        System.arraycopy(map.tileIds, -shift, map.tileIds, 0, keep);
                    }
                    for (int i = 0; i <= map.objectCount; i++) {
                        if (map.objects[i] != null) {
                            map.objects[i].move(dx, dy);
                        }
                    }
                    for (int i = 0; i <= map.objectCount; i++) {
                        if (map.objects[i] instanceof Unit) {
                            Unit unit = (Unit) map.objects[i];
                            // Units pushed off the grid by the shift are marked inactive.
                            if (unit.getTileX() < 0 || unit.getTileX() >= map.timer || unit.getTileY() < 0 || unit.getTileY() >= map.timer) {
                                unit.setActive(false);
                            }
                        }
                    }
                    // fill in the row or column that scrolled into view
                    switch (direction) {
                        // Row fills use stride 1 and column fills stride timer, decoding timer
                        // cells each.
                        case 0:
                            map.decodeTiles(data, 0, 0, 0, 1, map.timer, true);
                            break;
                        case 1:
                            map.decodeTiles(data, 0, map.timer - 1, 0, map.timer, map.timer, true);
                            break;
                        case 2:
                            map.decodeTiles(data, 0, 0, map.timer - 1, 1, map.timer, true);
                            break;
                        case 3:
                            map.decodeTiles(data, 0, 0, 0, map.timer, map.timer, true);
                            break;
                        default:
                            throw Logger.internalError(1246179906);
                    }
                    map.updateCompass();   // the step changed the distance to the quest target
                    newPacket((short) 4023).addInt(message.getInt(0)).post();
                    return;
                }
            case 2036:
                {
                    GameMap map = parent;
                    byte x = message.getByte(0);
                    byte y = message.getByte(1);
                    // A single cell: data starts after the two coordinate bytes, and item tiles
                    // are kept.
                    map.decodeTiles(message.getBytes(), 2, x, y, 0, 1, false);
                    return;
                }
            case 2037:
                {
                    Unit unit = parent.findUnit(message.getByte(0));
                    unit.setInfo(unit.getKind(), unit.getName(), (short) message.getInt(0), message.getByte(1));
                    return;
                }
            case 2039:
                parent.findUnit(message.getByte(0)).setStatus(message.getByte(1));
                return;
            case 2040:
                {
                    byte slot = message.getByte(0);
                    short value = (short) (message.getByte(1) << 8 | message.getByte(2) & 0xff);
                    if (isCurrentCmd((short) 6003)) {
                        // On the slot screen, the screen's own copy of the slot is updated too, so
                        // later menus see the new value.
                        this.activePacket.setByte(slot * 2, (byte) (value >> 8));
                        this.activePacket.setByte(slot * 2 + 1, (byte) (value & 0xff));
                    }
                    newPacket((short) 4011).addByte(slot).addByte((byte) (value >> 8)).addByte((byte) (value & 0xff)).addBoolean(false).post();
                    break;
                }
            case 2041:
                setSlotItem(message.getByte(0), (short) (message.getByte(1) << 8 | message.getByte(2) & 0xff), false);
                return;
            case 2042:
                {
                    Unit unit = parent.findUnit(message.getByte(0));
                    unit.moveTo(message.getByte(1), message.getByte(2));
                    parent.moveObjectToFront(unit);
                    unit.face(message.getByte(3), false);
                    unit.setInfo(message.getByte(4), message.getString(0), (short) message.getInt(0), message.getByte(5));
                    newPacket((short) 4001).post();
                    return;
                }
            case 2043:
                {
                    GameMap map = parent;
                    byte x = message.getByte(0);
                    byte y = message.getByte(1);
                    short code = (short) (message.getByte(2) << 8 | message.getByte(3) & 0xff);
                    // The item tile is resolved by the map's drawing instance; an unknown code
                    // stores -1, which renderMap skips.
                    map.tileIds[y * map.timer + x] = map.parent.resolveTileCode(code);
                    newPacket((short) 4005).post();
                    return;
                }
            case 2045:
                {
                    Unit unit = parent.findUnit(message.getByte(0));
                    unit.moveTo(message.getByte(1), message.getByte(2));
                    parent.moveObjectToFront(unit);
                    unit.face(message.getByte(3), false);
                    newPacket((short) 4001).post();
                    return;
                }
            case 2046:
                player.setWorldPosition(message.getInt(0), message.getInt(1), (byte) message.getInt(2));
                parent.updateCompass();
                newPacket((short) 4013).copyFrom(message).post();
                getInputHandler().createMessage((short) 3039).post();
                return;
            case 2047:
                setState(message.getByte(0), message.getInt(0), false);
                return;
            case 2052:
                sendText(message.getString(0), true, false);
                return;
            case 2053:
                {
                    Unit unit = parent.findUnit(message.getByte(0));
                    showSpeech(unit, false, false, unit.getName(), message.getString(0));
                    if (player.getTarget() == unit) {
                        player.refresh();
                        return;
                    }
                    break;
                }
            case 2054:
                if (player.getTarget() != null) {
                    newPacket((short) 4019).copyFrom(message).post();
                    return;
                }
                break;
            case 2055:
                // The text is placed at the cell's horizontal center and top edge, in map pixels.
                parent.addObject(new TextSprite(message.getString(0), message.getByte(2),
                        message.getByte(0) * parent.getTileSize() + parent.getHalfTile(), message.getByte(1) * parent.getTileSize()));
                return;
            case 2056:
                resetTimer();
                player.setInfo((byte) 1, saveTarget.name, (short) message.getInt(0), message.getByte(0));
                // The message itself is passed on to the listeners.
                release(message);
                return;
            case 2057:
                // Selects one of the controller's two flags by byte 0 minus 101, so only bytes 101
                // and 102 are in range.
                collision[message.getByte(0) - 101] = message.getByte(5);
                newPacket((short) 4026).copyFrom(message).post();
                return;
            case 2058:
                newPacket((short) 4027).copyFrom(message).post();
                return;
            case 2059:
                newPacket((short) 4021).copyFrom(message).post();
                return;
            case 2060:
                newPacket((short) 4022).copyFrom(message).post();
                return;
            case 2063:
                player.face(message.getByte(0), true);
                return;
            case 2064:
                newPacket((short) 4024).copyFrom(message).post();
                return;
            case 2066:
                newPacket((short) 4015).addInt(message.getInt(0)).addInt(message.getInt(1)).post();
                return;
            case 2067:
                {
                    GameMap map = parent;
                    int x = message.getInt(0);
                    int y = message.getInt(1);
                    byte level = message.getByte(0);
                    String label = message.getString(0);
                    // A new target is taken when option 16 is unset or enabled; the message is
                    // passed on either way.
                    if (map.assets.getOption((byte) 16) == null || map.assets.isOptionEnabled((byte) 16)) {
                        map.loadedCount = x;
                        map.targetY = y;
                        map.worldMode = level;
                        map.lastText = label;
                        map.updateCompass();
                    }
                    newPacket((short) 4025).copyFrom(message).post();
                    return;
                }
            case 2068:
                connection.createMessage((short) 3049).post();
                quitting = true;
                return;
            case 2070:
                leaveShop();
                return;
            case 8004:
                // A lost connection while leaving (screen 6007, or a 6004 screen of kind 7) quits
                // at once. On screen 6002 it is ignored; elsewhere screen 6007 and text 16 are
                // shown and quitting is left to busyTimer.
                if (!isCurrentCmd((short) 6007) && (!isCurrentCmd((short) 6004) || this.activePacket.getByte(0) != 7)) {
                    if (!isCurrentCmd((short) 6002)) {
                        newPacket((short) 6007).post();
                        sendShortText((short) 16, false, false);
                        busyTimer = 4000;
                        return;
                    }
                    break;
                }
                quit();
                return;
            default:
                break;
        }
    }

    /**
     * Dispatches a posted packet: a screen change closes the open dialog and sends the previous
     * screen id. Then every listener sees the packet and per-id side effects run. Pooled packets
     * go back to the pool.
     */
    public final void release(Buffer event) {
        if (event == activePacket && event.size != 6010) {
            // the open menu belongs to the screen left: closed when the next screen is asked for, so a
            // menu opened while that screen waits for the fade (e.g. a server request) stays open
            if (!screenPending && getDialog() != null) {
                // Cancelling runs silently, so no conversation bubble is shown.
                performAction(-1, true);
            }
            // While the ui fades, the change is deferred; tick releases activePacket again once
            // the fade is over.
            if (ui.isTransitioning()) {
                screenPending = true;
                return;
            }
            screenPending = false;
            newPacket((short) 6005).addInt(hoverTarget).post();
        }
        if (event.size != 4002) {
            if (event.size == 5005) {
                pendingText = null;
            }
        } else {
            menuOpen = true;
        }
        // Listeners run before the side effects below, so they see the packet as posted.
        int count = listeners.getSize();
        for (int i = 0; i < count; i++) {
            ((MessageHandler) listeners.objectAt(i)).onMessage(this, event);
        }
        short id = event.size;
        if (id != 6005) {
            if (id != 6014) {
                if (id != 6003) {
                    if (id != 6001) {
                        if (id != 6008) {
                            if (id != 6002) {
                                if (id == 6015) {
                                    // Returning to the map shows a deferred summary and a pending
                                    // message, in that order.
                                    if (pendingEnd) {
                                        pendingEnd = false;
                                        showSummary();
                                    }
                                    if (pendingMessage != null) {
                                        showPacketText((byte) 2, (short) 36, pendingMessage, 2, -1);
                                        pendingMessage = null;
                                    }
                                } else if (id == 6004) {
                                    // Kept so handleKey knows which kind of confirm screen is on
                                    // show.
                                    worldMode = event.getByte(0);
                                }
                            } else {
                                stepsEnabled = false;
                                sendShortText((short) 4130, false, false);
                                busyTimer = 4000;
                            }
                        } else {
                            sendExitPacket((short) -1, (byte) 4, lastText);
                        }
                    } else {
                        sendExitPacket((short) -1, (byte) 0, null);
                    }
                } else {
                    showSlotMenu(0);
                }
            } else {
                busyTimer = 2000;
            }
        } else {
            // Packet 6005 carries the id of the screen that was left.
            switch (event.getInt(0)) {
                case 6003:
                    if (activePacket.size != 6003) {
                        leaveShop();
                    }
                    break;
                case 6004:
                    worldMode = 3;
                    break;
                case 6014:
                    busyTimer = 0;
                    break;
                default:
                    break;
            }
        }
        // packets handed out by newPacket return to the free queue once dispatched
        if (pendingQueue.contains(event)) {
            // Only buffers that came from the pool are returned; screen and dialog buffers are
            // reused in place.
            pendingQueue.remove(event);
            eventQueue.push(event);
        }
    }

    /**
     * Waits 7000 units, checks the credentials, then opens a new connection to the server set by
     * setServer and sends the stored prompt and confirm packets. Each stage is skipped once
     * handleKey sets bit 8. Bit 2 is always set at the end so tick can finish. Any throwable is
     * rethrown unchecked.
     */
    public final void processPacket(Buffer credentials) {
        try {
            stateFlags = 1;
            try {
                // The old connection is dropped first, so tick processes nothing while this runs.
                setInputHandler((GameClient) null);
                quitting = false;
                running = true;
                Logger.sleep(7000);
                if ((stateFlags & 8) == 0) {
                    try {
                        if (settings.matches(credentials.getString(0), credentials.getString(1))) {
                            stateFlags |= 4;
                        }
                    } catch (Throwable e) {
                        Logger.logThrowable((byte) 2, 1448365363, e);
                    }
                    if ((stateFlags & 8) == 0) {
                        try {
                            GameClient connection = new GameClient(settings.resolve(renderer), settings.getRegistry());
                            setInputHandler(connection);
                            if ((stateFlags & 8) == 0) {
                                connection.createMessage(pendingPrompt.size).copyFrom(pendingPrompt).post();
                                connection.createMessage(confirmPacket.size).copyFrom(confirmPacket).post();
                                // The new connection is kept only if data arrives and readTitle(1)
                                // returns null.
                                if (!connection.waitForData() || connection.readTitle(1) != null) {
                                    setInputHandler((GameClient) null);
                                }
                                returnToMap();
                                running = false;
                            } else {
                                setInputHandler((GameClient) null);
                            }
                        } catch (Exception e) {
                            // a failed connection is reported by tick, as a lost one
                            running = false;
                        }
                    }
                }
            } finally {
                stateFlags |= 2;
                if ((stateFlags & 4) == 0) {
                    // When the credentials did not match, text 8194 is shown even if the
                    // connection worked.
                    sendText(strings.getText((short) 8194), true, false);
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Points the compass from the player to the target set by message 2067, using tile distances.
     * It is shown only when a target exists (loadedCount is nonzero) and renderMap has set the
     * view width. Within 3 tiles on both axes the exact sign picks the arrow; the same level there
     * shows a marker, or clears the target when under 2 tiles away.
     */
    public void updateCompass() {
        directionCode = -2;
        if (loadedCount != 0 && clipDepth > 0) {
            int dx = loadedCount - player.getWorldX();
            int distX;
            if (dx <= 0) {
                distX = -dx;
            } else {
                distX = dx;
            }
            int dy = targetY - player.getWorldY();
            int distY;
            if (dy > 0) {
                distY = dy;
            } else {
                distY = -dy;
            }
            // Manhattan distance. For example, dx -5 and dy 2 give 7.
            int distance = distX + distY;
            int levelDelta = worldMode - player.getLevel();
            String text;
            if (lastText != null && lastText.length() > 0) {
                text = instance.ui.getFormattedString((short) 4102, new Object[]{lastText});
            } else {
                text = "";
            }
            // On another level, the text adds the level difference and a word for its sign.
            if (levelDelta != 0) {
                String withBreak = new StringBuffer().append(text).append("\n").toString();
                StringBuffer buffer = new StringBuffer().append(withBreak);
                BaseScreen screen = instance.ui;
                Object[] args = new Object[1];
                Integer amount;
                if (levelDelta > 0) {
                    amount = Logger.integer(levelDelta);
                } else {
                    amount = Logger.integer(-levelDelta);
                }
                args[0] = amount;
                String withLevel = buffer.append(screen.getFormattedString((short) 4101, args)).toString();
                StringBuffer buffer2 = new StringBuffer().append(withLevel);
                BaseScreen screen2 = instance.ui;
                int directionText;
                if (levelDelta > 0) {
                    directionText = 4099;
                } else {
                    directionText = 4100;
                }
                text = buffer2.append(screen2.getString((short) directionText)).toString();
            }
            // Offsets beyond 3 on an axis count as that direction. For example, dx -5 and dy -5
            // pick 7 (DirectionNorthWest), while dx 2 and dy -5 pick 0 (DirectionNorth).
            if (dx < -3 && dy < -3) {
                directionCode = 7;
            } else if (distX <= 3 && dy < -3) {
                directionCode = 0;
            } else if (dx > 3 && dy < -3) {
                directionCode = 4;
            } else if (dx < -3 && distY <= 3) {
                directionCode = 3;
            } else if (distX <= 3 && distY <= 3) {
                if (levelDelta != 0) {
                    if (dx < 0 && dy < 0) {
                        directionCode = 7;
                    } else if (dx == 0 && dy < 0) {
                        directionCode = 0;
                    } else if (dx > 0 && dy < 0) {
                        directionCode = 4;
                    } else if (dx < 0 && dy == 0) {
                        directionCode = 3;
                    } else {
                        // Standing on the target's x and y but on another level shows only the
                        // text, with no arrow.
                        if (dx == 0 && dy == 0) {
                            directionCode = -2;
                            showToast(text);
                            return;
                        }
                        if (dx > 0 && dy == 0) {
                            directionCode = 1;
                        } else if (dx < 0 && dy > 0) {
                            directionCode = 6;
                        } else if (dx == 0 && dy > 0) {
                            directionCode = 2;
                        } else if (dx > 0 && dy > 0) {
                            directionCode = 5;
                        }
                    }
                } else {
                    // Within one tile on the same level the target counts as reached: it is
                    // cleared, the listeners get packet 4025 with zeros, and text 4097 is shown.
                    if (distance < 2) {
                        directionCode = -2;
                        worldMode = 0;
                        targetY = 0;
                        loadedCount = 0;
                        lastText = null;
                        instance.newPacket((short) 4025).addInt(0).addInt(0).addByte((byte) 0).addObject(null).post();
                        showToast(instance.ui.getString((short) 4097));
                        return;
                    }
                    directionCode = -1;
                }
            } else if (dx > 3 && distY <= 3) {
                directionCode = 1;
            } else if (dx < -3 && dy > 3) {
                directionCode = 6;
            } else if (distX <= 3 && dy > 3) {
                directionCode = 2;
            } else if (dx > 3 && dy > 3) {
                directionCode = 5;
            }
            String withBreak = new StringBuffer().append(text).append("\n").toString();
            String message = new StringBuffer().append(withBreak).append(instance.ui.getFormattedString((short) 4098, new Object[]{Logger.integer(distance)})).toString();
            stateFlags++;
            // stateFlags counts updates since the last toast. A toast is shown after 60 updates,
            // when the distance changed by more than 4, when the level changed, or on the target's
            // spot but another level.
            if (stateFlags > 60 || Math.abs(lastDist - distance) > 4 || player.getLevel() != mapStamp || distance == 0 && levelDelta != 0) {
                showToast(message);
            }
            // Arrow images are placed 2 pixels from the view edges and taken as 12 pixels wide.
            // For a width of 176, center x is 88 and right x is 162; the lower corners sit 25
            // pixels above the bottom spot.
            int centerX = 0 + clipDepth / 2;
            int rightX = 0 + clipDepth - 12 - 2;
            int centerY = 0 + viewHeight / 2;
            int bottomY = 0 + viewHeight - 12 - 2;
            int cornerY = bottomY - 25;
            switch (directionCode) {
                case -1:
                    selectedX = dx;
                    selectedY = dy;
                    hoverTarget = parent.findImageIndex("DirectionTarget");
                    break;
                case 0:
                    drawX = centerX;
                    drawY = 2;
                    hoverTarget = parent.findImageIndex("DirectionNorth");
                    break;
                case 1:
                    drawX = rightX;
                    drawY = centerY;
                    hoverTarget = parent.findImageIndex("DirectionEast");
                    break;
                case 2:
                    drawX = centerX;
                    drawY = bottomY;
                    hoverTarget = parent.findImageIndex("DirectionSouth");
                    break;
                case 3:
                    drawX = 2;
                    drawY = centerY;
                    hoverTarget = parent.findImageIndex("DirectionWest");
                    break;
                case 4:
                    drawX = rightX;
                    drawY = 2;
                    hoverTarget = parent.findImageIndex("DirectionNorthEast");
                    break;
                case 5:
                    drawX = rightX;
                    drawY = cornerY;
                    hoverTarget = parent.findImageIndex("DirectionSouthEast");
                    break;
                case 6:
                    drawX = 2;
                    drawY = cornerY;
                    hoverTarget = parent.findImageIndex("DirectionSouthWest");
                    break;
                case 7:
                    drawX = 2;
                    drawY = 2;
                    hoverTarget = parent.findImageIndex("DirectionNorthWest");
                    break;
                default:
                    break;
            }
            // Stored so the next update can compare distance and level.
            lastDist = distance;
            mapStamp = player.getLevel();
            return;
        }
    }

    /**
     * Loads the image of one sprite file into spriteImages and stamps it with the current second.
     * While the cache holds timer files, the least recently stamped file older than 8 seconds is
     * evicted; if none is that old, the limit grows by one.
     */
    private void loadSpriteFile(int file) {
        try {
            // evict the least recently drawn sprite sheets while the cache is full
            while (loadedCount >= timer) {
                int count = cellSprites.length / 2;
                int oldest = -1;
                int age = 0;
                for (int i = 0; i < count; i++) {
                    // Stamps wrap at 65535. A stamp ahead of now comes from before the wrap: for
                    // now 10 and stamp 65530, 65535 - 65530 + 10 = 15 seconds old.
                    int stamp = cellSprites[i * 2 + 1] & 0xffff;
                    if (stamp != 65535) {
                        int elapsed;
                        if (stamp >= drawY) {
                            if (stamp == drawY) {
                                elapsed = 0;
                            } else {
                                elapsed = 65535 - stamp + drawY;
                            }
                        } else {
                            elapsed = drawY - stamp;
                        }
                        if (oldest == -1 || elapsed > age) {
                            age = elapsed;
                            oldest = i;
                        }
                    }
                }
                if (age > 8) {
                    spriteImages[oldest] = null;
                    System.gc();
                    cellSprites[oldest * 2 + 1] = -1;
                    loadedCount--;
                    continue;
                }
                timer++;
            }
            char packageId = spriteFiles[file].charAt(0);
            String name = spriteFiles[file].substring(1);
            InputStream stream = assets.openPackageFile(packageId, name);
            try {
                // InputStream.skip may skip fewer bytes than asked, so it loops until the file's
                // offset inside the package file is reached.
                for (int skip = cellSprites[file * 2] & 0xffff; skip > 0; skip -= (int) stream.skip(skip)) {
                }
                reader.readFrom(stream);
            } finally {
                stream.close();
            }
            loadImage(1, file, reader.getBytes(), 0, reader.getLength());
            cellSprites[file * 2 + 1] = (short) drawY;
            loadedCount++;
            if (Logger.isLogEnabled((byte) 0)) {
                Logger.log((byte) 0, 1261786436, new StringBuffer().append(String.valueOf(file)).append('+').toString());
            }
        } catch (IOException e) {
            throw Logger.failure(1346580811, e);
        }
    }

    /**
     * Draws a sprite grayed out: a sheet sprite (code ≥ 0) is cut from its file image, and an
     * image code (≤ -2) is drawn whole. Grayscale copies are kept in the two-entry cache and made
     * on a miss. -1 draws nothing.
     */
    public void drawSprite(short sprite, int x, int y) {
        if (sprite != -1) {
            if (sprite >= 0) {
                int pos = sprite << 2;
                // Each sprite's four entries are size, sheet column, sheet row and file number;
                // the source area is column * size, row * size.
                int size = spriteTable[pos] & 0xffff;
                pos++;
                int srcX = (spriteTable[pos] & 0xffff) * size;
                int next = pos + 1;
                int srcY = (spriteTable[next] & 0xffff) * size;
                int file = spriteTable[next + 1] & 0xffff;
                int stampSlot = (file << 1) + 1;
                // A loaded file just gets a new stamp, which keeps it from eviction; an unloaded
                // one (-1) is read now.
                if (cellSprites[stampSlot] != -1) {
                    cellSprites[stampSlot] = (short) drawY;
                } else {
                    loadSpriteFile(file);
                }
                Image image = null;
                // A miss replaces the entry at drawX and moves drawX on, so the two entries are
                // reused in turn.
                for (int i = 0; i < imageIds.length; i++) {
                    if (imageIds[i] == file) {
                        image = grayImages[i];
                    }
                }
                if (image == null) {
                    image = toGrayscale(spriteImages[file]);
                    imageIds[drawX] = file;
                    grayImages[drawX] = image;
                    drawX = ++drawX % imageIds.length;
                }
                graphics.drawRegion(image, srcX, srcY, size, size, 0, x, y, 0);
                return;
            }
            Image image = null;
            int index = -sprite - 2;
            // cached under the negative code, apart from the sprite files
            for (int i = 0; i < imageIds.length; i++) {
                if (imageIds[i] == sprite) {
                    image = grayImages[i];
                }
            }
            if (image == null) {
                // Image codes count down from -2, so -sprite - 2 recovers the index from
                // findImageIndex.
                image = toGrayscale(tileImages[index]);
                imageIds[drawX] = sprite;
                grayImages[drawX] = image;
                drawX = ++drawX % imageIds.length;
            }
            graphics.drawImage(image, x, y, 0);
        }
    }

    /**
     * Draws a sprite in its own colours, loading its file on demand as drawSprite does. -1 draws
     * nothing.
     */
    public void drawSpriteAt(short sprite, int x, int y) {
        if (sprite != -1) {
            if (sprite < 0) {
                graphics.drawImage(tileImages[-sprite - 2], x, y, 0);
                return;
            }
            int pos = sprite << 2;
            int size = spriteTable[pos] & 0xffff;
            int next = pos + 1;
            int srcX = (spriteTable[next] & 0xffff) * size;
            int after = next + 1;
            int srcY = (spriteTable[after] & 0xffff) * size;
            int file = spriteTable[after + 1] & 0xffff;
            int stampSlot = (file << 1) + 1;
            if (cellSprites[stampSlot] != -1) {
                cellSprites[stampSlot] = (short) drawY;
            } else {
                loadSpriteFile(file);
            }
            graphics.drawRegion(spriteImages[file], srcX, srcY, size, size, 0, x, y, 0);
        }
    }

    /**
     * Draws the map instance centred on the player's tile into a width by height view through the
     * drawing instance. It draws the four layers and the item tile of each visible cell, then the
     * actors in three layer passes, markers on shared cells and the compass.
     */
    public void renderMap(int width, int height) {
        // Shifts the map so the player's tile sits in the view centre. For width 176, tileSize 20
        // and player x 140: -140 - ((20 - 176) >> 1) = -62, placing the tile at 78..98 around 88.
        int offsetX = -player.getPixelX() - (tileSize - width >> 1);
        int offsetY = -player.getPixelY() - (tileSize - height >> 1);
        scrollX = -offsetX;
        scrollOffsetY = -offsetY;
        this.clipDepth = width;
        this.viewHeight = height;
        // The translation is relative and moves the viewport into map pixels, so the clamps below
        // give the visible cells.
        parent.moveView(offsetX, offsetY, (byte) 1);
        Token view = parent.viewport;
        int minX = Math.max(0, view.left / tileSize);
        int minY = Math.max(0, view.top / tileSize);
        int maxX = Math.min(timer - 1, view.right / tileSize);
        int maxY = Math.min(timer - 1, view.bottom / tileSize);
        // Cells skipped from the end of one visible row to the start of the next. For a grid of 15
        // with columns 3..9 visible, that is 15 - 9 + 3 - 1 = 8.
        int rowSkip = timer - maxX + minX - 1;
        int cell = minY * timer + minX;
        while (minY <= maxY) {
            int x = minX * tileSize;
            int y = minY * tileSize;
            for (int column = minX; column <= maxX; column++) {
                int pos = cell << 2;
                parent.drawSpriteAtAligned(this.cellSprites[pos], x, y, 0);
                short second = this.cellSprites[pos + 1];
                // Layers are filled from 0 up, so the first -1 ends the cell's stack.
                if (second != -1) {
                    parent.drawSpriteAtAligned(second, x, y, 0);
                    short third = this.cellSprites[pos + 2];
                    if (third != -1) {
                        parent.drawSpriteAtAligned(third, x, y, 0);
                        short fourth = this.cellSprites[pos + 3];
                        if (fourth != -1) {
                            parent.drawSpriteAtAligned(fourth, x, y, 0);
                        }
                    }
                }
                if (tileIds[cell] != -1) {
                    parent.drawSpriteAtAligned(tileIds[cell], x, y, 0);
                }
                x += tileSize;
                cell++;
            }
            minY++;
            cell += rowSkip;
        }
        // count units per cell so that stacked units get a marker
        for (int i = 0; i <= objectCount; i++) {
            // Counts units per cell so cells holding more than one unit get a marker after the
            // actors are drawn.
            if (objects[i] instanceof Unit) {
                Unit unit = (Unit) objects[i];
                int tileX = unit.getTileX();
                int tileY = unit.getTileY();
                if (tileX >= 0 && tileX < timer && tileY >= 0 && tileY < timer) {
                    visited[tileY * timer + tileX]++;
                }
            }
        }
        // Every actor is drawn once per layer 0..2, so lower layers of all actors come before
        // higher ones.
        for (byte layer = 0; layer <= 2; layer++) {
            for (int i = 0; i <= objectCount; i++) {
                if (objects[i] != null) {
                    objects[i].draw(parent, layer);
                }
            }
        }
        int index = 0;
        for (int row = 0; row < timer; row++) {
            for (int column = 0; column < timer; column++) {
                if (visited[index] > 1) {
                    parent.drawSpriteAt(parent.resolveSideTile(20), column * tileSize + 15, row * tileSize);
                }
                // The counts are reset here, so the next frame starts from zero.
                visited[index] = 0;
                index++;
            }
        }
        if (directionCode != -2) {
            if (directionCode == -1) {
                // The marker is placed in map pixels on the target cell; arrows are placed
                // relative to the view's corner.
                parent.drawSpriteAtAligned(hoverTarget, (selectedX + player.getTileX()) * tileSize, (selectedY + player.getTileY()) * tileSize, 0);
            } else {
                parent.drawSpriteAt(hoverTarget, drawX + view.left, drawY + view.top);
            }
        }
        // Undoes this call's translation and marks the drawn area for repainting.
        parent.moveView(-offsetX, -offsetY, (byte) 1);
        parent.setDirtyRect();
    }

    /**
     * Opens menu kind menu as dialog 5000, if canOpenMenu allows it, and picks the entry to select
     * first. Map action menus pick a slot: an empty one for kinds 0 and 7, a filled one for the
     * rest. Slot moves pick from the screen's pairs, and kind 16 lists the session's options.
     */
    void openMenu(byte menu) {
        if (canOpenMenu(menu, true)) {
            int selected = 0;
            Buffer packet = newPacket((short) 5000).addByte(menu);
            if (isMapAction(menu)) {
                int wantEmpty;
                if (menu != 0 && menu != 7) {
                    wantEmpty = 0;
                } else {
                    wantEmpty = 1;
                }
                selected = 0;
                // Grid slots 0..8 are tried first; -1 means none matched.
                while (true) {
                    if (selected > 8) {
                        selected = -1;
                        break;
                    }
                    int empty;
                    if (tileIds[selected] == 0) {
                        empty = 1;
                    } else {
                        empty = 0;
                    }
                    if (empty == wantEmpty) {
                        break;
                    }
                    selected = (byte) (selected + 1);
                }
                // The side slots in SLOT_ORDER are tried when no grid slot matched, or when a
                // filled grid slot is not available in the ui; 0 is the last fallback.
                if (selected == -1 || !ui.hasSlot((byte) selected) && wantEmpty == 0) {
                    int count = SLOT_ORDER.length;
                    for (int i = 0; i < count; i++) {
                        int empty;
                        if (tileIds[SLOT_ORDER[i]] != 0) {
                            empty = 0;
                        } else {
                            empty = 1;
                        }
                        if (ui.hasSlot(SLOT_ORDER[i]) && empty == wantEmpty) {
                            selected = SLOT_ORDER[i];
                            break;
                        }
                    }
                }
                if (selected == -1) {
                    selected = 0;
                }
            } else if (isMoveType(menu)) {
                int wantEmpty;
                if (menu == 8) {
                    wantEmpty = 1;
                } else {
                    wantEmpty = 0;
                }
                int count = activePacket.getByteCount();
                // The slot screen stores one slot per byte pair. A pair is zero only when both
                // bytes are zero, so the signed sum still tests emptiness.
                for (int i = 0; i < count; i += 2) {
                    int empty;
                    if (activePacket.getByte(i) * 256 + activePacket.getByte(i + 1) != 0) {
                        empty = 0;
                    } else {
                        empty = 1;
                    }
                    if (empty == wantEmpty) {
                        selected = i / 2;
                        break;
                    }
                }
            } else if (menu == 16) {
                session.acknowledge();
                packet.addObject(session.name);
                short count = session.count;
                for (int i = 0; i < count; i++) {
                    packet.addObject(session.options[i]);
                }
            }
            packet.addInt(selected).post();
        }
    }

    /**
     * Posts a summary text built from the session's slot count and mode, but only on the map
     * screen with no dialog. Otherwise it sets pendingEnd, and release shows the summary when the
     * map screen comes back.
     */
    protected final void showSummary() {
        int ready;
        if (isCurrentCmd((short) 6015) && isDialog((short) 5004)) {
            ready = 1;
        } else {
            ready = 0;
        }
        if (ready != 0) {
            String text;
            if (session.slot != 0) {
                String title = new StringBuffer().append("").append(ui.getString((short) 4113)).toString();
                String withBreak = new StringBuffer().append(title).append("\n").toString();
                if (session.mode != 2) {
                    String withCount = new StringBuffer().append(withBreak).append(session.slot).append(" ").toString();
                    StringBuffer buffer = new StringBuffer().append(withCount);
                    String unit;
                    // Text 4108 is used for exactly one slot and 4109 for any other count.
                    if (session.slot == 1) {
                        unit = ui.getString((short) 4108);
                    } else {
                        unit = ui.getString((short) 4109);
                    }
                    String withUnit = buffer.append(unit).toString();
                    String withSecondBreak = new StringBuffer().append(withUnit).append("\n").toString();
                    if (session.slot > 10) {
                        text = new StringBuffer().append(withSecondBreak).append(ui.getString((short) 4107)).toString();
                    } else {
                        text = new StringBuffer().append(withSecondBreak).append(ui.getString((short) 4111)).toString();
                    }
                } else {
                    String withMode = new StringBuffer().append(withBreak).append(ui.getString((short) 4110)).toString();
                    String withSecondBreak = new StringBuffer().append(withMode).append("\n").toString();
                    text = new StringBuffer().append(withSecondBreak).append(ui.getString((short) 4107)).toString();
                }
            } else {
                String title = new StringBuffer().append("").append(ui.getString((short) 4114)).toString();
                text = new StringBuffer().append(title).append("\n").toString();
                switch (session.mode) {
                    case 0:
                        text = new StringBuffer().append(text).append(ui.getString((short) 4112)).toString();
                        break;
                    case 1:
                        text = new StringBuffer().append(text).append(ui.getString((short) 4111)).toString();
                        break;
                    case 2:
                        text = new StringBuffer().append(text).append(ui.getString((short) 4110)).toString();
                        break;
                    default:
                        break;
                }
            }
            newPacket((short) 4009).addObject(text).post();
            return;
        }
        pendingEnd = true;
    }

    /**
     * Decodes big-endian tile codes into the layers of cells, starting at cell (x, y). A zero code
     * ends a cell: its unused layers become -1 and, if clearItems, its item tile is cleared. The
     * position then moves stride cells on, until rows cells are done or the grid ends.
     */
    private void decodeTiles(byte[] data, int start, int x, int y, int stride, int rows, boolean clearItems) {
        // a zero code ends a cell; up to four sprite layers are stored per cell
        int full = 0;
        int pos = y * timer + x << 2;
        // Stops one byte early so a code never reads past the array.
        int end = data.length - 1;
        for (; start < end; start += 2) {
            short code = (short) (data[start] << 8 | (short) (data[start + 1] & 0xff));
            if (code != 0) {
                // Codes beyond the fourth layer are ignored until the zero that ends the cell.
                if (full == 0) {
                    cellSprites[pos] = parent.resolveTile(code);
                    pos++;
                    if ((pos & 3) == 0) {
                        full = 1;
                    }
                }
            } else {
                for (; (pos & 3) != 0; pos++) {
                    cellSprites[pos] = -1;
                }
                full = 0;
                if (clearItems && pos > 0) {
                    tileIds[pos - 1 >> 2] = -1;
                }
                rows--;
                // After filling, pos is at the next cell's start. Adding stride - 1 cells makes
                // stride 1 the next cell and stride timer the cell below.
                pos += stride - 1 << 2;
                if (rows <= 0 || pos >= cellCount << 2) {
                    return;
                }
            }
        }
    }

    /**
     * Tells whether menu kind menu can open now. notify makes menu 0 show text 4121 when refused.
     * Either controller flag set by message 2057 lets kinds 0, 1, 2 and 5 open without the checks
     * below. Kinds with no rule are refused.
     */
    protected final boolean canOpenMenu(byte menu, boolean notify) {
        if (menu != 0 && menu != 1 && menu != 2 && menu != 5 || collision[0] == 0 && collision[1] == 0) {
            if (menu != 0) {
                if (menu == 1 || menu == 2 || menu == 5) {
                    // Kinds 1, 2 and 5 need at least one nonzero controller slot.
                    for (int i = 0; i < 16; i++) {
                        if (tileIds[i] != 0) {
                            return true;
                        }
                    }
                    return false;
                }
                if (menu == 6 || menu == 7 || menu == 8 || menu == 9) {
                    return isCurrentCmd((short) 6003);
                }
                if (menu == 16 || menu == 14 && isCurrentCmd((short) 6011)) {
                    return true;
                }
            } else {
                GameMap map = parent;
                int occupied;
                // Menu 0 needs an item tile on the player's cell of the map.
                if (map.tileIds[map.player.getTileY() * map.timer + map.player.getTileX()] == -1) {
                    occupied = 0;
                } else {
                    occupied = 1;
                }
                if (occupied != 0) {
                    return true;
                }
                if (notify) {
                    sendShortText((short) 4121, true, false);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Stores a stat change and posts it as packet 4014; stat 0 is also kept in scrollY. Stat 4 at
     * zero or below also zeroes stats 3 and 5 and enables steps, then posts screens 6014 and 6002
     * in that order.
     */
    protected final void setState(int stat, int value, boolean notify) {
        if (stat == 0) {
            scrollY = value;
        }
        newPacket((short) 4014).addByte((byte) stat).addBoolean(notify).addInt(value).post();
        if (stat == 4 && value <= 0) {
            setState(3, 0, true);
            setState(5, 0, false);
            stepsEnabled = true;
            newPacket((short) 6014).post();
            newPacket((short) 6002).post();
        }
    }

    /**
     * Translates the Graphics object and keeps the viewport in the translated space. Mode 0 moves
     * to absolute offsets: with scrollX 10, moveView(0, 0, 0) translates by -10. Any other mode
     * adds to them. The viewport moves opposite to the translation so it keeps covering the same
     * screen area.
     */
    public void moveView(int dx, int dy, byte mode) {
        if (mode == 0) {
            dx -= scrollX;
            dy -= scrollY;
        }
        if (dx != 0 || dy != 0) {
            graphics.translate(dx, dy);
        }
        scrollX += dx;
        scrollY += dy;
        viewport.setBounds(viewport.left - dx, viewport.top - dy, viewport.getWidth(), viewport.getHeight());
    }

    /**
     * Draws a run of chars, splitting it at extended chars, which are drawn as icon sprites. Each
     * icon is aligned by its bottom edge (anchor 8) and has one pixel of space on each side. Style
     * 1 outlines the text by drawing it four times offset in colour 0 before drawing it in colour
     * at (x + 1, y + 1).
     */
    public void drawText(byte style, char[] chars, int start, int length, int color, int x, int y) {
        int end = start;
        int from = start;
        int iconOffset = getFontMetric((byte) 3, style);
        while (true) {
            if (end < start + length && !GameClient.isExtended(chars[end])) {
                end++;
                continue;
            }
            if (end > from) {
                int baseY = y - worldMode;
                int count = end - from;
                graphics.setFont(this.font);
                if (style == 1) {
                    graphics.setColor(0);
                    graphics.drawChars(chars, from, count, x + 1, baseY, 0);
                    graphics.drawChars(chars, from, count, x + 2, baseY + 1, 0);
                    graphics.drawChars(chars, from, count, x + 1, baseY + 2, 0);
                    graphics.drawChars(chars, from, count, x, baseY + 1, 0);
                }
                graphics.setColor(color);
                graphics.drawChars(chars, from, count, x + 1, baseY + 1, 0);
                x += charsWidth((byte) 1, style, chars, from, end - from);
            }
            if (end >= start + length) {
                return;
            }
            x++;
            short icon = resolveTile((short) GameClient.charToIndex(chars[end]));
            drawSpriteAtAligned(icon, x, y + iconOffset, 8);
            // Each icon advances x by its width plus 2, the same amount measureChars and
            // measureString add.
            x = x + 1 + getSpriteWidth(icon);
            end++;
            from = end;
        }
    }

    /**
     * Width of the run as drawText lays it out: text pieces plus, for each icon, its width and 2.
     */
    public int measureChars(byte style, char[] chars, int start, int length) {
        int from = start;
        int width = 0;
        int end = start;
        while (true) {
            if (end < start + length && !GameClient.isExtended(chars[end])) {
                end++;
                continue;
            }
            if (end > from) {
                width += charsWidth((byte) 1, style, chars, from, end - from);
            }
            if (end >= start + length) {
                return width;
            }
            width = width + 2 + getSpriteWidth(resolveTile((short) GameClient.charToIndex(chars[end])));
            from = end + 1;
            end = from;
        }
    }

    /**
     * Same measurement as measureChars, for a String.
     */
    public int measureString(byte style, String text) {
        int width = 0;
        int from = 0;
        int end = 0;
        while (true) {
            if (end < text.length() && !GameClient.isExtended(text.charAt(end))) {
                end++;
                continue;
            }
            if (end > from) {
                width += stringWidth((byte) 1, style, text, from, end - from);
            }
            if (end >= text.length()) {
                return width;
            }
            width = width + 2 + getSpriteWidth(resolveTile((short) GameClient.charToIndex(text.charAt(end))));
            end++;
            from = end;
        }
    }

    /**
     * Builds the drawing instance for a surface. It sets a small proportional font and measures
     * two sample strings for the text metrics and offset used by drawText and drawLabel. It also
     * picks the shade tile: an alpha image when alphaLevels is at least 3 and the surface keeps
     * its colour channels, otherwise a checkerboard.
     */
    public GameMap(Logger assets, Surface surface, int alphaLevels) {
        this(assets);
        grayImages = new Image[2];
        imageIds = new int[2];
        canvas = surface;
        graphics = surface.getGraphics();
        // In MIDP these are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
        font = Font.getFont(64, 0, 8);
        font.getHeight();
        GameClient layout = new GameClient(false, false, false).setFont(font).drawText("xX\u00c4\u00d6\u00dc0").measureRows();
        // The measured height of the first sample plus 2 becomes metric 3 and that of the second
        // plus 3 metric 2; the top becomes the offset subtracted from y when drawing text.
        stateFlags = (byte) (layout.getBottom() - layout.getTop() + 2);
        layout.drawText("gjpqy\u00df[]()#_").measureRows().clear();
        mapStamp = (byte) (layout.getBottom() - layout.getTop() + 3);
        worldMode = (byte) layout.getTop();
        int[] pixels = new int[1024];
        if (alphaLevels >= 3) {
            for (int i = 0; i < pixels.length; i++) {
                // One ARGB value whose colour channels are zero; the single pixel read back tells
                // whether the platform kept it.
                pixels[i] = 2130706432;
            }
            Image image = Image.createRGBImage(pixels, 32, 32, true);
            image.getRGB(pixels, 0, 1, 0, 0, 1, 1);
            // fall back to a checkerboard when translucency is not kept
            if ((pixels[0] & 0xffffff) != 0) {
                shadeImage = createCheckerboard(pixels);
                return;
            }
            shadeImage = image;
            return;
        }
        shadeImage = createCheckerboard(pixels);
    }

    /**
     * Builds the controller. It sets up the two pooled packet buffers and the screen and dialog
     * buffers, with no dialog open, and fills the menu groups with localized entries. It registers
     * itself as the ui's controller and as the static instance, and creates the hud and session.
     * The map link is made on the first tick.
     */
    public GameMap(GameClient strings, Context settings, BaseScreen ui, boolean reserved) {
        collision = new byte[2];
        listeners = new Buffer(16);
        tileIds = new short[16];
        eventQueue = new Buffer(2);
        eventQueue.push(new Buffer());
        eventQueue.push(new Buffer());
        pendingQueue = new Buffer(2);
        activePacket = new Buffer();
        // The screen and dialog buffers are preallocated and reused for every screen and dialog.
        activePacket.ensureCapacity(0, 1, 32);
        currentPacket = new Buffer();
        currentPacket.ensureCapacity(2, 1, 16);
        currentPacket.init((short) 5004, null);
        hoverTarget = -1;
        this.strings = strings;
        scrollX = -1;
        selectedX = -1;
        refreshRequested = false;
        followPlayer = false;
        this.settings = settings;
        assets = settings.getRegistry();
        timerActive = assets.isOptionEnabled((byte) 14);
        // Entries with style -2 are the back items that performAction treats like cancelling.
        Token back = new Token(-2, strings.getText((short) 1), -1);
        Token backToMenu = new Token(-2, strings.getText((short) 4151), 4);
        menuItems = new Token[8][];
        menuItems[0] = new Token[]{new Token(49, strings.getText((short) 4148), 4)};
        menuItems[1] = new Token[]{new Token(0, strings.getText((short) 4137), 5), new Token(1, strings.getText((short) 4138), 6),
                new Token(2, strings.getText((short) 4139), 7), new Token(3, strings.getText((short) 4143), 8), new Token(4, strings.getText((short) 4141), 9),
                new Token(5, strings.getText((short) 4142), 10), new Token(6, strings.getText((short) 4140), 11),
                new Token(7, strings.getText((short) 4144), 12), new Token(8, strings.getText((short) 4145), 13),
                new Token(10, strings.getText((short) 4146), 14), new Token(9, strings.getText((short) 4119), 15),
                new Token(11, strings.getText((short) 23), 4), back};
        defaultItem = menuItems[1][10];
        menuItems[2] = new Token[]{new Token(91, strings.getText((short) 4132), 15), new Token(93, strings.getText((short) 4133), 17),
                new Token(92, strings.getText((short) 4134), 14), back};
        menuItems[3] = new Token[]{new Token(90, strings.getText((short) 4135), 15), new Token(93, strings.getText((short) 4136), 17), back};
        menuItems[5] = new Token[]{new Token(60, strings.getText((short) 4149), 5), new Token(61, strings.getText((short) 4150), 6),
                new Token(63, strings.getText((short) 4153), 15), new Token(62, strings.getText((short) 4152), 14), backToMenu};
        menuItems[7] = new Token[]{new Token(30, strings.getText((short) 4105), 5), new Token(35, strings.getText((short) 4116), 6),
                new Token(31, strings.getText((short) 4118), 7), new Token(33, strings.getText((short) 4117), 8),
                new Token(39, strings.getText((short) 4103), 9), back};
        // One key state per key code 0..17.
        visited = new byte[18];
        instance = this;
        this.ui = ui;
        this.ui.setController(this);
        hud = new GameClient(this);
        session = new LoginSession(this);
        this.ui.collectHandlers(listeners);
    }

    /**
     * Only metrics 2 and 3 exist; any other value throws.
     */
    public int getStat(byte metric, byte style) {
        switch (metric) {
            case 2:
                return mapStamp;
            case 3:
                return stateFlags;
            default:
                throw Logger.badValue(1160790615, String.valueOf(metric));
        }
    }

    /**
     * Replaces the image array of one kind (0 tile images, 1 sprite images) with an empty one of
     * count entries. The old entries are cleared before System.gc so their memory can be reclaimed
     * before the new array is allocated.
     */
    protected void allocImages(int kind, int count) {
        switch (kind) {
            case 0:
                if (tileImages != null) {
                    for (int i = 0; i < tileImages.length; i++) {
                        tileImages[i] = null;
                    }
                    tileImages = null;
                }
                System.gc();
                tileImages = new Image[count];
                return;
            case 1:
                if (spriteImages != null) {
                    for (int i = 0; i < spriteImages.length; i++) {
                        spriteImages[i] = null;
                    }
                    spriteImages = null;
                }
                System.gc();
                spriteImages = new Image[count];
                return;
            default:
                throw Logger.badValue(1463043378, String.valueOf(kind));
        }
    }

    /**
     * Shared setup: an empty clip stack of 32 levels, the rectangles, a reader created with 2084,
     * and a sprite sheet cache limit of 6.
     */
    protected GameMap(Logger assets) {
        this.assets = assets;
        clipStack = new Token[32];
        int length = clipStack.length;
        for (int i = 0; i < length; i++) {
            clipStack[i] = new Token();
        }
        clipDepth = -1;
        viewport = new Token();
        dirtyRect = new Token();
        rectTemp = new Token();
        reader = new GameClient(2084);
        timer = 6;
    }

    public void notifyObjectsTick(int elapsed) {
        for (int i = 0; i <= objectCount; i++) {
            if (objects[i] != null) {
                objects[i].update(elapsed);
            }
        }
    }

    /**
     * Returns the unit with team id, looking first among active objects and then inactive ones,
     * which are reactivated in place. When none exists, a new unit is created and added.
     */
    public Unit findUnit(byte id) {
        for (int i = 0; i <= objectCount; i++) {
            if (objects[i] instanceof Unit && ((Unit) objects[i]).getTeam() == id) {
                return (Unit) objects[i];
            }
        }
        for (int i = this.inactiveStart; i < 151; i++) {
            if (objects[i] instanceof Unit && ((Unit) objects[i]).getTeam() == id) {
                Unit unit = (Unit) objects[i];
                unit.setActive(true);
                return unit;
            }
        }
        Unit unit = new Unit(id, true);
        addObject(unit);
        return unit;
    }

    /**
     * Removes actor from whichever region holds it, throwing if it is in neither. The gap is
     * filled with the region's end entry, so the order is not kept.
     */
    public void removeObject(Actor actor) {
        int index = 0;
        search: while (true) {
            if (index > objectCount) {
                for (index = inactiveStart; index < 151; index++) {
                    if (objects[index] == actor) {
                        break search;
                    }
                }
                throw Logger.internalError(1245923128);
            }
            if (objects[index] == actor) {
                break;
            }
            index++;
        }
        if (index != objectCount) {
            if (index < objectCount) {
                objects[index] = objects[objectCount];
                objects[objectCount--] = null;
                return;
            }
            if (index == inactiveStart) {
                objects[inactiveStart++] = null;
                return;
            }
            if (index > inactiveStart) {
                objects[index] = objects[inactiveStart];
                objects[inactiveStart++] = null;
                return;
            }
        } else {
            objects[objectCount--] = null;
        }
    }

    /**
     * Mode 0 narrows the viewport by rect, and other modes replace it. An empty result returns
     * false and leaves the Graphics clip as it was.
     */
    public boolean clipTo(Token rect, byte mode) {
        if (mode != 0) {
            viewport.copyFrom(rect);
        } else {
            viewport.intersect(rect);
        }
        if (!viewport.isEmpty()) {
            applyClip(viewport);
            return true;
        }
        return false;
    }

    /**
     * Image codes count down from -2 so they never collide with sprite codes ≥ 0 or with -1 for
     * none. For example, image 0 is -2 and image 3 is -5.
     */
    public short findImageIndex(String name) {
        if (name != null && imageNames != null) {
            for (int i = 0; i < imageNames.length; i++) {
                if (name.equals(imageNames[i])) {
                    return (short) (-i - 2);
                }
            }
        }
        return -1;
    }

    /**
     * Scans the 9-short section headers for packageId and returns the section number, or -1.
     */
    private byte findTileIndex(byte packageId) {
        for (int i = 0; i < tileIds.length; i += 9) {
            if (tileIds[i + 0] == packageId) {
                return (byte) (i / 9);
            }
        }
        return -1;
    }

    /**
     * Returns the layer value of the topmost sprite in cell (x, y) that has one, checking layers 3
     * down to 0. Cells outside the grid, or without such a sprite, give 0.
     */
    public int getTileLayerAt(int x, int y) {
        int cell = y * timer + x;
        if (cell >= 0 && cell < cellCount) {
            int pos = (cell << 2) + 3;
            int next = pos - 1;
            int layer = lookupLayer(cellSprites[pos]);
            if (layer == -1) {
                layer = lookupLayer(cellSprites[next]);
                next--;
                if (layer == -1) {
                    layer = lookupLayer(cellSprites[next]);
                    next--;
                    if (layer == -1) {
                        int bottom = lookupLayer(cellSprites[next]);
                        if (bottom != -1) {
                            return bottom;
                        }
                        return 0;
                    }
                }
            }
            return layer;
        }
        return 0;
    }

    /**
     * Moves actor to slot 0 and shifts the entries before it up by one, keeping their order;
     * entries after it stay put. actor must already be in the array. Slot 0 is drawn first in each
     * renderMap pass, and step searches from the top, so it is found last.
     */
    public void moveObjectToFront(Actor actor) {
        Actor carried = actor;
        Actor current = objects[0];
        int index;
        for (index = 0; current != actor && index < objects.length; index++, current = objects[index]) {
            objects[index] = carried;
            carried = current;
        }
        objects[index] = carried;
    }

    /**
     * Active actors go after objectCount and inactive ones below inactiveStart. The actor is then
     * attached to this map.
     */
    public void addObject(Actor actor) {
        int index;
        if (!actor.isActive()) {
            index = inactiveStart - 1;
            inactiveStart = index;
        } else {
            index = objectCount + 1;
            objectCount = index;
        }
        objects[index] = actor;
        actor.attach(this);
    }

    /**
     * Chooses the exit prompt from the session: kinds 10 or 11 with their own texts and buttons
     * when the slot count or stat 0 calls for them, otherwise the plain quit confirmation.
     */
    private void requestExit() {
        if (session.mode == 0 && session.slot > 0 && session.slot <= 10 || session.mode == 1 && session.slot <= 10) {
            showNamedText((byte) 10, (short) 8195, (short) 8197, 4, 6);
            return;
        }
        if (session.mode == 0 && session.slot == 0 && scrollY >= 5) {
            showNamedText((byte) 11, (short) 8196, (short) 8193, 5, 6);
            return;
        }
        confirmQuit();
    }

    /**
     * Shows confirm kind 7 with text 4122 when the leaving screen is already shown and 4123
     * otherwise.
     */
    protected final void confirmQuit() {
        int message;
        if (!isCurrentCmd((short) 6007)) {
            message = 4123;
        } else {
            message = 4122;
        }
        showNamedText((byte) 7, (short) 0, (short) message, 0, 1);
    }

    /**
     * Disposes every actor in both regions and empties their slots. objectCount and inactiveStart
     * are left as they were.
     */
    public void disposeObjects() {
        for (int i = 0; i <= objectCount; i++) {
            if (objects[i] != null) {
                objects[i].dispose();
                objects[i] = null;
            }
        }
        for (int i = this.inactiveStart; i < 151; i++) {
            if (objects[i] != null) {
                objects[i].dispose();
                objects[i] = null;
            }
        }
    }

    /**
     * Fills a 32x32 pattern that alternates -16777216 and 0 by the parity of row plus column, for
     * example 0 for (0, 1) and -16777216 for (1, 1).
     */
    private static Image createCheckerboard(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            int color;
            if (((i >> 5) + (i & 0x1f) & 1) == 0) {
                color = -16777216;
            } else {
                color = 0;
            }
            pixels[i] = color;
        }
        return Image.createRGBImage(pixels, 32, 32, true);
    }

    /**
     * Makes a gray copy that keeps each pixel's alpha: gray = (r/3 + g/3 + b/3) / 2 + 64, so a
     * white pixel gives 85 * 3 / 2 + 64 = 191 and a black one 64.
     */
    private Image toGrayscale(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int i = 0;
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (; i < width * height; i++) {
            int pixel = pixels[i];
            int gray = (((pixel & 0xff0000) >>> 16) / 3 + ((pixel & 0xff00) >>> 8) / 3 + (pixel & 0xff) / 3) / 2 + 64;
            pixels[i] = (pixel & ~0xffffff) >>> 24 << 24 | gray << 16 | gray << 8 | gray;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Shows text in the speaker's bubble with the name, in one of three colours for normal,
     * whisper and system text, and always posts it as packet 4000. A null speaker skips only the
     * bubble.
     */
    protected void showSpeech(Unit speaker, boolean isSystem, boolean isWhisper, String name, String text) {
        int color;
        if (!isSystem) {
            if (!isWhisper) {
                color = 16776960;
            } else {
                color = 4259839;
            }
        } else {
            color = 16777215;
        }
        if (speaker != null) {
            speaker.say(new StringBuffer().append(name).append(":\n").append(text).toString(), color, (byte) 2, 0);
        }
        newPacket((short) 4000).addObject(name).addObject(text).post();
    }

    /**
     * A typed char on the map screen opens the text screen 6001 and passes the char to the ui.
     */
    public final boolean handleChar(char c) {
        if (isCurrentCmd((short) 6015)) {
            newPacket((short) 6001).addObject(null).post();
            ui.handlesKeyEvent(c);
            return true;
        }
        return false;
    }

    public final boolean isDialog(short id) {
        if (currentPacket.size == id) {
            return true;
        }
        return false;
    }

    public final boolean isCurrentCmd(short id) {
        if (this.activePacket.size == id) {
            return true;
        }
        return false;
    }

    /**
     * Indexes outside the array give 0.
     */
    public int getImageId(int index) {
        if (index >= 0 && index < imageIds.length) {
            return imageIds[index];
        }
        return 0;
    }

    private int lookupLayer(short tile) {
        int row = findTileRow(tile);
        if (row != -1) {
            return tileLayers[row];
        }
        return -1;
    }

    /**
     * Repaints the accumulated area of the canvas once and empties it.
     */
    public void flushDirty() {
        if (!this.dirtyRect.isEmpty()) {
            Token rect = this.dirtyRect;
            canvas.repaintArea(rect.left, rect.top, rect.getWidth(), rect.getHeight());
            this.dirtyRect.collapse();
        }
    }

    protected void applyClip(Token rect) {
        graphics.setClip(rect.left, rect.top, rect.getWidth(), rect.getHeight());
    }

    /**
     * Adds the viewport, converted back to screen coordinates by the current translation, to the
     * area flushDirty will repaint.
     */
    public void setDirtyRect() {
        dirtyRect.union(rectTemp.setBounds(viewport.left + scrollX, viewport.top + scrollY, viewport.getWidth(), viewport.getHeight()));
    }

    public boolean isRectVisible(int x, int y, int width, int height) {
        return viewport.overlaps(rectTemp.setBounds(x, y, width, height));
    }

    public void requestRefresh() {
        refreshRequested = true;
    }

    public static boolean isMoveType(byte menu) {
        if (menu != 6 && menu != 8) {
            return false;
        }
        return true;
    }

    public boolean consumeChanged() {
        if (changed) {
            changed = false;
            return true;
        }
        return false;
    }

    public static boolean isSideSlot(int value) {
        if (!isGridSlot(value) && value != 9) {
            return true;
        }
        return false;
    }

    public GameMap popClip() {
        if (clipDepth >= 0) {
            applyClip(viewport.copyFrom(clipStack[clipDepth]));
            clipDepth--;
            return this;
        }
        throw Logger.internalError(1481781832);
    }

    public static int slotRow(int value) {
        return (value - 0) / 3;
    }

    public static int slotColumn(int value) {
        return (value - 0) % 3;
    }

    public static int dirDy(byte direction) {
        return -DIRECTION_DELTAS[direction];
    }

    public static int dirDx(byte direction) {
        return -DIRECTION_DELTAS[direction + 1];
    }

    public static boolean isGridSlot(int value) {
        return Logger.inRange(value, 0, 8);
    }

    public int getFontMetric(byte metric, byte style) {
        return getStat(metric, style);
    }

    private int findTileRow(short tile) {
        int low = 0;
        int high = spriteTable.length;
        while (true) {
            int start = low;
            if (start >= high) {
                return -1;
            }
            low = start + high >> 1;
            short value = spriteTable[low];
            if (value == tile) {
                break;
            }
            if (tile < value) {
                high = low;
                low = start;
            } else {
                low++;
            }
        }
        return low;
    }

    public int getSpriteWidth(short sprite) {
        if (sprite != -1) {
            if (sprite >= 0) {
                return spriteTable[sprite << 2];
            }
            return tileImages[-sprite - 2].getWidth();
        }
        return 1;
    }

    public int getSpriteHeight(short sprite) {
        if (sprite != -1) {
            if (sprite >= 0) {
                return spriteTable[sprite << 2];
            }
            return tileImages[-sprite - 2].getHeight();
        }
        return 1;
    }

    /**
     * Clears the held bit of key. The pending bit is kept on the map screen with no dialog open
     * and on screen 6001, so a press shorter than a tick still gets handled. A release that ends a
     * follow sets refreshRequested.
     */
    public final boolean releaseKey(int key) {
        if (followPlayer) {
            refreshRequested = true;
            followPlayer = false;
        }
        visited[key] &= ~1;
        if ((activePacket.size != 6015 || currentPacket.size != 5004) && activePacket.size != 6001) {
            visited[key] &= ~2;
        }
        return false;
    }

    /**
     * Returns true while the key is held or its press is pending, and clears only the pending bit.
     * A held key therefore reports true on every tick.
     */
    public final boolean consumeFlag(byte key) {
        boolean pressed;
        if (visited[key] == 0) {
            pressed = false;
        } else {
            pressed = true;
        }
        visited[key] &= ~2;
        return pressed;
    }

    // closes the open menu or text prompt without acting on it: the dialog or request it belonged to has ended
    public final void sendExit() {
        if (getDialog() == null) {
            return;
        }
        // The id matches the dialog being closed: 5001 for a menu, 5003 for a list and 5006 for
        // the text prompt.
        short closeId;
        if (isDialog((short) 5000)) {
            closeId = 5001;
        } else if (isDialog((short) 5002)) {
            closeId = 5003;
        } else {
            closeId = 5006;
        }
        Buffer closing = newPacket(closeId);
        closing.addBoolean(true).addInt(activePacket.size).addObject(new Buffer(currentPacket.size).copyFrom(currentPacket)).addObject(activePacket);
        currentPacket.init((short) 5004, null);
        closing.post();
    }

    /**
     * Shows the list for the current screen: group 5 on the slot screen and the hud's list on
     * screens 6009..6012, with selected chosen first.
     */
    private void showSlotMenu(int selected) {
        switch (activePacket.size) {
            case 6003:
                {
                    appendMenuItems(createPacket((short) 4155, (byte) 4, selected), (byte) 5, 0).post();
                    break;
                }
            case 6009:
            case 6010:
            case 6011:
            case 6012:
                {
                    hud.buildItemList(selected).post();
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Returns the buffer for packet id, initialised with this as owner. Dialog ids reuse
     * currentPacket and screen ids reuse activePacket, recording the replaced screen for release.
     * Every other id takes one of the two pooled buffers, failing when none is left.
     */
    public final Buffer newPacket(short id) {
        Buffer packet;
        switch (id) {
            case 5000:
            case 5002:
            case 5005:
                packet = this.currentPacket;
                break;
            case 6000:
            case 6001:
            case 6002:
            case 6003:
            case 6004:
            case 6007:
            case 6008:
            case 6009:
            case 6010:
            case 6011:
            case 6012:
            case 6014:
            case 6015:
                // a screen still waiting for the fade was never shown: the one on show stays the one to close
                if (!screenPending) {
                    hoverTarget = this.activePacket.size;
                }
                packet = this.activePacket;
                break;
            default:
                try {
                    packet = (Buffer) eventQueue.pop();
                } catch (NoSuchElementException e) {
                    throw Logger.failure(1177826105, e);
                }
                pendingQueue.push(packet);
                break;
        }
        return packet.init(id, this);
    }

    /**
     * Closes any dialog, cancelling a prompt through submitText and anything else through
     * performAction. It then leaves the current screen: text screens go back to the map, and
     * screens 6003 and 6015 pass through 6014 first.
     */
    public final void cancelAction() {
        resetTimer();
        if (getDialog() != null) {
            if (!isDialog((short) 5005)) {
                performAction(-1, true);
            } else {
                submitText(null);
            }
        }
        switch (activePacket.size) {
            case 6000:
            case 6001:
            case 6008:
                returnToMap();
                return;
            case 6003:
            case 6015:
                {
                    newPacket((short) 6014).post();
                    returnToMap();
                    break;
                }
            default:
                break;
        }
    }

    public final Buffer getDialog() {
        if (currentPacket.size != 5004) {
            return currentPacket;
        }
        return null;
    }

    public byte getStartCode() {
        if (isCurrentCmd((short) 6010)) {
            return activePacket.getByte(0);
        }
        return -1;
    }

    /**
     * Prompt kind 1 always uses sentence case, and kind 5 when the 6009 screen's first flag says
     * so; isStepped and isDigitsOnly read flags 1 and 2 the same way.
     */
    public final boolean isSentenceCase(byte value) {
        if (value == 5 && isCurrentCmd((short) 6009) && activePacket.getBoolean(0) || value == 1) {
            return true;
        }
        return false;
    }

    public final boolean isStepped(byte value) {
        if (value == 5 && isCurrentCmd((short) 6009) && activePacket.getBoolean(1) || value == 3) {
            return true;
        }
        return false;
    }

    public final boolean isDigitsOnly(byte value) {
        if (value != 2 && (value != 5 || !isCurrentCmd((short) 6009) || !activePacket.getBoolean(2))) {
            return false;
        }
        return true;
    }

    public static boolean isMapAction(byte menu) {
        if (menu != 1 && menu != 2 && menu != 5 && menu != 0 && menu != 7 && menu != 9) {
            return false;
        }
        return true;
    }

    /**
     * Title text of each slot menu kind; kinds with no title give -1.
     */
    public static short menuTitleId(byte menu) {
        if (menu != 6 && menu != 7) {
            if (menu != 8 && menu != 9) {
                if (menu != 0) {
                    if (menu != 2) {
                        if (menu != 1) {
                            if (menu != 5) {
                                return -1;
                            }
                            return 4140;
                        }
                        return 4138;
                    }
                    return 4139;
                }
                return 4137;
            }
            return 4150;
        }
        return 4149;
    }

    /**
     * Side slots come in pairs per row: 10 and 11 in row 0, 14 and 13 in row 1, 12 and 15 in row
     * 2. This is the inverse of slotAt with grid false; other values throw.
     */
    public static int sideRow(int slot) {
        if (slot != 10 && slot != 11) {
            if (slot != 14 && slot != 13) {
                if (slot != 12 && slot != 15) {
                    throw Logger.invalidArgument(894910776);
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Column within a side slot row: 10, 14 and 12 are column 0, and 11, 13 and 15 column 1.
     */
    public static int groupIndex(int slot) {
        if (slot != 10 && slot != 14 && slot != 12) {
            if (slot != 11 && slot != 13 && slot != 15) {
                throw Logger.invalidArgument(893668935);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Longest text allowed for each prompt kind; kind 5 on screen 6009 takes it from the screen's
     * second int, and unknown kinds throw.
     */
    public int getMaxLength(byte kind) {
        if (kind != 4) {
            if (kind != 0) {
                if (kind == 5 && activePacket.size == 6009) {
                    return activePacket.getInt(1);
                }
                if (kind != 1) {
                    if (kind != 2) {
                        if (kind != 3) {
                            throw Logger.invalidArgument(910378058);
                        }
                        return 16;
                    }
                    return 32;
                }
                return 100;
            }
            return 40;
        }
        return 10;
    }

    /**
     * Grid slots number rows of three: row 2, column 1 gives 7. Side slots use the table that
     * sideRow and groupIndex invert.
     */
    public static byte slotAt(boolean grid, int column, int row) {
        if (!grid) {
            switch ((row << 1) + column) {
                case 0:
                    return 10;
                case 1:
                    return 11;
                case 2:
                    return 14;
                case 3:
                    return 13;
                case 4:
                    return 12;
                case 5:
                    return 15;
                default:
                    throw Logger.invalidArgument(910307928);
            }
        }
        return (byte) (0 + row * 3 + column);
    }

    /**
     * Maps a sprite kind from sprites.dat to its column in a section header. Kind 1 has no column
     * and throws.
     */
    private static byte sectionColumn(int kind) {
        switch (kind) {
            case 0:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            default:
                throw Logger.badValue(844313163, String.valueOf(kind));
        }
    }

    /**
     * Decodes image data into slot index of the tile images (kind 0) or sprite images (kind 1).
     */
    protected void loadImage(int kind, int index, byte[] data, int offset, int length) {
        Image image = Image.createImage(data, offset, length);
        switch (kind) {
            case 0:
                tileImages[index] = image;
                return;
            case 1:
                spriteImages[index] = image;
                return;
            default:
                throw Logger.badValue(1414936400, String.valueOf(kind));
        }
    }

    /**
     * Covers the area with copies of the 32-pixel shade tile, clipped to it. The viewport is
     * pushed and popped so the clip is restored afterwards.
     */
    public void drawShade(int x, int y, int width, int height) {
        Image tile = shadeImage;
        int bottom = y + height - 1;
        int right = x + width - 1;
        pushViewport();
        graphics.clipRect(x, y, width, height);
        for (; x <= right; x += 32) {
            for (int row = y; row <= bottom; row += 32) {
                graphics.drawImage(tile, x, row, 0);
            }
        }
        popClip();
    }

    /**
     * Draws part of a string like drawText but without icons; style 1 adds the four-pass outline
     * in colour 0.
     */
    public void drawLabel(byte style, String text, int start, int length, int color, int x, int y) {
        int baseY = y - worldMode;
        graphics.setFont(font);
        if (style == 1) {
            graphics.setColor(0);
            graphics.drawSubstring(text, start, length, x + 1, baseY, 0);
            graphics.drawSubstring(text, start, length, x + 2, baseY + 1, 0);
            graphics.drawSubstring(text, start, length, x + 1, baseY + 2, 0);
            graphics.drawSubstring(text, start, length, x, baseY + 1, 0);
        }
        graphics.setColor(color);
        graphics.drawSubstring(text, start, length, x + 1, baseY + 1, 0);
    }

    /**
     * Anchor bits move the label: 4 right-aligns it and 1 centres it across, and the vertical bits
     * are handled by alignY using the font metrics.
     */
    public void drawLabelAligned(byte style, String text, int color, int x, int y, int anchor) {
        if (anchor != 0) {
            drawLabel(style, text, 0, text.length(), color, alignX(x, stringWidth((byte) 0, style, text, 0, text.length()), anchor),
                    alignY(y, getStat((byte) 2, style), getStat((byte) 3, style), anchor));
            return;
        }
        drawLabel(style, text, 0, text.length(), color, x, y);
    }

    public void drawLabelSimple(byte style, String text, int color, int x, int y) {
        drawLabel(style, text, 0, text.length(), color, x, y);
    }

    public void fillRect(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public void drawLine(int color, int x1, int y1, int x2, int y2) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawFrame(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public boolean setClipRect(int x, int y, int width, int height, byte mode) {
        return clipTo(rectTemp.setBounds(x, y, width, height), mode);
    }

    /**
     * Font width plus the space the outline or shift needs: 2 for kind 0 and 1 for kind 1, and
     * nothing for an empty run.
     */
    public int charsWidth(byte kind, byte style, char[] chars, int start, int length) {
        return labelWidth(kind, length, font.charsWidth(chars, start, length));
    }

    /**
     * The extra space depends on the whole string being non-empty, not on the measured part.
     */
    public int stringWidth(byte kind, byte style, String text, int start, int length) {
        return labelWidth(kind, text.length(), font.substringWidth(text, start, length));
    }

    protected final void showPacketText(byte kind, short titleId, String text, int first, int second) {
        showConfirm(kind, ui.getString(titleId), text, first, second);
    }

    protected final void showInfo() {
        appendMenuItems(createPacket((short) 4154, (byte) 1, 0), (byte) 0, 0).post();
    }

    /**
     * Bit 8 aligns the bottom edge (y - height + 1) and bit 2 the vertical centre. Bit 0x10
     * subtracts the full ascent and 0x20 half of it; with none set, y is the top.
     */
    private static int alignY(int y, int height, int ascent, int anchor) {
        if ((anchor & 8) == 0) {
            if ((anchor & 2) == 0) {
                if ((anchor & 0x10) == 0) {
                    if ((anchor & 0x20) == 0) {
                        return y;
                    }
                    return y - (ascent >>> 1);
                }
                return y - ascent;
            }
            return y - (height >> 1);
        }
        return y - height + 1;
    }

    /**
     * Bit 4 aligns the right edge (x - width + 1) and bit 1 the centre; otherwise x is the left
     * edge.
     */
    private static int alignX(int x, int width, int anchor) {
        if ((anchor & 4) == 0) {
            if ((anchor & 1) == 0) {
                return x;
            }
            return x - (width >> 1);
        }
        return x - width + 1;
    }

    private static int labelWidth(byte kind, int length, int width) {
        if (length > 0) {
            if (kind == 0) {
                return width + 2;
            }
            if (kind == 1) {
                return width + 1;
            }
        }
        return width;
    }

    /**
     * Posts the new value as an unsigned int only when the slot actually changes, so repeated
     * updates send nothing.
     */
    protected final void setSlotItem(byte slot, short value, boolean notify) {
        if (tileIds[slot] != value) {
            tileIds[slot] = value;
            newPacket((short) 4012).addByte(slot).addBoolean(notify).addInt(value & 0xffff).post();
        }
    }

    /**
     * Shows the map screen with the map as its object and closes any dialog.
     */
    protected final void returnToMap() {
        newPacket((short) 6015).addObject(parent).post();
        currentPacket.init((short) 5004, null);
    }

    private void sendExitPacket(short titleId, byte mode, String text) {
        newPacket((short) 5005).addByte(mode).addObject(ui.getString(titleId)).addObject(text).post();
    }

    /**
     * Starts a list dialog: byte menu, int selected and the title at object 0, followed by the
     * items the caller adds.
     */
    protected final Buffer createPacket(short titleId, byte menu, int selected) {
        String title = ui.getString(titleId);
        return newPacket((short) 5002).addByte(menu).addInt(selected).addObject(title);
    }

    protected final void showNamedText(byte kind, short titleId, short textId, int first, int second) {
        showPacketText(kind, titleId, ui.getString(textId), first, second);
    }

    /**
     * Saves the viewport so a later popClip restores it; more than 32 nested saves throw.
     */
    public GameMap pushViewport() {
        if (clipDepth + 1 >= 32) {
            throw Logger.internalError(1296128564);
        }
        clipDepth++;
        clipStack[clipDepth].copyFrom(viewport);
        return this;
    }

    /**
     * Posts the text through the controller and restarts the toast counter used by updateCompass.
     */
    private void showToast(String text) {
        if (text != null) {
            instance.sendText(text, true, false);
        }
        stateFlags = 0;
    }

    /**
     * Swaps connections under the instance lock: the old one loses this handler and is shut down
     * before the new one is registered. Passing null only drops the current one.
     */
    public GameMap setInputHandler(GameClient connection) {
        synchronized (this) {
            if (this.connection != null) {
                this.connection.removeHandler(this);
                this.connection.shutdown();
            }
            this.connection = connection;
            if (this.connection != null) {
                this.connection.addHandler(this);
            }
            return this;
        }
    }

    public GameClient getInputHandler() {
        synchronized (this) {
            return connection;
        }
    }

    /**
     * Wraps the stream's image in a sprite and always closes the stream; checked exceptions are
     * rethrown unchecked.
     */
    public Sprite openImage(InputStream stream) {
        try {
            try {
                return new ImageSprite(Image.createImage(stream));
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Adds the group's entries from index start on; a start of 1 skips the first entry.
     */
    private Buffer appendMenuItems(Buffer menu, byte group, int start) {
        int length = menuItems[group].length;
        for (; start < length; start++) {
            menu.addObject(menuItems[group][start]);
        }
        return menu;
    }

    public void drawSpriteAligned(short sprite, int x, int y, int anchor) {
        if (anchor == 0) {
            drawSprite(sprite, x, y);
            return;
        }
        drawSprite(sprite, alignX(x, getSpriteWidth(sprite), anchor), alignY(y, getSpriteHeight(sprite), 0, anchor));
    }

    public void drawSpriteAtAligned(short sprite, int x, int y, int anchor) {
        if (anchor != 0) {
            drawSpriteAt(sprite, alignX(x, getSpriteWidth(sprite), anchor), alignY(y, getSpriteHeight(sprite), 0, anchor));
            return;
        }
        drawSpriteAt(sprite, x, y);
    }

    private void sendQuit() {
        session.active = true;
        Buffer reply = getInputHandler().createMessage((short) 3041);
        int flag;
        if (settings.isAutoLogin()) {
            flag = 1;
        } else {
            flag = 0;
        }
        reply.addInt(flag).post();
        returnToMap();
    }

    /**
     * Tells the server, puts the player on the cell below the map centre, raises its world y by
     * one and turns it to direction 2.
     */
    void leaveShop() {
        getInputHandler().createMessage((short) 3019).post();
        player.moveTo(parent.scrollY, parent.scrollY + 1);
        player.setWorldPosition(player.getWorldX(), player.getWorldY() + 1, player.getLevel());
        player.face((byte) 2, false);
    }

    public GameClient getHud() {
        return hud;
    }

    public Player getPlayer() {
        return player;
    }

    public Token getViewport() {
        return viewport;
    }

    public final Buffer getScreen() {
        return activePacket;
    }

    public BaseScreen getUi() {
        return ui;
    }

    public int getTileSize() {
        return tileSize;
    }

    public int getVisibleWidth() {
        return clipDepth;
    }

    public int getScrollOffsetY() {
        return scrollOffsetY;
    }

    public int getCenterTile() {
        return scrollY;
    }

    public int getGridSize() {
        return timer;
    }

    public int getHalfTile() {
        return halfTile;
    }

    public int getScrollX() {
        return scrollX;
    }

    public DoubleBuffer newBox(int width, int height) {
        return new DoubleBuffer(width, height, false);
    }

    public final GameMap setSession(LoginSession target) {
        saveTarget = target;
        return this;
    }

    public final GameMap setPendingMessage(String message) {
        pendingMessage = message;
        return this;
    }

    public final GameMap setServer(HostPort server) {
        this.renderer = server;
        return this;
    }

    protected final void showConfirm(byte kind, String title, String text, int first, int second) {
        session.acknowledge();
        newPacket((short) 6004).addByte(kind).addInt(first).addInt(second).addObject(title).addObject(text).post();
    }

    /**
     * Increments selectedY and uses the new value as the id returned and sent with the text.
     */
    protected final int sendText(String text, boolean isSystem, boolean isWhisper) {
        selectedY++;
        int id = selectedY;
        newPacket((short) 4003).addBoolean(isSystem).addBoolean(isWhisper).addInt(id).addObject(text).post();
        return id;
    }

    protected final int sendShortText(short textId, boolean isSystem, boolean isWhisper) {
        return sendText(ui.getString(textId), isSystem, isWhisper);
    }

    /**
     * The view is never smaller than 126 pixels on either side, whatever the canvas reports.
     */
    public int getViewHeight() {
        return Math.max(126, canvas.getHeight());
    }

    public int getViewWidth() {
        return Math.max(126, canvas.getWidth());
    }

    public int getViewRight() {
        return scrollX + clipDepth - 1;
    }

    public final GameMap setPrompts(Buffer prompt, Buffer confirm) {
        this.pendingPrompt = prompt;
        confirmPacket = confirm;
        return this;
    }

    /**
     * Moves actor into the region that matches its current active state.
     */
    public void reinsertObject(Actor actor) {
        removeObject(actor);
        addObject(actor);
    }

    protected final void sendIndex(int index) {
        newPacket((short) 4004).addInt(index).post();
    }

    private void sendWithDefault(short textId) {
        showNamedText((byte) 2, (short) 4128, textId, 2, -1);
    }

    /**
     * Refills the idle countdown that tick decrements by elapsed time when option 14 is on.
     */
    protected final void resetTimer() {
        timer = 300000;
    }

    public void quit() {
        setInputHandler(null);
        ui.exit();
    }

    /**
     * Replaces main menu entry 10 with style 94; applyMenuItem puts the saved entry back when it
     * is chosen.
     */
    public void refreshMenuItem() {
        menuItems[1][10] = new Token(94, strings.getText((short) 4104), 15);
    }

    /**
     * Throws thrown as an unchecked exception: T is inferred as RuntimeException, so the cast is
     * never checked and the original object is thrown. Callers write throw rethrow(e) so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameClient
  implements MessageHandler, Painter
{
  /** CRC of the PNG IEND chunk. */
  private static final int checksum;
  /** Template of the PNG IHDR chunk. */
  private static final byte[] header;
  /**
   * Empty argument array used by getText, so every parameter reference in a compiled string
   * renders as "#" followed by its index.
   */
  private Object[] defaultArgs;
  /**
   * Game map that a dialog-controller instance posts its screen packets to and asks which screen
   * command is current; set only by the GameMap constructor.
   */
  private GameMap context;
  /**
   * Attribute readers indexed by the byte that follows a typed node header in parseNode; sized by
   * the layout-file constructor and filled through register.
   */
  private GameClient[] parsers;
  /**
   * The string tables of the text pages (id >>> 12), null if this table serves every id.
   */
  private GameClient[] pages;
  /**
   * Reused one-element argument array for lookupWithArg; the slot is cleared after every lookup so
   * the argument is not kept alive.
   */
  private Object[] singleArg;
  /**
   * Key-to-location map of the record cache: each value packs a store number in its top 8 bits and
   * a record id in its low 24 bits.
   */
  private Logger index;
  /**
   * The layout nodes.
   */
  private LayoutNode[] objects;
  /**
   * Collects the pieces of a compiled string during lookupString; emptied after each lookup.
   */
  private StringBuffer textBuffer;
  /**
   * Connection used by a protocol instance; hasMore asks whether it is still open and shutdown
   * closes it.
   */
  private GameClient socket;
  /**
   * Byte-array reader that input wraps; lookupString points it at a compiled string's bytes before
   * evaluating them.
   */
  private ByteArrayInput streamAdapter;
  /**
   * String table slots indexed by the low 12 bits of a string id; each holds either a plain String
   * or the compiled bytes of a parameterised string.
   */
  private Object[] constants;
  /**
   * Message pool and handler list: process obtains every decoded message from it, and addHandler
   * and removeHandler lock on it while changing handlers.
   */
  private Logger listeners;
  /**
   * The output pump and the input worker started by the protocol constructor; shutdown asks both
   * to stop.
   */
  private StoppableThread[] workers;
  public static byte defaultMode = 1;
  /**
   * Off-screen image, its graphics and a one-row pixel array, prepared by setFont and used by
   * drawText and measureRows.
   */
  private Graphics graphics;
  /**
   * Main byte buffer whose use depends on the role: inbound packet bytes for a protocol instance,
   * queued key events for an input instance, scratch record data for the record cache, PNG output
   * for the image converter.
   */
  private Logger buffer;
  /**
   * Error flag: set by fail to stop decoding the current packet, marks the index as needing a
   * write in the record cache, and records stream close errors for a socket.
   */
  private boolean failed;
  private Image image;
  /**
   * Role-dependent counter: bytes left in the current packet while decoding, enter/leave nesting
   * depth, handle of the shown wait text (-1 for none), attribute state (1 between nextAttr and a
   * typed reader), token start, or last dark row in measureRows.
   */
  private int remaining;
  private OutputStream output;
  private char[] chars;
  /**
   * Per-option flag bits of the current dialog; in a protocol instance a 256-byte scratch array
   * that readText reuses for short strings.
   */
  private byte[] flags;
  private boolean started;
  private SocketConnection connection;
  private DataInputStream input;
  /**
   * Role-dependent value: number of the open record store (-1 for none), byte count of the command
   * being framed, soft key code, PNG size, attributes left, token end, or the option picked in
   * applyChoice.
   */
  private int total;
  /**
   * Saved copy of the last 6010 screen packet that chooseItem can re-post; createMessage hands out
   * this same object re-initialised.
   */
  private Buffer requestPacket;
  /**
   * Outgoing frame buffer drained by the output pump, or a one-shot larger buffer made by
   * prepareBuffer that writeRecord uses once and then drops.
   */
  private Logger outBuffer;
  /**
   * Id of the current dialog (-1 for none); also the first dark row in measureRows and the
   * character count in setChars.
   */
  private int messageId;
  private int[] pixels;
  /**
   * Whether a dialog is active, set by 2065; in the record cache, whether the index has been
   * loaded from its record.
   */
  private boolean connected;
  /**
   * Saved copy of the last 6011 screen packet; its booleans 0 and 1 tell which scroll directions
   * the server allows.
   */
  private Buffer updatePacket;
  /**
   * Scroll direction of the last choice (1, -1 or 0); in a string table, the type byte of the
   * selected client block.
   */
  private byte direction;
  /**
   * True when a 2013 message repeats the id of the dialog already active.
   */
  private boolean sameSession;
  /**
   * The one open record store; getStore closes it before opening a different one.
   */
  private RecordStore recordStore;
  /**
   * Dialog partner name, record store name prefix, selected client identity, or the text being
   * tokenized, depending on the role.
   */
  private String name;
  /**
   * Argument array of the lookup in progress; null outside lookupString.
   */
  private Object[] args;
  /**
   * The Huffman symbol table.
   */
  private short[] symbols;
  /**
   * Options of the current dialog; flags holds their bits at the same indices.
   */
  private Token[] items;
  /**
   * Resource loader that opens the Huffman dictionary for request 3008.
   */
  private Logger resources;
  /**
   * Index of the selected option (-1 for none); also the character offset in setChars and the
   * waitForData timeout in milliseconds for the protocol role.
   */
  private int selectedIndex;
  /**
   * The Huffman lookup table.
   */
  short[] tree;

  static {
    // Bytes 4 to 7 and 8 to 11 are the big-endian width and height; readFrom writes only their
    // last bytes, so each side is at most 256 pixels. Byte 12 receives the bit depth, byte 13 set
    // to 3 selects indexed colour, and the last three bytes select the default compression, filter
    // and no interlace.
    header = new byte[17];
    header[0] = 73;
    header[1] = 72;
    header[2] = 68;
    header[3] = 82;
    header[13] = 3;
    header[14] = 0;
    header[15] = 0;
    header[16] = 0;

    checksum = -1371381630;
  }

  public int getTotal()
  { return total; }

  public int getLength()
  { return total; }

  /**
   * After nextToken, remaining marks where the returned token starts and total where it ends.
   */
  public int getTokenStart()
  { return remaining; }

  public boolean isConnected()
  { return connected; }

  public byte getDirection()
  { return direction; }

  public String getName()
  { return name; }

  /**
   * Drives the dialog controller from messages keyed by msg.size: 2013 starts or repeats a dialog,
   * 2010, 2011, 2014 and 2050 open one of four screens, 2012 supplies the options, 2065 and 2026
   * set and clear connected, and 2000 and 2035 end the dialog. Messages with any other size are
   * ignored.
   */
  public void onMessage(Object source, Buffer msg)
  {
    switch (msg.size) {
    case 2000:
      // sendEnd must run before connected is cleared, because it only acts while connected is
      // still true.
      sendEnd();
      reset();
      this.connected = false;
      this.context.sendExit();
      hideWaitText();
      return;
    case 2010:
      this.started = true;
      // Bit 8 of the first byte marks the dialog as already finished; that is acted on only when
      // the options arrive in 2012. Bits 1, 2 and 4 become the three booleans of the 6009 screen.
      this.failed = (msg.getByte(0) & 8) != 0;
      this.context.newPacket((short)6009).addBoolean((msg.getByte(0) & 1) != 0).addBoolean((msg.getByte(0) & 2) != 0)
          .addBoolean((msg.getByte(0) & 4) != 0).addInt(this.messageId).addInt(msg.getInt(0)).addObject(this.name)
          .addObject(msg.getString(0)).post();
      return;
    case 2011: {
      this.started = true;
      this.failed = (msg.getInt(0) & 8) != 0;
      // The reply carries the flags, ids and the four header strings, then one block per entry;
      // updatePacket keeps a copy so chooseItem can re-post the screen and buildItemList can read
      // its booleans.
      Buffer reply = this.context.newPacket((short)6011).addBoolean((msg.getInt(0) & 0x80) != 0)
          .addBoolean((msg.getInt(0) & 0x40) != 0).addBoolean((msg.getInt(0) & 0x20) != 0).addInt(this.messageId)
          .addInt(msg.getInt(1)).addInt(msg.getInt(0)).addObject(this.name).addObject(msg.getString(3));
      reply.addObject(msg.getString(0)).addObject(msg.getString(1)).addObject(msg.getString(2));
      // Entry i uses int i+2, strings 3i+4 to 3i+6 and bytes 4i to 4i+3; for i = 1 that is int 3,
      // strings 7 to 9 and bytes 4 to 7.
      int count = msg.getInt(1);
      for (int i = 0; i < count; i++) {
        reply.addByte((byte)-1);
        reply.addInt(msg.getInt(i + 2));
        reply.addObject(msg.getString(i * 3 + 4));
        reply.addObject(msg.getString(i * 3 + 5));
        reply.addObject(msg.getString(i * 3 + 6));
        int base = i * 4;
        reply.addByte(msg.getByte(base + 0));
        reply.addByte(msg.getByte(base + 1));
        reply.addByte(msg.getByte(base + 2));
        reply.addByte(msg.getByte(base + 3));
      }
      // total holds the option id that sendClose reports; it stays -1 until applyChoice picks one.
      this.total = -1;
      this.updatePacket.copyFrom(reply);
      reply.post();
      return;
    }
    case 2012: {
      // Option i takes its icon from byte 2i, its flags from byte 2i+1, its id from int i+1 and
      // its text from string i.
      this.flags = new byte[msg.getInt(0)];
      this.items = new Token[msg.getInt(0)];
      int count = msg.getInt(0);
      for (int i = 0; i < count; i++) {
        byte icon = this.context.getUi().getIconType(msg.getByte(i * 2) & 0xff);
        switch (icon) {
        // Icon types 0 to 3, 16 and 17 are shown with no icon, marked by -1.
        case 0:
        case 1:
        case 2:
        case 3:
        case 16:
        case 17:
          icon = -1;
          break;
        default:
          break;
        }
        Token item = new Token(msg.getInt(i + 1), msg.getString(i), icon);
        this.flags[i] = msg.getByte(i * 2 + 1);
        this.items[i] = item;
      }
      hideWaitText();
      // When no screen message (2010, 2011, 2014 or 2050) came first, the screen is exited right
      // away.
      if (!this.started) {
        this.context.sendExit();
      }
      int selection;
      // In a repeated session the selection starts at the first option whose flags match the last
      // scroll direction (bit 1 for 1, bit 2 for -1); when none matches it falls back to 0.
      if (this.sameSession) {
        selection = 0;
        while (true) {
          if (selection >= this.flags.length) {
            selection = 0;
            break;
          }
          if (this.direction == 1 && (this.flags[selection] & 1) != 0
              || this.direction == -1 && (this.flags[selection] & 2) != 0) {
            break;
          }
          selection++;
        }
      } else {
        selection = 0;
      }
      buildItemList(selection).post();
      // A finished dialog is closed according to the screen showing: 6009 shows a notice with the
      // screen's string 1, 6011 sends the close packet, 6010 sends the start code, and any other
      // screen is an illegal state.
      if (this.failed) {
        if (this.context.isCurrentCmd((short)6009)) {
          this.context.newPacket((short)5005).addByte((byte)5).addObject(this.context.getScreen().getString(1))
              .addObject(null).post();
          return;
        }
        if (this.context.isCurrentCmd((short)6011)) {
          sendClose();
          return;
        }
        if (!this.context.isCurrentCmd((short)6010)) {
          throw Logger.illegalState(1146444368);
        }
        sendStartCode(this.context.getStartCode());
        return;
      }
      if (this.sameSession) {
        // In a repeated session, 4010 is posted with whether the last scroll went back, carrying
        // the scroll on in the same direction.
        this.context.newPacket((short)4010).addBoolean(this.direction == -1).addBoolean(true).post();
      }
      return;
    }
    case 2013: {
      int id = msg.getInt(0);
      // sameSession must be computed before messageId is overwritten with the new id.
      this.sameSession = id == this.messageId;
      this.messageId = id;
      this.name = msg.getString(0);
      this.failed = false;
      this.selectedIndex = -1;
      return;
    }
    case 2014:
      this.started = true;
      this.context.newPacket((short)6012).addBoolean((msg.getByte(0) & 2) != 0).addBoolean((msg.getByte(0) & 1) != 0)
          .addInt(this.messageId).addObject(this.name).addObject(msg.getString(0)).post();
      return;
    case 2026:
      this.connected = false;
      return;
    case 2035: {
      reset();
      hideWaitText();
      this.context.sendExit();
      String text = msg.getString(0);
      // A non-blank text is shown through 6001; a null or blank one posts 6008 instead.
      if (text != null && text.trim().length() != 0) {
        this.context.newPacket((short)6001).addObject(text).post();
        return;
      }
      this.context.newPacket((short)6008).post();
      return;
    }
    case 2050: {
      this.started = true;
      this.failed = (msg.getByte(0) & 8) != 0;
      // Only bit 1 of the first byte becomes the mode; requestPacket keeps a copy of the 6010
      // reply so chooseItem can re-post it.
      byte mode = (byte)(msg.getByte(0) & 1);
      Buffer reply = this.context.newPacket((short)6010).addByte(mode).addBoolean(this.failed);
      this.requestPacket.copyFrom(reply);
      reply.post();
      return;
    }
    case 2065:
      this.connected = true;
      return;
    default:
      break;
    }
  }

  /**
   * Drains the packets buffered in buffer, decoding each opcode into a message from listeners and
   * posting it. Returns false only when beginRead reports -1. phase 0 selects the login opcode set
   * and any other phase the in-game set; opcode 3 is understood in both. Each packet is a 2-byte
   * length followed by opcodes, and remaining counts down the bytes of the packet as fields are
   * read.
   */
  public boolean process(byte phase)
  {
    // A leading packet whose opcode is 11 is consumed first and its text published as the server
    // title; readTitle rewinds any other packet for the loop below.
    Token title = readTitle(0);
    if (title != null) {
      Logger.serverTitle = title.text;
    }
    int available = buffer.beginRead(2, true, -1);
    if (available == -1) {
      return false;
    }
    // failed is cleared per call; any read error sets it, ends the inner loop, and the message
    // being built is not posted.
    this.failed = false;
    int left = available;
    try {
      int packetLength;
      // After each packet, left drops by the bytes it consumed, packetLength - remaining. With 10
      // bytes available and a 6-byte packet fully read, left goes 10, 8 after the length, then 8 -
      // 6 = 2.
      for (; left > 0; left -= packetLength - remaining) {
        packetLength = buffer.readUShort();
        left -= 2;
        remaining = packetLength;
        // A length larger than the bytes buffered marks failure, so no opcode of that packet is
        // decoded.
        if (packetLength > left) {
          fail(1296389687, null);
        }
        while (!failed && remaining > 0) {
          int code = buffer.readUByte();
          remaining--;
          Buffer msg;
          if (code != 3) {
            if (phase == 0) {
              switch (code) {
              case 15:
                msg = listeners.obtain((short)1007).addInt(buffer.readShort()).addInt(buffer.readShort())
                    .addObject(readText()).addInt(buffer.readUShort());
                // Two shorts and an unsigned short are 6 bytes; readText subtracts its own bytes
                // from remaining.
                remaining -= 6;
                break;
              case 20:
                msg = listeners.obtain((short)1003);
                // ensureAvailable compares against remaining and sets failed when too few bytes
                // are left, so a truncated field leaves the message unposted.
                if (ensureAvailable(825249108, 2)) {
                  msg.addInt(buffer.readShort());
                  remaining -= 2;
                  msg.addObject(readText());
                }
                break;
              case 30:
                msg = listeners.obtain((short)1002);
                if (ensureAvailable(809715033, 2)) {
                  msg.addByte(buffer.readByte());
                  // After the mode byte, a zero host count is an error; otherwise each entry is a
                  // text and a 2-byte port, and reading stops at the first host that cannot be
                  // read.
                  int count = buffer.readUByte();
                  remaining -= 2;
                  if (count > 0) {
                    int n = 0;
                    while (n < count) {
                      String host = readText();
                      if (host == null || !ensureAvailable(809850181, 2)) {
                        break;
                      }
                      n++;
                      short port = (short)buffer.readUShort();
                      remaining -= 2;
                      msg.addObject(new HostPort(host, port));
                    }
                    break;
                  }
                  fail(1769232973, null);
                }
                break;
              case 40:
                msg = listeners.obtain((short)1000);
                if (ensureAvailable(843400781, 8)) {
                  msg.addByte(buffer.readByte());
                  msg.addInt(buffer.readUShort());
                  msg.addInt(buffer.readInt());
                  msg.addByte(buffer.readByte());
                  remaining -= 8;
                  msg.addObject(readText());
                }
                break;
              case 41:
                msg = listeners.obtain((short)1004);
                msg.addObject(readText());
                if (ensureAvailable(844649032, 4)) {
                  msg.addInt(buffer.readInt());
                  remaining -= 4;
                }
                break;
              case 42:
                msg = listeners.obtain((short)1001);
                if (ensureAvailable(875647032, 2)) {
                  int length = buffer.readUShort();
                  remaining -= 2;
                  // Raw payloads up to 1024 bytes are copied into the message; longer ones fail
                  // the packet.
                  if (length <= 1024) {
                    msg.setByteCount(length);
                    buffer.readBytes(msg.getBytes(), 0, length);
                    remaining -= length;
                    break;
                  }
                  fail(1211647060, null);
                }
                break;
              case 43:
                msg = listeners.obtain((short)1006);
                break;
              case 50:
                msg = listeners.obtain((short)1010);
                if (ensureAvailable(1515804754, 1)) {
                  // Four lists follow, each a count byte then fixed-size entries; the first two
                  // become StatEntry arrays and the last two are read only to keep the stream
                  // aligned.
                  byte count = buffer.readByte();
                  remaining--;
                  if (ensureAvailable(1515077944, 8 * count)) {
                    StatEntry[] entries = new StatEntry[count];
                    for (int j = 0; j < count; j++) {
                      byte type = buffer.readByte();
                      short id = buffer.readShort();
                      int value = buffer.readInt();
                      byte level = buffer.readByte();
                      remaining -= 8;
                      entries[j] = new StatEntry(type, level, value, id);
                    }
                    msg.addObject(entries);
                  }
                }
                if (ensureAvailable(1261520469, 1)) {
                  byte count = buffer.readByte();
                  remaining--;
                  if (ensureAvailable(1515077944, 7 * count)) {
                    StatEntry[] entries = new StatEntry[count];
                    for (int j = 0; j < count; j++) {
                      short id = buffer.readShort();
                      int value = buffer.readInt();
                      byte level = buffer.readByte();
                      remaining -= 7;
                      // Entries of the second list carry no type byte and are all given type 3.
                      entries[j] = new StatEntry(3, level, value, id);
                    }
                    msg.addObject(entries);
                  }
                }
                if (ensureAvailable(1261520470, 1)) {
                  byte count = buffer.readByte();
                  remaining--;
                  if (ensureAvailable(1515077945, 9 * count)) {
                    int j = 0;
                    while (j < count) {
                      j++;
                      buffer.readShort();
                      buffer.readInt();
                      readText();
                      remaining -= 6;
                    }
                  }
                }
                if (ensureAvailable(1513698359, 1)) {
                  byte count = buffer.readByte();
                  remaining--;
                  if (ensureAvailable(1498961219, 6 * count)) {
                    for (int j = 0; j < count; j++) {
                      buffer.readShort();
                      buffer.readInt();
                      remaining -= 6;
                      readText();
                    }
                  }
                }
                break;
              case 51:
                msg = listeners.obtain((short)1011);
                if (ensureAvailable(1498952241, 6)) {
                  msg.addInt(buffer.readShort()).addInt(buffer.readInt()).addObject(readText());
                  remaining -= 6;
                }
                break;
              case 100:
                msg = listeners.obtain((short)1005);
                if (ensureAvailable(825380916, 2)) {
                  msg.addInt(buffer.readShort());
                  remaining -= 2;
                  String host = readText();
                  if (host != null && ensureAvailable(827535672, 2)) {
                    short port = buffer.readShort();
                    remaining -= 2;
                    msg.addObject(new HostPort(host, port));
                  }
                }
                break;
              default:
                fail(962218041, String.valueOf(code));
                continue;
              }
            } else {
              switch (code) {
              case 1:
                // Opcode 1 only updates the server clock and posts nothing.
                Network.serverTime = buffer.readUShort();
                remaining -= 2;
                continue;
              case 12: {
                msg = listeners.obtain((short)2069);
                byte count = buffer.readByte();
                msg.addByte(count);
                int j = 0;
                remaining--;
                while (j < count) {
                  j++;
                  msg.addObject(readText());
                }
                break;
              }
              case 13: {
                msg = listeners.obtain((short)2068);
                // Starts with one Huffman coded run, then a count of shorts and a count of 3-byte
                // entries, each entry possibly followed by 23 extra bytes that skipExtra drops.
                readHuffman(msg);
                int count = buffer.readUByte();
                remaining--;
                msg.addInt(count);
                int j = 0;
                while (j < count) {
                  j++;
                  msg.addInt(buffer.readShort());
                  remaining -= 2;
                }
                int count2 = buffer.readUByte();
                remaining--;
                msg.addInt(count2);
                for (int k = 0; k < count2; k++) {
                  byte kind = buffer.readByte();
                  msg.addByte(kind);
                  msg.addByte(buffer.readByte());
                  msg.addByte(buffer.readByte());
                  remaining -= 3;
                  skipExtra(kind);
                }
                break;
              }
              case 20:
                msg = listeners.obtain((short)2031);
                break;
              case 40: {
                msg = listeners.obtain((short)2059);
                msg.addInt(buffer.readUShort()).addInt(buffer.readUShort()).addByte(buffer.readByte());
                remaining -= 5;
                int cells = 0;
                // run-length encoded cells: high nibble holds the run length minus one
                while (cells < 1024) {
                  // Runs are added until at least 1024 cells are covered: a run byte of 0x30
                  // covers 4 cells, so 256 such bytes fill the grid; each byte is posted whole.
                  int run = buffer.readUByte();
                  cells = (run >>> 4) + 1 + cells;
                  remaining--;
                  msg.addInt(run);
                }
                break;
              }
              case 41:
                msg = listeners.obtain((short)2060);
                msg.addInt(buffer.readUShort()).addInt(buffer.readUShort()).addByte(buffer.readByte());
                remaining -= 5;
                break;
              case 51:
                msg = listeners.obtain((short)2032);
                if (ensureAvailable(892680270, 3)) {
                  msg.addInt(buffer.readUShort()).addByte(buffer.readByte());
                  remaining -= 3;
                }
                break;
              case 60:
                msg = listeners.obtain((short)2049).addObject(readText()).addByte(buffer.readByte())
                    .addObject(readText()).addObject(readText()).addObject(readText()).addObject(readText());
                remaining--;
                break;
              case 61:
                msg = listeners.obtain((short)2001).addObject(readText()).addByte(buffer.readByte())
                    .addObject(readText()).addObject(readText());
                remaining--;
                break;
              case 62:
                msg = listeners.obtain((short)2016);
                msg.addObject(readText()).addByte(buffer.readByte()).addObject(readText()).addByte(buffer.readByte());
                remaining -= 2;
                break;
              case 63: {
                msg = listeners.obtain((short)2005);
                msg.addObject(readText());
                if (ensureAvailable(892680270, 1)) {
                  msg.addByte(buffer.readByte());
                  remaining--;
                }
                short count = 0;
                msg.addObject(readText());
                if (ensureAvailable(892680270, 2)) {
                  count = buffer.readShort();
                  msg.addInt(count);
                  remaining -= 2;
                }
                int j = 0;
                while (j < count) {
                  j++;
                  msg.addObject(readText());
                }
                break;
              }
              case 64:
                msg = listeners.obtain((short)2024).addObject(readText()).addByte(buffer.readByte())
                    .addObject(readText()).addObject(readText());
                remaining--;
                break;
              case 65:
                msg = listeners.obtain((short)2028).addObject(readText());
                break;
              case 66:
                msg = listeners.obtain((short)2006).addObject(readText()).addByte(buffer.readByte())
                    .addObject(readText());
                remaining--;
                break;
              case 67:
                msg = listeners.obtain((short)2007).addObject(readText()).addObject(readText());
                break;
              case 69:
                msg = listeners.obtain((short)2017).addObject(readText());
                break;
              case 70:
                msg = listeners.obtain((short)2013);
                if (ensureAvailable(1380996919, 4)) {
                  msg.addInt(buffer.readInt());
                  remaining -= 4;
                }
                msg.addObject(readText());
                break;
              case 71:
                msg = listeners.obtain((short)2014).addObject(readText());
                if (ensureAvailable(1094793043, 1)) {
                  msg.addByte(buffer.readByte());
                  remaining--;
                }
                break;
              case 72:
                msg = listeners.obtain((short)2010).addObject(readText());
                if (ensureAvailable(826430800, 3)) {
                  msg.addInt(buffer.readUShort());
                  msg.addByte(buffer.readByte());
                  remaining -= 3;
                }
                break;
              case 73:
                msg = listeners.obtain((short)2011).addObject(readText()).addObject(readText())
                    .addObject(readText()).addObject(readText());
                if (ensureAvailable(1163281221, 4)) {
                  msg.addInt(buffer.readUShort());
                  remaining -= 2;
                  buffer.readByte();
                  remaining--;
                  int count = buffer.readUShort();
                  msg.addInt(count);
                  remaining -= 2;
                  while (count > 0) {
                    count--;
                    if (!ensureAvailable(1412650296, 4)) {
                      break;
                    }
                    msg.addInt(buffer.readInt());
                    remaining -= 4;
                    byte kind = buffer.readByte();
                    msg.addByte(kind);
                    remaining--;
                    if (kind == 3) {
                      byte extra = buffer.readByte();
                      msg.addByte(buffer.readByte());
                      msg.addByte(buffer.readByte());
                      remaining -= 3;
                      skipExtra(extra);
                      msg.addByte((byte)(extra >>> 1 & 7));
                    } else {
                      msg.addByte(buffer.readByte());
                      msg.addByte(buffer.readByte());
                      remaining -= 2;
                      msg.addByte((byte)-1);
                    }
                    msg.addObject(readText());
                    msg.addObject(readText());
                    msg.addObject(readText());
                  }
                }
                break;
              case 74:
                msg = listeners.obtain((short)2012);
                if (ensureAvailable(1414672474, 2)) {
                  int count = buffer.readUShort();
                  remaining -= 2;
                  msg.addInt(count);
                  while (count > 0) {
                    count--;
                    if (ensureAvailable(1431451731, 4)) {
                      msg.addInt(buffer.readInt());
                      remaining -= 4;
                    }
                    msg.addObject(readText());
                    if (ensureAvailable(1463047514, 2)) {
                      msg.addByte(buffer.readByte());
                      msg.addByte(buffer.readByte());
                      remaining -= 2;
                    }
                  }
                }
                break;
              case 75:
                msg = listeners.obtain((short)2000);
                break;
              case 76:
                msg = listeners.obtain((short)2050).addByte(buffer.readByte());
                remaining--;
                break;
              case 100: {
                int j = 0;
                msg = listeners.obtain((short)2019);
                // A single message collects 225 consecutive Huffman runs.
                while (j < 225) {
                  j++;
                  readHuffman(msg);
                }
                break;
              }
              case 101:
                // The heap is collected before each large batch of 15 Huffman runs; the opcode 101
                // to 104 selects batch code 0 to 3.
                System.gc();
                msg = buildBatch((byte)0);
                break;
              case 102:
                System.gc();
                msg = buildBatch((byte)1);
                break;
              case 103:
                System.gc();
                msg = buildBatch((byte)2);
                break;
              case 104:
                System.gc();
                msg = buildBatch((byte)3);
                break;
              case 105:
                msg = listeners.obtain((short)2046);
                if (ensureAvailable(960968534, 5)) {
                  msg.addInt(buffer.readUShort()).addInt(buffer.readUShort()).addInt(buffer.readUByte());
                  remaining -= 5;
                }
                break;
              case 110:
                msg = listeners.obtain((short)2043);
                if (ensureAvailable(1094076230, 3)) {
                  byte pos = buffer.readByte();
                  // A position byte holds x in its low nibble and y in its high nibble, the layout
                  // packNibbles builds for outgoing commands; the second and third bytes are
                  // posted in swapped order.
                  msg.addByte((byte)(pos & 0xf)).addByte((byte)(pos >> 4 & 0xf));
                  byte second = buffer.readByte();
                  msg.addByte(buffer.readByte());
                  msg.addByte(second);
                  remaining -= 3;
                }
                break;
              case 111:
                msg = listeners.obtain((short)2043);
                if (ensureAvailable(1094796593, 1)) {
                  byte pos = buffer.readByte();
                  msg.addByte((byte)(pos & 0xf)).addByte((byte)(pos >> 4 & 0xf)).addByte((byte)0);
                  remaining--;
                }
                break;
              case 112:
                msg = listeners.obtain((short)2044);
                msg.addByte(buffer.readByte());
                readHuffman(msg);
                msg.addByte(buffer.readByte());
                remaining -= 2;
                break;
              case 115:
                msg = listeners.obtain((short)2036);
                if (ensureAvailable(1095907418, 1)) {
                  byte pos = buffer.readByte();
                  msg.addByte((byte)(pos & 0xf)).addByte((byte)(pos >> 4 & 0xf));
                  remaining--;
                }
                readHuffman(msg);
                break;
              case 119:
                msg = listeners.obtain((short)2039);
                msg.addByte(buffer.readByte()).addByte(buffer.readByte());
                remaining -= 2;
                break;
              case 120: {
                msg = listeners.obtain((short)2037);
                msg.addByte(buffer.readByte());
                // Bits 1 to 3 of kind are posted; bit 0 set means 23 extra bytes follow, which
                // skipExtra reads and drops.
                byte kind = buffer.readByte();
                int value = buffer.readUShort();
                skipExtra(kind);
                msg.addByte((byte)(kind >>> 1 & 7));
                msg.addInt(value);
                remaining -= 4;
                break;
              }
              case 121:
                msg = createStep((byte)0);
                break;
              case 122:
                msg = createStep((byte)1);
                break;
              case 123:
                msg = createStep((byte)2);
                break;
              case 124:
                msg = createStep((byte)3);
                break;
              case 125:
                msg = listeners.obtain((short)2008);
                if (ensureAvailable(1112692570, 1)) {
                  msg.addByte(buffer.readByte());
                  remaining--;
                }
                break;
              case 126:
                // The first byte is dropped; createStat reads the value byte that follows.
                buffer.readUByte();
                remaining--;
                msg = createStat(3);
                break;
              case 127:
                msg = listeners.obtain((short)2042);
                if (ensureAvailable(1161381716, 3)) {
                  msg.addByte(buffer.readByte());
                  byte pos = buffer.readByte();
                  msg.addByte((byte)(pos & 0xf)).addByte((byte)(pos >> 4 & 0xf));
                  msg.addByte(buffer.readByte());
                  remaining -= 3;
                  msg.addObject(readText());
                  if (ensureAvailable(1194668104, 4)) {
                    msg.addByte(buffer.readByte());
                    byte kind = buffer.readByte();
                    msg.addByte((byte)(kind >>> 1 & 7));
                    msg.addInt(buffer.readUShort());
                    skipExtra(kind);
                    remaining -= 4;
                  }
                }
                break;
              case 128:
                msg = listeners.obtain((short)2045);
                if (ensureAvailable(1195526965, 3)) {
                  msg.addByte(buffer.readByte());
                  byte pos = buffer.readByte();
                  msg.addByte((byte)(pos & 0xf)).addByte((byte)(pos >> 4 & 0xf)).addByte(buffer.readByte());
                  remaining -= 3;
                }
                break;
              case 129:
                msg = listeners.obtain((short)2033);
                if (ensureAvailable(1195594834, 2)) {
                  msg.addByte(buffer.readByte()).addByte(buffer.readByte());
                  remaining -= 2;
                }
                break;
              case 130:
                msg = listeners.obtain((short)2023);
                if (ensureAvailable(1196313416, 2)) {
                  byte pos = buffer.readByte();
                  msg.addByte((byte)(pos & 0xf)).addByte((byte)(pos >> 4 & 0xf)).addByte(buffer.readByte());
                  remaining -= 2;
                }
                break;
              case 131:
                msg = listeners.obtain((short)2055);
                if (ensureAvailable(1211316046, 2)) {
                  byte pos = buffer.readByte();
                  msg.addByte((byte)(pos & 0xf)).addByte((byte)(pos >> 4 & 0xf))
                      .addByte((byte)(buffer.readUByte() - 1)).addObject(readText());
                  remaining -= 2;
                }
                break;
              case 132:
                msg = listeners.obtain((short)2061);
                msg.addByte(buffer.readByte()).addByte(buffer.readByte());
                remaining -= 2;
                break;
              case 133:
                msg = listeners.obtain((short)2062);
                msg.addByte(buffer.readByte());
                remaining--;
                break;
              case 134:
                msg = listeners.obtain((short)2063).addByte(buffer.readByte());
                remaining--;
                break;
              case 140:
                msg = listeners.obtain((short)2018);
                if (ensureAvailable(1213612615, 32)) {
                  // Each of the 16 byte pairs is posted with its two bytes swapped.
                  for (int j = 0; j < 16; j++) {
                    byte first = buffer.readByte();
                    msg.addByte(buffer.readByte());
                    msg.addByte(first);
                  }
                  remaining -= 32;
                }
                break;
              case 141:
                msg = listeners.obtain((short)2041);
                if (ensureAvailable(1244943669, 3)) {
                  msg.addByte((byte)(buffer.readByte() - 1));
                  byte second = buffer.readByte();
                  msg.addByte(buffer.readByte());
                  msg.addByte(second);
                  remaining -= 3;
                }
                break;
              case 142:
                msg = listeners.obtain((short)2041);
                if (ensureAvailable(1261459267, 1)) {
                  msg.addByte((byte)(buffer.readByte() - 1)).addByte((byte)0);
                  remaining--;
                }
                break;
              case 150:
                msg = listeners.obtain((short)2020);
                if (ensureAvailable(1296190007, 13)) {
                  msg.addInt(buffer.readUByte()).addInt(buffer.readUByte()).addInt(buffer.readInt())
                      .addInt(buffer.readInt()).addInt(buffer.readUByte()).addInt(buffer.readInt())
                      .addInt(buffer.readUShort()).addInt(buffer.readUShort());
                  remaining -= 19;
                }
                break;
              case 151:
                msg = createStat(4);
                break;
              case 152:
                msg = createStat(5);
                break;
              case 153:
                remaining -= 8;
                msg = listeners.obtain((short)2066).addByte((byte)1).addInt(buffer.readInt()).addInt(buffer.readInt());
                break;
              case 154:
                msg = createStat(0);
                break;
              case 155:
                msg = createIntStat(2);
                break;
              case 156:
                msg = listeners.obtain((short)2021);
                msg.addInt(buffer.readUShort());
                remaining -= 2;
                break;
              case 157:
                msg = listeners.obtain((short)2064);
                msg.addInt(buffer.readShort());
                remaining -= 2;
                break;
              case 160:
                msg = listeners.obtain((short)2056);
                if (ensureAvailable(1296712779, 3)) {
                  byte kind = buffer.readByte();
                  int value = buffer.readUShort();
                  skipExtra(kind);
                  remaining -= 3;
                  msg.addInt(value);
                  msg.addByte((byte)(kind >>> 1 & 7));
                }
                break;
              case 161:
                msg = listeners.obtain((short)2057);
                if (ensureAvailable(1513703472, 7)) {
                  msg.addByte(buffer.readByte());
                  remaining--;
                  byte kind = buffer.readByte();
                  msg.addByte(kind);
                  remaining--;
                  // Kind 3 carries an extra flag byte whose bit 0 adds 23 skipped bytes and whose
                  // bits 1 to 3 are posted; other kinds post -1 in that place.
                  if (kind == 3) {
                    byte extra = buffer.readByte();
                    msg.addByte(buffer.readByte());
                    msg.addByte(buffer.readByte());
                    remaining -= 3;
                    skipExtra(extra);
                    msg.addByte((byte)(extra >>> 1 & 7));
                  } else {
                    msg.addByte(buffer.readByte());
                    msg.addByte(buffer.readByte());
                    remaining -= 2;
                    msg.addByte((byte)-1);
                  }
                  msg.addByte(buffer.readByte());
                  msg.addInt(buffer.readUShort());
                  remaining -= 3;
                }
                break;
              case 162:
                msg = listeners.obtain((short)2058);
                if (ensureAvailable(1297757256, 4)) {
                  msg.addByte(buffer.readByte());
                  msg.addByte(buffer.readByte());
                  msg.addInt(buffer.readUShort());
                  remaining -= 4;
                }
                break;
              case 169:
                msg = listeners.obtain((short)2004);
                msg.addObject(readText()).addObject(readText());
                break;
              case 170:
                msg = listeners.obtain((short)2053);
                if (ensureAvailable(1297757256, 1)) {
                  msg.addByte(buffer.readByte());
                  remaining--;
                  msg.addObject(readText());
                }
                break;
              case 171:
                msg = listeners.obtain((short)2003);
                msg.addObject(readText()).addObject(readText());
                break;
              case 172:
                msg = listeners.obtain((short)2002);
                if (ensureAvailable(1311846746, 1)) {
                  int j = 0;
                  int count = buffer.readUByte();
                  remaining--;
                  for (; j < count; j++) {
                    msg.addObject(readText());
                  }
                }
                break;
              case 173:
                msg = listeners.obtain((short)2025);
                break;
              case 174: {
                String first = readText();
                msg = listeners.obtain((short)2054);
                msg.addObject(first);
                byte count = buffer.readByte();
                remaining--;
                for (int j = 1; j <= count; j++) {
                  msg.addObject(readText());
                }
                break;
              }
              case 176:
                msg = listeners.obtain((short)2026);
                break;
              case 177: {
                msg = listeners.obtain((short)2009);
                msg.addObject(readText());
                msg.addInt(buffer.readUByte());
                remaining--;
                // 70 byte pairs, 140 bytes in all, each posted with its bytes swapped.
                if (ensureAvailable(1345336625, 140)) {
                  int j = 0;
                  while (j < 70) {
                    byte first = buffer.readByte();
                    msg.addByte(buffer.readByte());
                    j++;
                    msg.addByte(first);
                  }
                  remaining -= 140;
                }
                break;
              }
              case 178:
                msg = listeners.obtain((short)2040);
                if (ensureAvailable(1346457653, 3)) {
                  msg.addByte((byte)(buffer.readByte() - 1));
                  byte second = buffer.readByte();
                  msg.addByte(buffer.readByte());
                  msg.addByte(second);
                  remaining -= 3;
                }
                break;
              case 179:
                msg = listeners.obtain((short)2040);
                if (ensureAvailable(1347831345, 1)) {
                  msg.addByte((byte)(buffer.readByte() - 1)).addByte((byte)0);
                  remaining--;
                }
                break;
              case 180:
                msg = listeners.obtain((short)2022);
                msg.addObject(readText());
                break;
              case 181:
                msg = listeners.obtain((short)2052);
                msg.addObject(readText());
                break;
              case 182:
                msg = listeners.obtain((short)2029);
                if (ensureAvailable(1347962681, 3)) {
                  byte kind = buffer.readByte();
                  msg.addByte(kind);
                  remaining--;
                  if (kind == 3) {
                    byte extra = buffer.readByte();
                    msg.addByte(buffer.readByte());
                    msg.addByte(buffer.readByte());
                    remaining -= 3;
                    skipExtra(extra);
                    msg.addByte((byte)(extra >>> 1 & 7));
                  } else {
                    msg.addByte(buffer.readByte());
                    msg.addByte(buffer.readByte());
                    remaining -= 2;
                    msg.addByte((byte)-1);
                  }
                  msg.addObject(readText()).addObject(readText()).addObject(readText());
                }
                break;
              case 184: {
                msg = listeners.obtain((short)2070);
                // The whole record is read only to keep the stream aligned; the 2070 message is
                // posted with no fields.
                readText();
                byte kind = buffer.readByte();
                remaining--;
                buffer.readByte();
                buffer.readByte();
                remaining -= 2;
                int group = 0;
                skipExtra(kind);
                for (; group < 4; group++) {
                  byte count = buffer.readByte();
                  remaining--;
                  int j = 0;
                  while (j < count) {
                    buffer.readShort();
                    buffer.readByte();
                    buffer.readByte();
                    buffer.readByte();
                    j++;
                    remaining -= 5;
                  }
                }
                for (int group2 = 0; group2 < 5; group2++) {
                  byte count = buffer.readByte();
                  int j = 0;
                  remaining--;
                  for (; j < count; j++) {
                    buffer.readShort();
                    buffer.readByte();
                    buffer.readByte();
                    buffer.readByte();
                    buffer.readByte();
                    remaining -= 6;
                  }
                }
                break;
              }
              case 186:
                msg = listeners.obtain((short)2035).addObject(readText());
                break;
              case 188:
                msg = listeners.obtain((short)2065).addByte(buffer.readByte());
                remaining--;
                break;
              case 190:
                msg = listeners.obtain((short)2067).addInt(buffer.readUShort()).addInt(buffer.readUShort())
                    .addByte(buffer.readByte()).addObject(readText());
                remaining -= 5;
                break;
              case 191:
                msg = listeners.obtain((short)2071).addByte(buffer.readByte());
                remaining--;
                break;
              case 192:
                msg = listeners.obtain((short)2072).addByte(buffer.readByte());
                remaining--;
                break;
              case 193:
                msg = listeners.obtain((short)2073).addByte(buffer.readByte());
                remaining--;
                break;
              // Opcode 255 is filler and produces no message.
              case 255:
                continue;
              default:
                // An unknown opcode fails the rest of the packet, since its field layout is not
                // known.
                fail(1146442546, String.valueOf(code));
                continue;
              }
            }
          } else {
            // Opcode 3, shared by both phases, posts 8004 with a single boolean.
            if (!ensureAvailable(827609668, 1)) {
              continue;
            }
            msg = listeners.obtain((short)8004).addBoolean(buffer.readByte() != 0);
            remaining--;
          }
          // createStat, createIntStat and createStep return null only after setting failed, so a
          // null message is never posted.
          if (!failed) {
            msg.post();
          }
        }
      }
    } finally {
      // Any bytes not consumed by complete packets are skipped and the whole available count is
      // consumed, so the next call starts at a fresh read.
      if (left != 0) {
        fail(844650056, null);
      }
      buffer.skip(left);
      buffer.consume(available);
    }
    return true;
  }

  /**
   * Peeks at the next packet: when its first opcode is 11 it consumes the packet and returns the
   * text as a Token of the given group; any other opcode is rewound and left for process. Returns
   * null when nothing is buffered, the opcode differs, or the text cannot be read.
   */
  public Token readTitle(int group)
  {
    int available = buffer.beginRead(2, true, -1);
    if (available == -1) {
      return null;
    }
    Token item = null;
    this.failed = false;
    int left;
    if (available > 0) {
      int packetLength = buffer.readUShort();
      remaining = packetLength;
      int rest = available - 2;
      if (packetLength > rest) {
        fail(2051688569, null);
      }
      if (!failed && remaining > 0) {
        int code = buffer.readUByte();
        remaining--;
        switch (code) {
        case 11: {
          buffer.readUShort();
          remaining -= 2;
          String text = readText();
          if (text != null) {
            item = new Token(group, text);
          }
          break;
        }
        default:
          // The length and the opcode, 3 bytes, are put back and the read released, so process
          // sees the packet unchanged.
          buffer.rewind(3);
          buffer.release(available);
          return null;
        }
      }
      // left is what remains of the buffered bytes after the part read here; it is skipped before
      // the read is consumed.
      left = rest - (packetLength - remaining);
    } else {
      left = available;
    }
    buffer.skip(left);
    buffer.consume(available);
    return item;
  }

  /**
   * Ends one enter bracket. Only the outermost call (depth 1) writes a changed index to record 1
   * of store 0 and closes the open store; the depth is reset to 0 even when that fails.
   */
  public void leave() throws RecordStoreException
  {
    if (this.remaining != 1) {
      this.remaining -= 1;
      return;
    }
    try {
      if (this.failed) {
        // enter raises the depth to 2 so the leave in the finally only lowers it back to 1 instead
        // of starting the flush again.
        enter();
        try {
          this.buffer.clear();
          // A leading 255 selects the long form with a 2-byte count, which loadIndex reads back;
          // loadIndex also accepts a short form with a 1-byte count.
          this.buffer.writeByte((byte)-1);
          this.buffer.writeShort((short)this.index.size());
          Buffer keys = this.index.keys();
          for (int i = 0; i < keys.getObjectCount(); i++) {
            String key = keys.getObject(i).toString();
            int value = ((Integer)this.index.get(key)).intValue();
            this.buffer.writeString(key);
            this.buffer.writeInt(value);
          }
          getStore(0).setRecord(1, this.buffer.getData(), 0, this.buffer.getLength());
        } finally {
          leave();
        }
        // failed is cleared only after a successful write, so a failed flush is tried again at the
        // next outermost leave.
        this.failed = false;
      }
      closeStore();
    } finally {
      this.remaining = 0;
    }
  }

  /**
   * Loads the index from record 1 of store 0 once; connected marks it loaded and clearStores
   * clears that mark.
   */
  private void loadIndex() throws RecordStoreException
  {
    if (!this.connected) {
      this.index.removeAll();
      enter();
      try {
        RecordStore store = getStore(0);
        try {
          if (store.getRecordSize(1) > 0) {
            store.getRecord(1, this.buffer.getData(), 0);
            this.buffer.clear();
            int count = this.buffer.readUByte();
            if (count == 255) {
              int longCount = this.buffer.readUShort();
              for (int j = 0; j < longCount; j++) {
                String key = this.buffer.readUtf();
                int value = this.buffer.readInt();
                this.index.put(key, Logger.toInteger(value));
              }
            } else {
              for (int j = 0; j < count; j++) {
                String key = this.buffer.readUtf();
                int value = this.buffer.readInt();
                this.index.put(key, Logger.toInteger(value));
              }
            }
          }
        } catch (InvalidRecordIDException e) {
          // A missing record 1 is created empty, and it must receive id 1 for later loads and
          // flushes to find it.
          int recordId = store.addRecord(this.buffer.getData(), 0, 0);
          if (recordId != 1) {
            throw new RecordStoreException(Logger.message(1462850643, String.valueOf(recordId), null));
          }
        }
      } finally {
        leave();
      }
      this.connected = true;
    }
  }

  /**
   * Returns the record stored under pKey, or null when the key is unknown. It is read into the
   * shared buffer, which the next record operation overwrites, or into a new buffer when it is
   * larger than the shared buffer's capacity.
   */
  public Logger readRecord(String pKey) throws RecordStoreException
  {
    enter();
    Logger buf;
    try {
      int key = findRecord(pKey);
      if (key == -1) return null;
      int id = key & 0xFFFFFF;
      RecordStore store = recordStoreFor(key);
      int length = store.getRecordSize(id);
      if (length > this.buffer.getCapacity())
        buf = new Logger(length, false);
      else buf = this.buffer;
      buf.clear();
      int newLength = store.getRecord(id, buf.getData(), 0);
      if (newLength != length) {
        throw new RecordStoreException(Logger.message(859322423, newLength + " != " + length, null));
      }
      buf.setLength(newLength);
    } finally {
      leave();
    }
    return buf;
  }

  /**
   * Stores under pKey the bytes written into the buffer that prepareBuffer returned; a one-shot
   * outBuffer is used once and dropped.
   */
  public GameClient writeRecord(String pKey) throws RecordStoreException
  {
    Logger buf;
    if (this.outBuffer != null) {
      buf = this.outBuffer;
      this.outBuffer = null;
    }
    else {
      buf = this.buffer;
    }
    int size = buf.position();
    if (size > buf.getCapacity()) {
      throw new RecordStoreException(Logger.message(894589013, size + ">" + buf.getCapacity(), null));
    }
    enter();
    try {
      int key = findRecord(pKey);
      if (key != -1) {
        RecordStore store = recordStoreFor(key);
        int id = key & 0xFFFFFF;
        int delta = buf.getLength() - store.getRecordSize(id);
        // A record that grows is moved to another store when its own store lacks the space or
        // would pass 30000 bytes; otherwise it is overwritten in place.
        if (delta > 0 && (store.getSizeAvailable() < delta || store.getSize() + delta > 30000)) {
          store.deleteRecord(id);
          addRecord(buf, pKey);
        } else {
          store.setRecord(id, buf.getData(), 0, buf.getLength());
        }
      } else {
        addRecord(buf, pKey);
      }
    } finally {
      leave();
    }
    return this;
  }

  /**
   * Appends the data to the first store numbered 1 or more that has fewer than 16 records and room
   * for the length plus 128 bytes under 30000, then records store << 24 | id in the index and
   * marks the index as changed.
   */
  private void addRecord(Logger pBuf, String pKey) throws RecordStoreException
  {
    int length = pBuf.getLength();
    if (length <= 30000) {
      int storeIndex = 0;
      RecordStore store;
      int numRecords;
      do {
        storeIndex++;
        store = getStore(storeIndex);
        numRecords = store.getNumRecords();
      } while (numRecords >= 16 || store.getSizeAvailable() < length + 128 && numRecords > 0
          || numRecords > 0 && store.getSize() + length + 128 > 30000);
      int location = storeIndex << 24;
      RecordStore recordStore = recordStoreFor(location);
      int nextId = recordStore.getNextRecordID();
      // Record ids must fit in 24 bits because the top byte of an index value holds the store
      // number.
      if ((nextId & 0xFF000000) != 0) {
        throw new RecordStoreException(Logger.message(1163019847, String.valueOf(nextId), null));
      }
      if (recordStore.addRecord(pBuf.getData(), 0, length) != nextId) {
        throw new RecordStoreException(Logger.message(1177631065, null, null));
      }
      this.index.put(pKey, Logger.toInteger(location | nextId));
      this.failed = true;
      return;
    }
    // Data over 30000 bytes is not stored; a warning gives the key and its size rounded up to
    // kilobytes, so 30001 bytes shows as 30 Kb.
    Logger.logMessage((byte)2, 928593223, pKey.substring(0, 1) + "-" + pKey.substring(1) + " (" + (length + 1023) / 1024 + " Kb)");
  }

  /**
   * Builds a string table from a stream of client blocks. The first identity matching pClientId,
   * or the first of all when pClientId is null, is selected and its type and identity kept; a
   * missing match throws. The entries of the selected block are read into constants.
   */
  public GameClient(InputStream pIn, String pClientId)
    throws IOException
  {
    this();
    this.textBuffer = new StringBuffer(32);
    this.streamAdapter = new ByteArrayInput(this, null);
    this.input = new DataInputStream(this.streamAdapter);
    DataInputStream din = new DataInputStream(pIn);
    try {
      int numClients = din.readUnsignedByte();
      int selected = -1;
      for (int i = 0; i < numClients; i++) {
        byte type = din.readByte();
        String identity = Logger.readString(din);
        // Once a client is selected, later identities are read only to advance the stream.
        if ((selected == -1) && ((pClientId == null) || (Logger.matches(identity, pClientId)))) {
          selected = i;
          this.direction = type;
          this.name = identity;
        }
      }
      if (selected == -1)
        throw Logger.ioError(1161122899, pClientId);
      int numEntries = din.readUnsignedShort();
      this.constants = new Object[numEntries];
      // skip the blocks of the clients before the selected one
      while (selected-- > 0) {
        int size = din.readUnsignedShort();
        if (size != din.skipBytes(size)) throw Logger.formatError(1163221316);
      }
      // The selected block's own size is read and not needed.
      din.readUnsignedShort();
      for (int i = 0; i < numEntries; i++) {
        int size = din.readUnsignedShort();
        // Only the low 12 bits of the position are used as the slot.
        int pos = din.readShort() & 4095;
        short id = din.readShort();
        // A short of -1 marks a plain string; any other value is kept as the first two bytes of
        // the compiled data, which lookupString reads as its count of top-level values.
        if (id == -1) {
          if (din.readByte() != 0) throw Logger.formatError(1163479623);
          this.constants[pos] = Logger.readString(din);
        }
        else {
          // size covers the 2-byte position and the 2-byte short, so size - 4 content bytes
          // follow; the array holds the short plus the content.
          byte[] data = new byte[size - 2];
          data[0] = (byte)(id >> 8);
          data[1] = (byte)id;
          Logger.readFully(din, data, 2, data.length - 2);
          this.constants[pos] = data;
        }
      }
    }
    finally {
      din.close();
    }
  }

  /**
   * Converts a packed image into a PNG file held in the buffer.
   */
  public void readFrom(InputStream pIn)
    throws IOException
  {
    // The input holds width - 1, height - 1, the bit depth, colour count - 1, a colour format (0
    // for 15-bit colours with an alpha bit, 1 for 32-bit ARGB), the palette, four precomputed
    // chunk CRCs, data length - 1 and the compressed data.
    DataInputStream in = new DataInputStream(pIn);
    int width = in.readUnsignedByte() + 1;
    int height = in.readUnsignedByte() + 1;
    byte depth = in.readByte();

    int numColours = in.readUnsignedByte() + 1;
    int colourFormat = in.readUnsignedByte();
    int[] colours = new int[numColours];
    switch (colourFormat) {
    case 0:
      for (int i = 0; i < colours.length; i++) {
        colours[i] = in.readUnsignedShort();
      }
      break;
    case 1:
      for (int i = 0; i < colours.length; i++) {
        colours[i] = in.readInt();
      }
      break;
    default:
      throw Logger.ioError(1162103637, String.valueOf(colourFormat));
    }

    int colourSection = in.readInt();
    int alphaSection = in.readInt();
    int indexSection = in.readInt();
    int dataSection = in.readInt();
    int size = (in.readShort() & 0xFFFF) + 1;
    // 81 bytes of fixed PNG framing plus 3 palette and 1 alpha byte per colour plus the data: 16
    // colours and 500 data bytes need 81 + 64 + 500 = 645 bytes.
    this.total = 81 + (numColours << 2) + size;

    if (this.total <= this.buffer.getCapacity()) {

      this.buffer.clear();

      // PNG signature
      this.buffer.writeLong(-8552249625308161526L);
      this.buffer.writeInt(header.length - 4);
      // The shared header is patched with this image's depth, width and height before it is
      // written.
      header[12] = depth;
      header[7] = (byte)width;
      header[11] = (byte)height;
      this.buffer.write(header, 0, header.length);
      // Each CRC from the input is written after its chunk; the IHDR CRC comes first.
      this.buffer.writeInt(colourSection);
      this.buffer.writeInt(numColours * 3);
      // "PLTE"
      this.buffer.writeInt(1347179589);
      if (colourFormat == 0) {
        for (int i = 0; i < numColours; i++) {
          int colour = colours[i];
          // 15-bit colours keep 5 bits per channel in the top of each byte: 0x7FFF gives 0xF8,
          // 0xF8, 0xF8.
          this.buffer.writeByte((byte)(colour >>> 7 & 0xF8));
          this.buffer.writeByte((byte)(colour >>> 2 & 0xF8));
          this.buffer.writeByte((byte)(colour << 3 & 0xF8));
        }
      } else {
        for (int i = 0; i < numColours; i++) {
          int colour = colours[i];
          this.buffer.writeByte((byte)(colour >>> 16 & 0xFF));
          this.buffer.writeByte((byte)(colour >>> 8 & 0xFF));
          this.buffer.writeByte((byte)(colour & 0xFF));
        }
      }

      this.buffer.writeInt(alphaSection);
      this.buffer.writeInt(numColours);
      // "tRNS"
      this.buffer.writeInt(1951551059);
      if (colourFormat == 1) {
        for (int i = 0; i < numColours; i++) {
          this.buffer.writeByte((byte)(colours[i] >>> 24));
        }
      } else {
        for (int i = 0; i < numColours; i++) {
          // In 15-bit colours bit 15 is the only alpha information, so each entry is either fully
          // opaque or fully transparent.
          this.buffer.writeByte((byte)((colours[i] & 0x8000) != 0 ? 255 : 0));
        }
      }

      this.buffer.writeInt(indexSection);
      this.buffer.writeInt(size);
      // "IDAT"
      this.buffer.writeInt(1229209940);
      // The compressed data is copied from the input into the IDAT chunk unchanged.
      this.buffer.readFrom(in, size);
      this.buffer.writeInt(dataSection);
      // IEND has zero length and fixed content, so its CRC is the constant checksum.
      this.buffer.writeInt(0);
      // "IEND"
      this.buffer.writeInt(1229278788);
      this.buffer.writeInt(checksum);
    } else {
      throw Logger.ioError(1179141968, String.valueOf(this.total));
    }
  }

  /**
   * Encodes an outgoing request, chosen by msg.size, as one framed command in outBuffer. The
   * length given to beginCommand must equal the payload bytes written after it, or the frame and
   * everything after it go out of step. Synchronized so that frames from different threads do not
   * interleave; an unknown size throws.
   */
  public synchronized void release(Buffer msg)
  {
    switch (msg.size) {
    case 3000:
      // String sizes come from Logger.encodedLength so that the declared length matches what
      // writeString emits; here it is the string plus one byte.
      beginCommand(Logger.encodedLength(msg.getString(0)) + 1, 61).writeString(msg.getString(0)).writeByte(msg.getByte(0));
      commit();
      return;
    case 3001:
      sendCommand(152, msg.getByte(0));
      return;
    case 3002:
      sendCommand(140, msg.getByte(0));
      return;
    case 3003:
      beginCommand(Logger.encodedLength(msg.getString(0)), 69).writeString(msg.getString(0));
      commit();
      return;
    case 3005:
      beginCommand(Logger.encodedLength(msg.getString(0)) + 3, 63).writeString(msg.getString(0)).writeByte(msg.getByte(0))
          .writeShort((short)msg.getInt(0));
      commit();
      return;
    case 3006:
      beginCommand(Logger.encodedLength(msg.getString(0)) + 2 + Logger.encodedLength(msg.getString(1))
          + Logger.encodedLength(msg.getString(2)), 66).writeString(msg.getString(0)).writeByte(msg.getByte(0))
          .writeByte(msg.getByte(1)).writeString(msg.getString(1)).writeString(msg.getString(2));
      commit();
      return;
    case 3008: {
      DataInputStream in;
      // Request 3008 first loads the Huffman tables that readHuffman uses, then sends command 13.
      try {
        in = new DataInputStream(this.resources.openResource(3, "dictionary.dat"));
      } catch (IOException ioe) {
        throw Logger.wrap(1261646660, ioe);
      }
      try {
        // The symbol count is little-endian while each symbol is big-endian; the tree holds pairs
        // of little-endian shorts, and its last pair stays zero.
        short length = (short)(in.readByte() & 0xFF | in.readByte() << 8);
        this.symbols = new short[length];
        for (int j = 0; j < length; j++) {
          this.symbols[j] = (short)(in.readByte() << 8 | in.readByte() & 0xFF);
        }
        this.tree = new short[length * 2];
        for (int j = 0; j < length * 2 - 2; j += 2) {
          this.tree[j] = (short)(in.readByte() & 0xFF | in.readByte() << 8);
          this.tree[(j + 1)] = (short)(in.readByte() & 0xFF | in.readByte() << 8);
        }
      } catch (Throwable t) {
        try {
          in.close();
          throw t;
        } catch (IOException e) {
          throw Logger.wrap(1261646660, e);
        }
      }
      try {
        in.close();
      } catch (IOException e) {
        throw Logger.wrap(1261646660, e);
      }
      // The length counts 10 fixed bytes (two ints, the count byte and the last byte), 3 bytes per
      // entry and the three strings.
      Logger cmd = beginCommand(10 + msg.getByte(0) * 3 + Logger.encodedLength(msg.getString(0))
          + Logger.encodedLength(msg.getString(1)) + Logger.encodedLength(msg.getString(2)), 13)
          .writeString(msg.getString(0)).writeInt(msg.getInt(0)).writeInt(msg.getInt(1)).writeString(msg.getString(1))
          .writeString(msg.getString(2));
      byte count = msg.getByte(0);
      cmd.writeByte(count);
      for (int i = 0; i < count; i++) {
        cmd.writeByte(msg.getByte(1 + i));
        cmd.writeShort((short)msg.getInt(2 + i));
      }
      cmd.writeByte(msg.getByte(1 + count));
      commit();
      return;
    }
    case 3009:
      // Indices are sent one higher than the message holds.
      sendCommand(111, (byte)(msg.getByte(0) + 1));
      return;
    case 3010:
      // x and y share one byte: packNibbles(3, 5) sends 0x53.
      sendCommand(160, packNibbles(msg.getByte(0), msg.getByte(1)));
      return;
    case 3011:
      beginCommand(Logger.encodedLength(msg.getString(0)) + Logger.encodedLength(msg.getString(1)) + 1, 62)
          .writeString(msg.getString(0)).writeByte(msg.getByte(0)).writeString(msg.getString(1));
      commit();
      return;
    case 3012:
      sendCommand(110, (byte)(msg.getByte(0) + 1));
      return;
    case 3013:
      sendCommand(53);
      return;
    case 3014: {
      int code;
      // Only choices 0 to 3 send a command, 100 to 103; any other value sends nothing.
      switch (msg.getByte(0)) {
      case 0:
        code = 100;
        break;
      case 1:
        code = 101;
        break;
      case 2:
        code = 102;
        break;
      case 3:
        code = 103;
        break;
      default:
        return;
      }
      sendCommand(code);
      return;
    }
    case 3015:
      beginCommand(Logger.encodedLength(msg.getString(0)), 64).writeString(msg.getString(0));
      commit();
      return;
    case 3016:
      beginCommand(9, 74).writeInt(msg.getInt(0)).writeInt(msg.getInt(1)).writeByte(msg.getByte(0));
      commit();
      return;
    case 3017:
      sendCommand(154, msg.getByte(0));
      return;
    case 3018:
      sendCommand(153);
      return;
    case 3019:
      sendCommand(161);
      return;
    case 3020:
      beginCommand(12, 71).writeInt(msg.getInt(0)).writeInt(msg.getInt(1)).writeInt(msg.getInt(2));
      commit();
      return;
    case 3022:
      sendCommand(131, (byte)(msg.getByte(0) + 1));
      return;
    case 3023:
      sendCommand(130, packNibbles(msg.getByte(0), msg.getByte(1)));
      return;
    case 3024:
      beginCommand(4, 73).writeInt(msg.getInt(0));
      commit();
      return;
    case 3025:
      beginCommand(8, 70).writeInt(msg.getInt(0)).writeInt(msg.getInt(1));
      commit();
      return;
    case 3026:
      beginCommand(Logger.encodedLength(msg.getString(0)) + 8, 72).writeInt(msg.getInt(0)).writeInt(msg.getInt(1))
          .writeString(msg.getString(0));
      commit();
      return;
    case 3027:
      beginCommand(Logger.encodedLength(msg.getString(0)) + 4, 65).writeString(msg.getString(0))
          .writeShort((short)msg.getInt(0)).writeShort((short)msg.getInt(1));
      commit();
      return;
    case 3030:
      sendCommand(30);
      return;
    case 3031:
      sendCommand(20);
      return;
    case 3032:
      sendCommand(164, (byte)(msg.getByte(0) + 1), (byte)(msg.getByte(1) + 1));
      return;
    case 3034:
      sendCommand(43);
      return;
    case 3038:
      beginCommand(Logger.encodedLength(msg.getString(0)) + 1, 60).writeString(msg.getString(0)).writeByte(msg.getByte(0));
      commit();
      return;
    case 3039:
      sendCommand(31);
      return;
    case 3040:
      sendCommand(165, (byte)(msg.getByte(0) + 1), (byte)(msg.getByte(1) + 1));
      return;
    case 3041:
      beginCommand(2, 50).writeShort((short)msg.getInt(0));
      commit();
      return;
    case 3042:
      // With a first string both strings are sent as command 151; without one only the second
      // string is sent, as command 150.
      if (msg.getString(0) != null) {
        beginCommand(Logger.encodedLength(msg.getString(0)) + Logger.encodedLength(msg.getString(1)), 151)
            .writeString(msg.getString(0)).writeString(msg.getString(1));
        commit();
        return;
      }
      beginCommand(Logger.encodedLength(msg.getString(1)), 150).writeString(msg.getString(1));
      commit();
      return;
    case 3044:
      sendCommand(51);
      break;
    case 3045:
      sendCommand(120, (byte)(msg.getByte(0) + 1));
      return;
    case 3047: {
      byte index = msg.getByte(0);
      // The 3 payload bytes are written after beginCommand returns and must match the length
      // declared to it.
      beginCommand(3, 12);
      this.outBuffer.writeByte(index);
      this.outBuffer.writeByte((byte)20);
      this.outBuffer.writeByte((byte)1);
      commit();
      return;
    }
    case 3048: {
      byte index = msg.getByte(0);
      beginCommand(1, 13);
      this.outBuffer.writeByte(index);
      commit();
      return;
    }
    case 3049:
      sendCommand(14);
      return;
    case 3050:
      sendCommand(169, msg.getByte(0));
      return;
    case 3052:
      sendCommand(17);
      return;
    case 3053:
      sendCommand(18, msg.getByte(0));
      return;
    case 3054:
      beginCommand(2, 19).writeByte((byte)20).writeByte((byte)1);
      commit();
      return;
    case 3055:
      beginCommand(Logger.encodedLength(msg.getString(0)), 14).writeString(msg.getString(0));
      commit();
      return;
    case 3056:
      sendCommand(15);
      return;
    case 3057:
      beginCommand(2, 16).writeShort((short)msg.getInt(0));
      commit();
      return;
    case 3058:
      beginCommand(10 + Logger.encodedLength(msg.getString(0)) + Logger.encodedLength(msg.getString(1))
          + Logger.encodedLength(msg.getString(2)), 12).writeString(msg.getString(0)).writeInt(msg.getInt(0))
          .writeInt(msg.getInt(1)).writeString(msg.getString(1)).writeString(msg.getString(2))
          .writeByte((byte)(msg.getByte(0) + 1)).writeByte((byte)(msg.getByte(1) + 1));
      commit();
      return;
    case 3059:
      beginCommand(7, 40).writeShort((short)msg.getInt(0)).writeShort((short)msg.getInt(1)).writeByte(msg.getByte(0))
          .writeShort((short)msg.getInt(2));
      commit();
      return;
    case 3060:
      // The second string is written in its limited form, so its size comes from
      // Logger.limitedLength with the same limit of 50.
      beginCommand(5 + Logger.encodedLength(msg.getString(0)) + Logger.limitedLength(msg.getString(1), 50), 3)
          .writeByte(msg.getByte(0)).writeString(msg.getString(0)).writeByte(msg.getByte(1))
          .writeShort((short)msg.getInt(0)).writeByte(msg.getByte(2)).writeLimitedString(msg.getString(1), 50);
      commit();
      return;
    case 3061:
      beginCommand(Logger.encodedLength(msg.getString(0)), 21).writeString(msg.getString(0));
      commit();
      return;
    case 3062:
      beginCommand(8, 22).writeShort((short)msg.getInt(0)).writeShort((short)msg.getInt(1))
          .writeShort((short)msg.getInt(2)).writeShort((short)msg.getInt(3));
      commit();
      return;
    default:
      throw Logger.illegalArgument(1194735960, String.valueOf(msg.size));
    }
  }

  /**
   * Evaluates one node of a compiled string from input: 0 a string, 1 an argument reference, 2 a
   * conditional, 3 an integer, 4 a comparison, 5 a concatenation, 6 a switch. Branches not taken
   * are consumed with skipValue so the stream stays aligned for whatever follows.
   */
  private Object readValue() throws IOException {
    int type = this.input.readUnsignedByte();
    switch (type) {
    case 0:
      return Logger.readString(this.input);
    case 3:
      return Logger.toInteger(this.input.readInt());
    case 1: {
      int index = this.input.readUnsignedByte();
      // An index past the argument array yields "#" and the index, such as "#2"; a null argument
      // yields an empty string.
      if (index >= this.args.length) return "#" + index;
      return this.args[index] != null ? this.args[index] : "";
    }
    case 2: {
      boolean hasElse = this.input.readBoolean();
      Object argument = readValue();
      boolean flag;
      // Truth test: a Boolean is its own value, an Integer is true when non-zero, a String when
      // non-empty, and null or any other type is false.
      if (argument != null)
      {
        if (!(argument instanceof Boolean)) {
          if (!(argument instanceof Integer)) {
            if (((argument instanceof String)) && (((String)argument).length() > 0)) {
              flag = true;
            }
            else {
              flag = false;
            }
          }
          else if (((Integer)argument).intValue() != 0) {
            flag = true;
          }
          else {
            flag = false;
          }
        }
        else {
          flag = ((Boolean)argument).booleanValue();
        }
      }
      else {
        flag = false;
      }
      // Layout is an else flag, the condition, the then-branch and an optional else-branch; a
      // false condition without an else-branch yields an empty string.
      if (!flag) {
        if (!hasElse) {
          skipValue();
          return "";
        }
        skipValue();
        return readValue();
      }
      Object o = readValue();
      if (hasElse) skipValue();
      return o;
    }
    case 4: {
      int op = this.input.readByte(); Object left = readValue(); Object right = readValue();
      // The operator byte selects the comparison in evaluate, and the outcome becomes a Boolean.
      return Logger.toBoolean(evaluate(op, left, right));
    }
    // Layout is the subject, a count, that many case labels, that many case values, a default flag
    // and an optional default; the first label equal to the subject selects the value at the same
    // position.
    case 6: {
      Object value = readValue();
      int count = this.input.readUnsignedByte();
      int matchIndex = -1;
      int i = 0;
      for (; i < count; i++)
      {
        if (evaluate(0, readValue(), value)) {
          matchIndex = i;
          break;
        }
      }
      // Labels after the match are skipped unevaluated.
      for (i++; i < count; i++) {
        skipValue();
      }
      // Without a match all values are skipped and the default, if present, is the result;
      // otherwise the result is an empty string.
      if (matchIndex == -1) {
        for (int j = 0; j < count; j++) {
          skipValue();
        }
        if (this.input.readBoolean()) {
          return readValue();
        }
        return "";
      }
      int j;
      for (j = 0; j < matchIndex; j++) {
        skipValue();
      }
      Object result = readValue();
      for (j++; j < count; j++) {
        skipValue();
      }
      if (this.input.readBoolean()) skipValue();
      return result;
    }
    case 5: {
      // A 2-byte part count follows, each part evaluated and appended in order.
      StringBuffer text = new StringBuffer(16);
      int length = this.input.readUnsignedShort();
      while (length-- > 0) {
        text.append(readValue());
      }
      return text.toString();
    }
    }
    throw Logger.ioError(861419610, String.valueOf(type));
  }

  /**
   * Consumes one node without evaluating it; it must mirror readValue's layouts exactly, or every
   * later node is misread.
   */
  private void skipValue()
    throws IOException
  {
    int type = this.input.readUnsignedByte();
    switch (type) {
    case 0:
      Logger.readString(this.input);
      return;
    case 1:
      this.input.readByte();
      return;
    case 2: {
      boolean hasElse = this.input.readBoolean();
      skipValue();
      skipValue();
      if (hasElse) skipValue();
      return;
    }
    case 3:
      this.input.readInt();
      return;
    case 4:
      this.input.readByte();
      skipValue();
      skipValue();
      return;
    case 6:
      skipValue();
      // Labels and values together are twice the count: a count of 3 skips 6 nodes.
      for (int i = this.input.readUnsignedByte() << 1; i-- > 0; )
      {
        skipValue();
      }
      if (this.input.readBoolean()) skipValue();
      break;
    case 5:
      for (int i = this.input.readUnsignedShort(); i-- > 0; ) {
        skipValue();
      }
      break;
    default:
      throw Logger.ioError(826822216, String.valueOf(type));
    }
  }

  /**
   * Resolves a string id: when pages are set the top 4 bits pick a page table, and the low 12 bits
   * pick a slot. Plain strings are returned as stored; compiled ones are evaluated with pValues as
   * arguments. An id of -1 yields an empty string.
   */
  public String lookupString(short pId, Object[] pValues)
  {
    if (pId == -1) {
      return "";
    }
    GameClient page = this.pages != null ? this.pages[pId >> 12 & 0xF] : null;
    // A page entry that is this table itself is resolved locally, so a table can register itself
    // without recursing.
    if (page != null && page != this) {
      return page.lookupString(pId, pValues);
    }
    Object string = this.constants[(pId & 0xFFF)];
    if ((string instanceof String)) {
      return (String)string;
    }
    if ((string instanceof byte[])) {
      // Evaluation uses this instance's reader, argument array and text buffer, so two lookups on
      // one table cannot run at the same time.
      ByteArrayInput.setBuffer(this.streamAdapter, (byte[])string);
      this.args = pValues;
      try
      {
        // The leading 2 bytes, stored there by the constructor, give the number of top-level
        // values to append.
        int parameterCount = this.input.readUnsignedShort();
        for (int i = 0; i < parameterCount; i++) {
          this.textBuffer.append(readValue());
        }
      }
      catch (IOException e)
      {
        throw Logger.wrap(1180321862, e);
      } finally {
        this.args = null;
      }
      String value = this.textBuffer.toString();
      // The buffer is emptied after its text is copied, so the next lookup starts from nothing.
      this.textBuffer.delete(0, this.textBuffer.capacity());
      return value;
    }
    throw Logger.typeError(1179071053);
  }

  /**
   * Closes output, input and connection in that order; each failure is logged and sets failed, and
   * each field is nulled in any case, so repeated calls do nothing more.
   */
  public void close()
  {
    synchronized (this) {
      if (this.output != null) {
        try {
          this.output.close();
        } catch (IOException e) {
          Logger.logError((byte)1, 893864533, e);
          this.failed = true;
        }
        finally {
          this.output = null;
        }
      }
      if (this.input != null) {
        try {
          this.input.close();
        } catch (IOException e) {
          Logger.logError((byte)1, 878265392, e);
          this.failed = true;
        }
        finally {
          this.input = null;
        }
      }
      if (this.connection != null) {
        try {
          this.connection.close();
        } catch (IOException e) {
          Logger.logError((byte)1, 1496859442, e);
          this.failed = true;
        }
        finally {
          this.connection = null;
        }
      }
    }
  }

  /**
   * Opens a read-write socket to the address. A connection that is not a socket connection throws;
   * when either stream fails to open, the connection is closed, failed is set and the instance is
   * left without streams.
   */
  public GameClient(HostPort address)
  {
    try {
      try {
        this.connection = (SocketConnection)Connector.open("socket://" + address.host + ':' + address.port, 3, false);
      } catch (ClassCastException e) {
        throw Logger.ioError(893539905, "Connect failed: " + address);
      }
      try {
        this.input = this.connection.openDataInputStream();
      } catch (IOException e) {
        close();
        this.failed = true;
        Logger.logError((byte)1, 861296705, e);
        return;
      }
      try {
        this.output = this.connection.openOutputStream();
      } catch (IOException e) {
        close();
        this.failed = true;
        Logger.logError((byte)1, 878072388, e);
      }
    } catch (Throwable thrown) {
      // sneakyThrow rethrows checked exceptions from Connector.open without the constructor
      // declaring them.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Logs the code with its detail and sets failed, which stops decoding of the current packet.
   */
  private void fail(int pCode, String pDetail)
  {
    Logger.logMessage((byte)2, pCode, pDetail);
    this.failed = true;
  }

  /**
   * Sends a command with two payload bytes, matching the length of 2 declared to beginCommand.
   */
  private void sendCommand(int command, byte x, byte y) {
    beginCommand(2, command).writeByte(x).writeByte(y);
    commit();
  }

  /**
   * Only valid while screen 6009 is shown: a text answers the dialog with 3026 and shows the wait
   * text, while null cancels the dialog; any other screen throws.
   */
  public void sendText(String pText)
  {
    if (this.context.isCurrentCmd((short)6009)) {
      if (pText != null) {
        this.context.getInputHandler().createMessage((short)3026).addInt(this.messageId).addInt(getSelectedItemId()).addObject(pText).post();
        reset();
        showWaitText();
        return;
      }
      cancel();
      return;
    }
    throw Logger.illegalState(1196307255);
  }

  private void sendCommand(int command, byte value) {
    beginCommand(1, command).writeByte(value);
    commit();
  }

  private void sendCommand(int pCommand) {
    beginCommand(0, pCommand);
    commit();
  }

  /**
   * The top 8 bits of an index value give the store number: 0x02000005 is record 5 in store 2.
   */
  private RecordStore recordStoreFor(int pLocation) throws RecordStoreException {
    return getStore(pLocation >>> 24);
  }

  public GameClient setObject(short pId, LayoutNode pNode) {
    this.objects[pId] = pNode;
    return this;
  }

  /**
   * Sets the string table serving the ids of a text page (id >>> 12).
   */
  public GameClient setPage(int page, GameClient table) {
    if (this.pages == null) {
      this.pages = new GameClient[16];
    }
    this.pages[page] = table;
    return this;
  }

  public GameClient register(short pId, GameClient pParser) {
    this.parsers[pId] = pParser;
    return this;
  }

  public void resetBuffer() {
    this.buffer.discard();
  }

  public byte[] getBytes() {
    return this.buffer.getData();
  }

  public Buffer getKeys() throws RecordStoreException {
    loadIndex();
    return this.index.keys();
  }

  public int getCount() throws RecordStoreException {
    loadIndex();
    return this.index.size();
  }

  /**
   * After measureRows, messageId holds the first dark row; the result is shifted up by 4 pixels.
   */
  public int getTop() {
    return this.messageId - 4;
  }

  public int getBottom() {
    return this.remaining - 4;
  }

  /**
   * The length of the token last returned by nextToken.
   */
  public int getTokenLength() {
    return this.total - this.remaining;
  }

  /**
   * Returns the single shared updatePacket re-initialised for messageId; every call hands out the
   * same object.
   */
  public Buffer createUpdate(short messageId)
  {
    return this.updatePacket.init(messageId, this);
  }

  public Buffer createMessage(short messageId)
  {
    return this.requestPacket.init(messageId, this);
  }

  /**
   * With an empty argument array, every parameter reference renders as "#" followed by its index.
   */
  public final String getText(short pId)
  {
    return lookupString(pId, this.defaultArgs);
  }

  public final String lookupWithArg(short pId, Object pArg)
  {
    // The argument is cleared in finally so singleArg does not keep it alive after the lookup.
    this.singleArg[0] = pArg;
    try {
      return lookupString(pId, this.singleArg);
    } finally {
      this.singleArg[0] = null;
    }
  }

  /**
   * Draws each character at the same point (4, 4) on the off-screen image that setFont prepared;
   * nothing advances between characters.
   */
  public GameClient drawText(String text)
  {
    int length = text.length();
    for (int i = 0; i < length; i++) {
      char chr = text.charAt(i);
      this.graphics.drawChar(chr, 4, 4, 0);
    }
    return this;
  }

  /**
   * Builds one 2034 message with the batch code followed by 15 Huffman runs.
   */
  private Buffer buildBatch(byte code)
  {
    Buffer out = this.listeners.obtain((short)2034).addInt(code);
    for (int i = 0; i < 15; i++) {
      readHuffman(out);
    }
    return out;
  }

  /**
   * Queues a 3-byte key event (type 0, the code, -1 for pressed or 0 for released) for
   * dispatchKeys; when the buffer has no room the event is dropped.
   */
  private void queueKey(byte code, boolean pressed) {
    if (this.buffer.reserve(3, -1)) {
      this.buffer.writeByte((byte)0).writeByte(code).writeByte((byte)(pressed ? -1 : 0));
      this.buffer.release(3);
    }
  }

  private void closeStore()
  {
    if (this.recordStore != null) {
      try {
        this.recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
        Logger.logError((byte)2, 1145393754, e);
      }
      // total = -1 tells getStore that no store is open, so the next getStore opens one.
      this.recordStore = null;
      this.total = -1;
    }
  }

  /**
   * Converts for comparison: an Integer as is, true to 1, a numeric string parsed, and false,
   * null, unparsable text or any other type to 0.
   */
  private static int toInt(Object value)
  {
    if (value != null)
    {
      if (!(value instanceof Boolean)) {
        if ((value instanceof Integer)) {
          return ((Integer)value).intValue();
        }
        if ((value instanceof String))
          try { return Integer.parseInt((String)value);
          } catch (NumberFormatException e) {}
      } else {
        if (((Boolean)value).booleanValue()) return 1;
      }
    }
    return 0;
  }

  /**
   * A key code counts as a soft key when the canvas names it with text containing SOFT in any
   * case; codes the canvas rejects count as not.
   */
  private static boolean hasSoftKey(Canvas canvas, int keyCode) {
    String keyName;
    try {
      keyName = canvas.getKeyName(keyCode);
    }
    catch (IllegalArgumentException e) {
      return false;
    }
    if ((keyName != null) && (keyName.toUpperCase().indexOf("SOFT") != -1)) return true;
    return false;
  }

  private static boolean classExists(String className) {
    try {
      Class.forName(className);
      return true;
    }
    catch (ClassNotFoundException e) {
      return false;
    }
  }

  public GameClient addHandler(MessageHandler pHandler)
  {
    // Locks the handler list so changes do not overlap with other code locking listeners.
    synchronized (this.listeners) {
      this.listeners.addHandler(pHandler);
      return this;
    }
  }

  public GameClient removeHandler(MessageHandler pHandler)
  {
    synchronized (this.listeners) {
      this.listeners.removeHandler(pHandler);
      return this;
    }
  }

  public DataInputStream getInput()
  {
    // Reads under the lock that close holds while nulling the streams.
    synchronized (this) {
      return this.input;
    }
  }

  public OutputStream getOutput()
  {
    synchronized (this) {
      return this.output;
    }
  }

  public boolean isFailed()
  {
    synchronized (this) {
      return this.failed;
    }
  }

  public boolean hasConnection()
  {
    synchronized (this) {
      return this.connection != null;
    }
  }

  /**
   * Parses the whole layout tree from the root and closes the stream afterwards, whether or not
   * parsing succeeded.
   */
  public LayoutNode readObject() throws IOException
  {
    try {
      return parseNode();
    } finally {
      this.input.close();
    }
  }

  public GameClient deleteRecord(String pKey) throws RecordStoreException
  {
    enter();
    try {
      int key = findRecord(pKey);
      if (key != -1) {
        recordStoreFor(key).deleteRecord(key & 0xFFFFFF);
        this.index.remove(pKey);
        // Marks the index as changed so the outermost leave writes it back.
        this.failed = true;
      }
    } finally {
      leave();
    }
    return this;
  }

  /**
   * Finds the first and the last row of the image that contain a black pixel.
   */
  public GameClient measureRows()
  {
    int width = this.image.getWidth();
    int height = this.image.getHeight();
    // messageId moves down until a row has a pixel whose RGB is 0; it ends at height when no row
    // has one.
    this.messageId = 0;
    boolean blank;
    do {
      this.image.getRGB(this.pixels, 0, width, 0, this.messageId, width, 1);
      blank = true;
      for (int i = 0; i < width; i++) {
        if ((this.pixels[i] & 0xFFFFFF) != 0) {
          continue;
        }
        blank = false;
        break;
      }
    }
    while ((blank) && (++this.messageId < height));
    // remaining moves up from the bottom row and ends at -1 when no row has a black pixel.
    this.remaining = (height - 1);
    do {
      this.image.getRGB(this.pixels, 0, width, 0, this.remaining, width, 1);
      blank = true;
      for (int i = 0; i < width; i++) {
        if ((this.pixels[i] & 0xFFFFFF) != 0) {
          continue;
        }
        blank = false;
        break;
      }
    }
    while ((blank) && (--this.remaining >= 0));
    return this;
  }

  /**
   * Drops all per-dialog state; connected and direction are kept, which is why cancel clears them
   * separately.
   */
  private void reset()
  {
    this.messageId = (this.selectedIndex = -1);
    this.name = null;
    this.flags = null;
    this.items = null;
    this.failed = false;
    this.started = false;
    this.sameSession = false;
  }

  /**
   * Tokenizes length characters of chars from offset; name is cleared because currentChar reads
   * name in preference to chars.
   */
  public void setChars(char[] chars, int offset, int length)
  {
    this.chars = chars;
    this.selectedIndex = offset;
    this.messageId = length;
    this.name = null;
    this.total = 0;
    this.remaining = 0;
  }

  /**
   * Sets up a tokenizer over the given text, starting at index 0.
   */
  public GameClient(String pName)
  {
    this.name = pName;
    this.chars = null;
    this.total = 0;
    this.remaining = 0;
  }

  public GameClient(int size)
  {
    this.buffer = new Logger(size, false);
  }

  public GameClient(boolean a, boolean b)
  {
    this(false);
  }

  public void handleKeyUp(int keyCode, int gameCode) {
    byte code = mapKey(keyCode, gameCode, false);
    if (code != -1) {
      queueKey(code, false);
    }
  }

  public void handleKeyPress(int keyCode, int gameCode)
  {
    byte code = mapKey(keyCode, gameCode, true);
    if (code != -1) {
      queueKey(code, true);
    }
  }

  /**
   * Loads the index on first use; -1 means the key is absent.
   */
  private int findRecord(String pKey) throws RecordStoreException {
    loadIndex();
    Integer n = (Integer)this.index.get(pKey);
    if (n != null) return n.intValue();
    return -1;
  }

  /**
   * Returns whether enough bytes of the current packet remain, reporting an error otherwise.
   *
   * @param pCode the error code to report.
   * @param pNeeded the number of bytes needed.
   *
   * @return <code><b>true</b></code> if they do, <code><b>false</b></code> otherwise.
   */
  private boolean ensureAvailable(int pCode, int pNeeded) {
    // Once failed is set every later check returns false without logging again, so a truncated
    // packet reports a single error.
    if (!this.failed) {
      if (this.remaining >= pNeeded)
        return true;
      fail(pCode, null);
    }
    return false;
  }

  /**
   * Waits in 250 ms steps for at least 2 buffered bytes; gives up when the socket is gone and
   * nothing is buffered, or after selectedIndex milliseconds, 60000 in the protocol constructor.
   */
  public boolean waitForData()
  {
    long start = System.currentTimeMillis();
    while (!this.buffer.waitFor(2, 250)) {
      if (!hasMore() || System.currentTimeMillis() - start >= this.selectedIndex) {
        return false;
      }
    }
    return true;
  }

  /**
   * Reserves length + 3 bytes and writes a 2-byte size of length + 1 (covering the command byte)
   * and the command: a 1-byte payload reserves 4 bytes with a size field of 2. total keeps the
   * reservation for commit, and the reservation is retried until it succeeds.
   */
  private Logger beginCommand(int length, int command)
  {
    this.total = (length + 3);
    while (!this.outBuffer.reserve(this.total, this.selectedIndex)) {}
    return this.outBuffer.writeShort((short)(length + 1)).writeByte((byte)command);
  }

  /**
   * Discards buffered input, closes the socket, then asks both worker threads to stop without
   * waiting for them.
   */
  public void shutdown()
  {
    resetBuffer();
    this.socket.close();
    int len = this.workers.length;
    for (int i = 0; i < len; i++) {
      this.workers[i].requestStop();
    }
  }

  /**
   * x goes in the low nibble and y in the high nibble, each cut to 4 bits: (3, 5) gives 0x53.
   */
  private static byte packNibbles(int x, int y)
  {
    return (byte)(y << 4 & 0xF0 | x & 0xF);
  }

  /**
   * -1 shows the options again at the previous selection, or cancels when there are none; any
   * other index answers with 3016 carrying index + 1.
   */
  public void sendSelection(int index)
  {
    if (index != -1) {
      this.context.getInputHandler().createMessage((short)3016).addInt(this.messageId).addInt(getSelectedItemId()).addByte((byte)(index + 1)).post();
      reset();
      showWaitText();
      return;
    }
    if ((this.items != null) && (this.items.length != 0)) {
      buildItemList(this.selectedIndex).post();
      return;
    }
    cancel();
  }

  /**
   * The screen holds the option count at int 1 and the option values from int 3 on; an index
   * outside that count throws, and -1 behaves as in sendSelection.
   */
  public void selectItem(int index)
  {
    if (index != -1) {
      if ((index >= 0) && (index < this.context.getScreen().getInt(1))) {
        int value = this.context.getScreen().getInt(index + 3);
        this.context.getInputHandler().createMessage((short)3020).addInt(this.messageId).addInt(getSelectedItemId()).addInt(value).post();
        reset();
        showWaitText();
        return;
      }
      throw Logger.illegalArgument(1163216951, String.valueOf(index));
    }
    if ((this.items != null) && (this.items.length != 0)) {
      buildItemList(this.selectedIndex).post();
      return;
    }
    cancel();
  }

  /**
   * Acts only inside a dialog. Options whose flags are 0, 32 or 64 are sent at once as an action.
   * Others scroll (bit 1 forward, bit 2 back, neither resets direction), refresh the list, and
   * with bit 8 or 16 switch to screen 6011 or 6010. An id of -1 cancels unless the session repeats
   * and keep is set; an unknown id throws.
   */
  public void chooseItem(int itemId, boolean keep)
  {
    if (this.messageId != -1) {
      if (itemId != -1) {
        int i = 0;
        while (true) {
          if (i >= this.items.length) {
            i = -1;
            break;
          }
          if (itemId == this.items[i].style) {
            break;
          }
          i++;
        }
        if (i != -1) {
          this.selectedIndex = i;
          byte itemFlags = this.flags[i];
          if ((itemFlags != 0) && (itemFlags != 32) && (itemFlags != 64))
          {
            if ((itemFlags & 0x1) == 0) {
              if ((itemFlags & 0x2) == 0) {
                this.direction = 0;
              } else {
                applyChoice(itemId, true);
              }
            } else {
              applyChoice(itemId, false);
            }
            buildItemList(i).post();
            // Bit 8 switches to screen 6011, re-posting the saved updatePacket when another screen
            // is showing, then sends the close packet.
            if (((itemFlags & 0x8) != 0) && ((this.context.getScreen().size == 6010) || (this.context.getScreen().size == 6011)))
            {
              if (this.context.getScreen().size != 6011)
              {
                this.context.getDialog().init((short)5004, this.context);
                this.context.newPacket((short)6011).copyFrom(this.updatePacket).post();
                buildItemList(this.selectedIndex).post();
              }
              sendClose();
            }
            // Bit 16 switches to screen 6010 the same way with the saved requestPacket, then sends
            // the start code.
            if (((itemFlags & 0x10) != 0) && ((this.context.getScreen().size == 6010) || (this.context.getScreen().size == 6011)))
            {
              if (this.context.getScreen().size != 6010)
              {
                this.context.getDialog().init((short)5004, this.context);
                this.context.newPacket((short)6010).copyFrom(this.requestPacket).post();
                buildItemList(this.selectedIndex).post();
              }
              sendStartCode(this.context.getStartCode());
              return;
            }
            return;
          }
          this.direction = 0;
          sendAction(itemId);
          reset();
          showWaitText();
          return;
        }
        throw Logger.notFound(842613588, String.valueOf(itemId));
      }
      if ((!this.sameSession) || (!keep)) {
        cancel();
        return;
      }
    }
  }

  /**
   * Keeps one store open at a time: store 0 is named by name and store n by name, a dash and n, so
   * "save" gives "save-3" for store 3. Asking for the open store's number returns it without any
   * I/O.
   */
  private RecordStore getStore(int storeIndex) throws RecordStoreException
  {
    if (storeIndex != this.total) {
      if (this.recordStore != null) {
        this.recordStore.closeRecordStore();
        this.recordStore = null;
      }
      String storeName;
      if (storeIndex != 0) {
        storeName = this.name + '-' + storeIndex;
      } else {
        storeName = this.name;
      }
      this.recordStore = RecordStore.openRecordStore(storeName, true);
      this.total = storeIndex;
      return this.recordStore;
    }
    return this.recordStore;
  }

  /**
   * Builds the 5002 list of the options that may be shown: with bit 1 they are hidden when
   * retreating is not allowed, with bit 2 when advancing is not, and index moves down for each
   * hidden option at or before it. With options 0 to 3, index 2 and option 1 hidden, three options
   * are listed with index 1.
   */
  Buffer buildItemList(int index)
  {
    boolean canRetreat = this.context.getUi().isNavigable();
    boolean canAdvance;
    // On screen 6012, or on 6011 when the UI cannot navigate, the screen's booleans 0 and 1 add to
    // advancing and retreating.
    if ((canRetreat || !this.context.isCurrentCmd((short)6011)) && !this.context.isCurrentCmd((short)6012)) {
      canAdvance = canRetreat;
    } else {
      canAdvance = canRetreat | this.context.getScreen().getBoolean(0);
      canRetreat |= this.context.getScreen().getBoolean(1);
    }
    // On screen 6010 the saved update packet can allow a direction that is still missing.
    if (((!canAdvance) || (!canRetreat)) && (this.context.isCurrentCmd((short)6010)) && (this.updatePacket != null))
    {
      canAdvance |= this.updatePacket.getBoolean(0);
      canRetreat |= this.updatePacket.getBoolean(1);
    }
    Buffer cmd = this.context.newPacket((short)5002).addByte((byte)6).addObject(this.context.getUi().getString((short)4155));
    int count = this.items.length;
    for (int i = 0; i < count; i++) {
      if (((!canRetreat) && ((this.flags[i] & 0x1) != 0)) || ((!canAdvance) && ((this.flags[i] & 0x2) != 0)))
      {
        if ((index >= i) && (index > 0)) {
          index--;
        }
      }
      else
      {
        cmd.addObject(this.items[i]);
      }
    }
    cmd.addInt(index);
    return cmd;
  }

  /**
   * On screens 6011 and 6010, when the saved update packet allows this direction and the UI
   * reports scrolling blocked, the choice goes to the server with the direction recorded.
   * Otherwise a local 4010 scroll is posted and the UI's selected option is kept in total for
   * sendClose.
   */
  private void applyChoice(int itemId, boolean second)
  {
    if ((this.context.getScreen().size == 6011) || (this.context.getScreen().size == 6010)) {
      if ((this.updatePacket != null) && this.updatePacket.getBoolean(second ? 0 : 1)
          && this.context.getUi().isScrollBlocked(second)) {
        this.direction = ((byte)(second ? -1 : 1));
        sendAction(itemId);
        showWaitText();
        return;
      }
    }
    this.context.newPacket((short)4010).addBoolean(!second).addBoolean(false).post();
    this.total = this.context.getUi().getSelectedOption();
  }

  public GameClient(boolean e)
  {
  }

  public GameClient(boolean a, boolean b, boolean c, boolean d)
  {
  }

  GameClient(boolean a, boolean b, boolean c)
  {
  }

  protected GameClient()
  {
    this.defaultArgs = new Object[0];
    this.singleArg = new Object[1];
  }

  /**
   * Releases exactly the bytes beginCommand reserved, passing the finished frame on through
   * outBuffer.
   */
  private void commit()
  {
    this.outBuffer.release(this.total);
  }

  private void sendClose()
  {
    // total carries the option picked in applyChoice, or -1 when none was.
    this.context.newPacket((short)5000).addByte((byte)14).addInt(this.total).post();
  }

  private void sendStartCode(byte pStartCode)
  {
    this.context.newPacket((short)5000).addByte((byte)17).addInt(0).addByte(pStartCode).post();
  }

  private void sendAction(int itemId)
  {
    this.context.getInputHandler().createMessage((short)3025).addInt(this.messageId).addInt(itemId).post();
  }

  /**
   * sendEnd runs while connected is still set, and 3024 is sent before reset clears messageId, so
   * it carries the current dialog id.
   */
  public void cancel() {
    sendEnd();
    this.context.getInputHandler().createMessage((short)3024).addInt(this.messageId).post();
    reset();
    this.connected = false;
    this.direction = 0;
    hideWaitText();
    this.context.sendExit();
  }

  public void sendReset()
  {
    this.context.getInputHandler().createMessage((short)3025).addInt(0).addInt(11).post();
    showWaitText();
  }

  private void showWaitText()
  {
    // remaining holds the handle of the shown wait text until hideWaitText hands it back; -1 means
    // none is shown.
    this.remaining = this.context.sendShortText((short)2, false, true);
  }

  /**
   * Raises the nesting depth; each enter must be paired with a leave in a finally.
   */
  public void enter()
  {
    this.remaining += 1;
  }

  public void clearText()
  {
    this.chars = null;
    this.name = null;
  }

  /**
   * Returns the shared buffer cleared when size fits its capacity; otherwise a new outBuffer that
   * the next writeRecord uses once and drops.
   */
  public Logger prepareBuffer(int size) {
    if (size <= this.buffer.getCapacity()) {
      this.buffer.clear();
      this.buffer.position();
      return this.buffer;
    }
    this.outBuffer = new Logger(size, false);
    return this.outBuffer;
  }

  public static int charToIndex(char ch) {
    int i = ch - 176;
    if ((i >= 0) && (i <= 19)) {
      return i;
    }
    throw Logger.illegalArgument(1196314680, String.valueOf((int)ch));
  }

  public LayoutNode getObject(short pId) {
    // Throws for an id out of range or a slot that parseNode never filled.
    if ((pId >= 0) && (pId < this.objects.length)) {
      LayoutNode node = this.objects[pId];
      if (node != null) {
        return node;
      }
    }
    throw Logger.illegalArgument(945441347, String.valueOf(pId));
  }

  private void hideWaitText()
  {
    if (this.remaining != -1) {
      this.context.sendIndex(this.remaining);
      this.remaining = -1;
    }
  }

  /**
   * Only a connected dialog hides the wait text, posts 6014 and returns to the map.
   */
  private void sendEnd()
  {
    if (this.connected) {
      hideWaitText();
      this.context.newPacket((short)6014).post();
      this.context.returnToMap();
    }
  }

  private byte getSelectedItemId()
  {
    // Falls back to 1 when there are no options or no valid selection.
    return (this.items == null) || (this.items.length == 0) || (this.selectedIndex < 0) || (this.selectedIndex >= this.items.length) ? 1 : this.items[this.selectedIndex].style;
  }

  private static boolean hasFlags(int value, int mask)
  {
    // True only when every bit of mask is set.
    return (value & mask) == mask;
  }

  public boolean hasMore()
  {
    // More input can arrive while the socket is open, and bytes already buffered still count after
    // it closes.
    return (this.socket.hasConnection()) || (this.buffer.available() > 0);
  }

  public boolean isShowing()
  {
    return (this.context.isCurrentCmd((short)6009)) || (this.context.isCurrentCmd((short)6011)) || (this.context.isCurrentCmd((short)6012)) || (this.context.isCurrentCmd((short)6010));
  }

  private static boolean isSpace(char ch)
  {
    return (ch == ' ') || (ch == '\t');
  }

  public static boolean isExtended(char ch) {
    // The same 20-character range that charToIndex maps.
    return (ch >= '\u00b0') && (ch <= '\u00c3');
  }

  /**
   * Replays queued input events to receiver: type 0 is a key press or release, type 1 a typed
   * character, each 3 bytes. Each event is consumed before delivery; failures of key events are
   * logged and skipped, while failures of typed characters and unknown event types propagate.
   */
  public void dispatchKeys(LayoutNode receiver)
  {
    int available = this.buffer.beginRead(3, true, -1);
    while (available > 0) {
      switch (this.buffer.readByte()) {
      case 0: {
        byte key = this.buffer.readByte();
        boolean pressed = this.buffer.readByte() != 0;
        available -= 3;
        this.buffer.consume(3);
        try {
          if (pressed) {
            receiver.keyPressed(key);
            continue;
          }
          receiver.keyReleased(key);
          continue;
        } catch (Throwable e) {
          Logger.logError((byte)2, 1295601753, e);
          continue;
        }
      }
      case 1: {
        char ch = (char)this.buffer.readShort();
        this.buffer.consume(3);
        available -= 3;
        receiver.handlesKeyEvent(ch);
        continue;
      }
      default:
        throw Logger.illegalState(844707139);
      }
    }
  }

  /**
   * Maps a key to its game code; typed characters are queued directly and yield -1.
   */
  private byte mapKey(int keyCode, int gameCode, boolean typed)
  {
    // Digits 0 to 9 map to 4 to 13, # to 14, * to 15 and the detected soft key in total to 16;
    // these are checked first, so they are never queued as typed characters.
    if ((keyCode >= 48) && (keyCode <= 57)) return (byte)(keyCode - 48 + 4);
    if (keyCode == 35) return 14;
    if (keyCode == 42) return 15;
    if (keyCode == this.total) return 16;
    if (typed)
    {
      // For key presses, backspace maps to 17 and Enter to 16; printable characters from the set
      // below are queued as type 1 events.
      if (keyCode == 8) {
        return 17;
      }
      if ((keyCode == 10) || (keyCode == 13)) {
        return 16;
      }
      if (keyCode >= 32 && " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u00b0\u00c4\u00dc\u00d6\u00e4\u00fc\u00f6\u00df".indexOf(keyCode) != -1)
      {
        char ch = (char)keyCode;
        if (this.buffer.reserve(3, -1)) {
          this.buffer.writeByte((byte)1);
          this.buffer.writeShort((short)ch);
          this.buffer.release(3);
        }
        return -1;
      }
    }
    // Canvas game actions map as FIRE to 16, LEFT to 3, RIGHT to 1, UP to 0 and DOWN to 2;
    // anything else maps to 17.
    if (gameCode == 8) {
      return 16;
    }
    if (gameCode == 2) {
      return 3;
    }
    if (gameCode == 5) {
      return 1;
    }
    if (gameCode == 1) {
      return 0;
    }
    if (gameCode == 6) {
      return 2;
    }
    return 17;
  }

  /**
   * Returns the kind of the next token and sets remaining to its start and total to its end: 1 for
   * blanks, 2 for a line break (CR LF counts once), 3 for a word, 4 for one extended character, -1
   * at the end. "ab cd" yields 3 (0 to 2), 1 (2 to 3), 3 (3 to 5), then -1.
   */
  public int nextToken()
  {
    if ((this.name == null) && (this.chars == null)) {
      this.total = (this.remaining = 0);
      return -1;
    }
    this.remaining = this.total;
    for (;;) {
      char c = currentChar();
      if (c == 0)
      {
        // A word stops before any blank, line break, extended character or the end, which are
        // returned by the next call.
        if (this.remaining < this.total) return 3;
        clearText();
        return -1;
      }
      if (isSpace(c))
      {
        if (this.remaining < this.total) return 3;
        do
        {
          this.total += 1;
          c = currentChar(); } while (isSpace(c));
        return 1;
      }
      if ((c == '\r') || (c == '\n'))
      {
        if (this.remaining < this.total) return 3;
        this.total += 1;
        if ((c == '\r') && (currentChar() == '\n')) this.total += 1;
        return 2;
      }
      if (isExtended(c))
      {
        if (this.remaining < this.total) return 3;
        this.total += 1;
        return 4;
      }
      this.total += 1;
      // Words are cut into pieces of 21 characters.
      if (this.total - this.remaining >= 21) return 3;
    }
  }

  /**
   * Two strings compare lexically and anything else as integers through toInt. cmp 0 is equal, 1
   * not equal, 2 greater, 3 greater or equal, 4 less, 5 less or equal, read as left against right;
   * other values throw.
   */
  private static boolean evaluate(int cmp, Object left, Object right)
  {
    int result;
    if (((left instanceof String)) && ((right instanceof String))) {
      result = Logger.sign(((String)left).compareTo((String)right));
    } else
      result = Logger.compare(toInt(left), toInt(right));
    switch (cmp) {
    case 0:
      return result == 0;
    case 1:
      return result != 0;
    case 5:
      return result <= 0;
    case 3:
      return result >= 0;
    case 2:
      return result == 1;
    case 4:
      return result == -1;
    }
    throw Logger.illegalArgument(876170074, String.valueOf(cmp));
  }

  /**
   * Attributes are read in two steps: nextAttr returns the attribute id and sets remaining to 1,
   * then exactly one typed reader checks the type byte (0 boolean, 1 colour int, 2 string, 3 int),
   * reads the value and sets remaining back to 0. Calls out of that order throw an illegal state.
   */
  protected String readStringAttr() throws IOException
  {
    if (this.remaining == 1) {
      if (this.input.readByte() != 2) {
        throw Logger.formatError(1129010485);
      }
      String value = Logger.readString(this.input);
      this.remaining = 0;
      return value;
    }
    throw Logger.illegalState(1127762753);
  }

  protected int readIntAttr() throws IOException
  {
    if (this.remaining == 1) {
      if (this.input.readByte() == 3) {
        int value = this.input.readInt();
        this.remaining = 0;
        return value;
      }
      throw Logger.formatError(1129010485);
    }
    throw Logger.illegalState(1112823386);
  }

  protected int readColorAttr() throws IOException
  {
    if (this.remaining != 1) {
      throw Logger.illegalState(1127238469);
    }
    if (this.input.readByte() != 1) {
      throw Logger.formatError(1129010485);
    }
    int value = this.input.readInt();
    this.remaining = 0;
    return value;
  }

  protected boolean readBoolAttr() throws IOException
  {
    if (this.remaining != 1) {
      throw Logger.illegalState(1111048791);
    }
    if (this.input.readByte() != 0) {
      throw Logger.formatError(1129010485);
    }
    boolean value = this.input.readByte() != 0;
    this.remaining = 0;
    return value;
  }

  /**
   * total counts the attributes left, set from the node header in parseNode; -1 ends the list.
   */
  protected byte nextAttr() throws IOException
  {
    if (this.remaining != 0) {
      throw Logger.illegalState(1127632212);
    }
    if (--this.total >= 0) {
      byte attr = this.input.readByte();
      this.remaining = 1;
      return attr;
    }
    return -1;
  }

  /**
   * A zero char marks the end of the text; name is read in preference to chars.
   */
  private char currentChar()
  {
    if (this.name != null) {
      if (this.total != this.name.length())
        return this.name.charAt(this.total);
    } else if (this.total != this.messageId) {
      return this.chars[(this.selectedIndex + this.total)];
    }
    return '\000';
  }

  public boolean isBusy()
  {
    // True while a wait text is shown.
    return this.remaining != -1;
  }

  /**
   * Picks the soft key code from which platform-specific classes exist and which codes the canvas
   * names as soft keys, storing it in total for mapKey; 0 when none is found.
   */
  public GameClient(Canvas canvas)
  {
    this.buffer = new Logger(32, false);
    int softKey;
    if (classExists("com.nokia.mid.ui.FullCanvas")) {
      softKey = -6;
    }
    else {
      if (classExists("com.siemens.mp.lcdui.Image")) {
        softKey = -1;
      }
      else {
        if (classExists("com.motorola.phonebook.PhoneBookRecord")) {
          if (hasSoftKey(canvas, -21)) softKey = -21; else
            softKey = 21;
        } else {
          if (hasSoftKey(canvas, 21)) softKey = 21; else {
            softKey = hasSoftKey(canvas, -6) ? -6 : 0;
          }
        }
      }
    }
    this.total = softKey;
  }

  /**
   * total = -1 means no store is open yet; the 2048-byte buffer is the scratch area for record
   * data.
   */
  public GameClient(String pClientId, int pCapacity)
  {
    this.name = pClientId;
    this.index = new Logger(pCapacity);
    this.buffer = new Logger(2048, false);
    this.total = -1;
  }

  /**
   * Starts the output pump on outBuffer and the input worker on buffer at once, both bound to
   * pSocket. selectedIndex of 60000 is the waitForData timeout in milliseconds, and flags is the
   * 256-byte scratch array readText uses.
   */
  public GameClient(GameClient pSocket, Logger pResources)
  {
    this.socket = pSocket;
    this.selectedIndex = 60000;
    this.flags = new byte[256];
    this.workers = new StoppableThread[2];
    this.requestPacket = new Buffer();
    this.requestPacket.ensureCapacity(6, 3, 3);
    this.updatePacket = new Buffer();
    this.updatePacket.ensureCapacity(1, 3, 0);
    this.outBuffer = new Logger(2048, false);
    (this.workers[0] = new OutputPump(pSocket, this.outBuffer)).start();
    this.buffer = new Logger(4096, false);
    (this.workers[1] = new InputWorker(pSocket, this.buffer)).start();
    this.listeners = new Logger(this);
    this.resources = pResources;
  }

  /**
   * remaining = -1 means no wait text is shown, and total = -1 that no option has been picked.
   */
  public GameClient(GameMap pContext)
  {
    this.updatePacket = new Buffer();
    this.requestPacket = new Buffer();
    this.total = -1;
    this.context = pContext;
    this.remaining = -1;
    reset();
  }

  /**
   * Checks the leading magic int and format version 3, then sizes the slot table one past the
   * largest slot index and the parser table one past the largest parser index.
   */
  public GameClient(DataInputStream pIn) throws IOException
  {
    this.input = pIn;
    if (pIn.readInt() != 1447580249) {
      throw Logger.formatError(1129984342);
    }
    if (pIn.readUnsignedByte() == 3) {
      this.objects = new LayoutNode[pIn.readUnsignedShort() + 1];
      this.parsers = new GameClient[pIn.readUnsignedByte() + 1];
      return;
    }
    throw Logger.formatError(1146634553);
  }

  private void skipExtra(byte kind)
  {
    // Bit 0 of kind means 23 extra bytes follow, which are read and dropped.
    if ((kind & 1) != 0) {
      for (int i = 0; i < 23; i++) {
        this.buffer.readByte();
        this.remaining--;
      }
    }
  }

  /**
   * Reads a length-prefixed string: one length byte, or 255 and a 2-byte length for longer text.
   * Strings that fit reuse flags as scratch. Returns "" for length 0, and null when the packet is
   * too short, which also sets failed.
   */
  private String readText()
  {
    if (ensureAvailable(1462914353, 1))
    {
      int length = buffer.readUByte();
      remaining--;
      if (length == 255)
      {
        if (!ensureAvailable(1464022341, 2))
          return null;
        length = buffer.readUShort();
        remaining -= 2;
      }
      if (length == 0)
        return "";
      if (ensureAvailable(1465205313, length))
      {
        byte[] bbuf = (length <= flags.length) ? flags : new byte[length];

        buffer.readBytes(bbuf, 0, length);
        remaining -= length;
        return Logger.decodeString(bbuf, 0, length);
      }
    }
    return null;
  }

  private Buffer createStat(int stat)
  {
    // Returns null after setting failed when the value byte is missing.
    if (ensureAvailable(1430606658, 1))
    {
      this.remaining -= 1;
      return this.listeners.obtain((short)2047).addByte((byte)stat).addInt(this.buffer.readUByte());
    }
    return null;
  }

  private Buffer createIntStat(int stat)
  {
    if (ensureAvailable(1431122995, 4)) {
      this.remaining -= 4;
      return this.listeners.obtain((short)2047).addByte((byte)stat).addInt(this.buffer.readInt());
    }
    return null;
  }

  private Buffer createStep(byte dir)
  {
    // Returns null after setting failed when the step byte is missing; the direction comes from
    // the opcode.
    if (ensureAvailable(1414805830, 1))
    {
      this.remaining -= 1;
      return this.listeners.obtain((short)2027).addByte(this.buffer.readByte()).addByte(dir);
    }
    return null;
  }

  /**
   * Decodes Huffman coded symbol pairs until a pair that sums to zero,
   * moving each decoded symbol one place towards the front of the table.
   */
  private void readHuffman(Buffer msg)
  {
    short node = 0;
    for (int key;;) {
      // remaining drops by one each time readBit starts on a new byte.
      if (this.buffer.needsByte())
        this.remaining -= 1;
      // The children of internal node m sit at tree[2m] and tree[2m + 1]; a negative entry is the
      // negated next node, a non-negative one a leaf holding a symbol index.
      key = -node*2 + this.buffer.readBit();
      node = this.tree[key];
      if (node >= 0)
      {
        byte high = (byte)(this.symbols[node] >> 8);
        byte low = (byte)this.symbols[node];
        // Swapping a used symbol with its predecessor moves frequent symbols towards the front;
        // the table changes with every decode, so runs must be decoded in stream order.
        if (node > 0)
        {
          this.symbols[node] ^= this.symbols[node - 1];
          this.symbols[(node - 1)] ^= this.symbols[node];
          this.symbols[node] ^= this.symbols[(node - 1)];
        }
        msg.addByte(high);
        msg.addByte(low);
        // A pair whose bytes sum to zero, such as 0 and 0 or 1 and -1, ends the run and is still
        // appended.
        if (high + low == 0)
          break;
        node = 0;
      }
    }
  }

  /**
   * Deletes every store whose name starts with name, which includes the numbered stores, then
   * empties the index and marks it unloaded.
   */
  public GameClient clearStores() throws RecordStoreException
  {
    enter();
    try {
      closeStore();
      String[] stores = RecordStore.listRecordStores();
      if (stores != null) {
        for (int i = 0; i < stores.length; i++) {
          String st = stores[i];
          if (st.startsWith(this.name)) {
            RecordStore.deleteRecordStore(st);
          }
        }
      }
      this.index.removeAll();
      this.connected = false;
    } finally {
      leave();
    }
    return this;
  }

  /**
   * Reads one layout node recursively: a 2-byte option set, a 4-byte mask of present fields, an
   * optional typed body read with a registered attribute parser, an optional slot, geometry fields
   * each present only when its mask bit is set and otherwise taken from the node's own values, and
   * optional children.
   */
  private LayoutNode parseNode() throws IOException
  {
    int options = this.input.readUnsignedShort();
    int mask = this.input.readInt();
    LayoutNode node = null;
    // Mask bit 262144 marks a typed node: a parser index, a type byte and an attribute count
    // follow.
    if (hasFlags(mask, 262144)) {
      GameClient parser = this.parsers[this.input.readUnsignedByte()];
      if (parser == null) {
        throw Logger.formatError(1160856909);
      }
      DataInputStream in = this.input;
      // The parser borrows this stream for the attribute list and is detached in finally.
      parser.input = in;
      parser.remaining = 0;
      try {
        byte type = in.readByte();
        parser.total = in.readUnsignedByte();
        try {
          switch (type) {
          case 0:
            node = new Caption();
            break;
          case 1:
            node = new ImageItem(false);
            break;
          case 2:
            node = new TextureBox();
            break;
          case 3:
            node = new LayoutNode();
            break;
          case 4:
            node = new Gauge();
            break;
          case 5:
            node = new Linked();
            break;
          case 6:
            node = new IndexedItem();
            break;
          case 7:
            node = new TextField();
            break;
          case 8:
            node = new Grid();
            break;
          case 9:
            node = new Viewport(15, 7, 20);
            break;
          case 10:
            node = new MapScene();
            break;
          case 11:
            node = new FadeEffect();
            break;
          case 12:
            node = new CheckBox();
            break;
          case 13:
            node = new Board();
            break;
          case 14:
            node = new SoftKey();
            break;
          case 15:
            node = new Navigator();
            break;
          case 16:
            node = new Control();
            break;
          default:
            throw Logger.ioError(1161970230, String.valueOf(type));
          }
        } catch (IOException e) {
          throw e;
        } catch (Throwable e) {
          // Failures while constructing the node are wrapped with its type; IOExceptions pass
          // through unchanged.
          throw Logger.chain(1128617808, String.valueOf(type), Logger.chain(1262956867, null, e));
        }
        byte attr = -1;
        try {
          // Each attribute id applies to particular node types; a mismatch raises a
          // ClassCastException, which is wrapped below with the class name and attribute.
          while ((attr = parser.nextAttr()) != -1) {
            switch (attr) {
            case 0:
              node.setGravity(parser.readIntAttr());
              break;
            case 1: {
              int style;
              switch (parser.readIntAttr()) {
              case 4:
                style = 0;
                break;
              case 5:
                style = 1;
                break;
              default:
                throw Logger.formatError(1129010485);
              }
              try {
                ((EditField)node).setStyle((byte)style);
              } catch (Throwable e) {
                throw Logger.wrap(1514489433, e);
              }
              break;
            }
            case 2:
              ((EditField)node).setColor(parser.readIntAttr());
              break;
            case 3:
              ((EditField)node).setText(parser.readStringAttr());
              break;
            case 4:
              ((ImageItem)node).setAlignMode(parser.readIntAttr());
              break;
            case 5: {
              String nodeName = parser.readStringAttr();
              ((Caption)node).setCaption(nodeName);
              if (nodeName.equals("ManaBar")) {
                Hud.manaBar = (Caption)node;
              }
              break;
            }
            case 6:
              node.setEnabled(parser.readBoolAttr());
              break;
            case 7:
              if (parser.readBoolAttr()) {
                TextureBox sprite = (TextureBox)node;
                sprite.setBorders(sprite.borders | 1);
              }
              break;
            case 8:
              if (parser.readBoolAttr()) {
                TextureBox sprite = (TextureBox)node;
                sprite.setBorders(sprite.borders | 2);
              }
              break;
            case 9:
              if (parser.readBoolAttr()) {
                TextureBox sprite = (TextureBox)node;
                sprite.setBorders(sprite.borders | 4);
              }
              break;
            case 10:
              if (parser.readBoolAttr()) {
                TextureBox sprite = (TextureBox)node;
                sprite.setBorders(sprite.borders | 8);
              }
              break;
            case 11:
              ((TextureBox)node).setThickness(parser.readIntAttr());
              break;
            case 12:
              ((TextureBox)node).setFill(parser.readIntAttr());
              break;
            case 13:
              ((TextureBox)node).setColor(parser.readColorAttr());
              break;
            case 14:
              ((Gauge)node).setStat((byte)parser.readIntAttr());
              break;
            case 15:
              ((Linked)node).setColor(parser.readColorAttr());
              break;
            case 16:
              ((Linked)node).setStyle((byte)parser.readIntAttr());
              break;
            case 17:
              ((Linked)node).setWrapAround(parser.readBoolAttr());
              break;
            case 18:
              ((Linked)node).setStepped(parser.readBoolAttr());
              break;
            case 19:
              ((Linked)node).setEditable(parser.readBoolAttr());
              break;
            case 20:
              ((Linked)node).setFillColor(parser.readColorAttr());
              break;
            case 21:
              ((IndexedItem)node).setIndex((short)parser.readIntAttr());
              break;
            case 22:
              ((TextField)node).setAlignment((byte)parser.readIntAttr());
              break;
            case 23:
              ((Grid)node).setOptions(parser.readIntAttr());
              break;
            case 24:
              ((Grid)node).setColumnCount(parser.readIntAttr());
              break;
            case 25:
              ((Grid)node).setPageRows(parser.readIntAttr());
              break;
            case 26:
              ((Grid)node).setSpacing((byte)parser.readIntAttr());
              break;
            case 27: {
              int mode;
              // Values 0 and 1 give a non-compact grid and 2 and 3 a compact one; others throw.
              switch (parser.readIntAttr()) {
              case 0:
                mode = 0;
                break;
              case 1:
                mode = 0;
                break;
              case 2:
                mode = 1;
                break;
              case 3:
                mode = 1;
                break;
              default:
                throw Logger.formatError(1129010485);
              }
              ((Grid)node).setCompact(mode != 0);
              break;
            }
            case 28:
              ((Grid)node).setBackgroundColor(parser.readColorAttr());
              break;
            case 29:
              // Attributes 29 and 30 are shared: colours on a Gauge, view width and height on any
              // other node, which must then be a MapScene.
              if (node instanceof Gauge) {
                ((Gauge)node).setColor(parser.readColorAttr());
                break;
              }
              ((MapScene)node).setViewWidth(parser.readColorAttr());
              break;
            case 30:
              if (node instanceof Gauge) {
                ((Gauge)node).setBackground(parser.readColorAttr());
                break;
              }
              ((MapScene)node).setViewHeight(parser.readColorAttr());
              break;
            case 31:
              ((FadeEffect)node).setMaxLevel(parser.readIntAttr());
              break;
            case 32:
              ((FadeEffect)node).setColor(parser.readColorAttr());
              break;
            case 33:
              ((FadeEffect)node).setHidden(parser.readBoolAttr());
              break;
            case 34:
              ((FadeEffect)node).setStep(parser.readColorAttr());
              break;
            case 35:
              ((CheckBox)node).setChecked(parser.readBoolAttr());
              break;
            case 36:
              ((Board)node).setBackground(parser.readColorAttr());
              break;
            case 37:
              ((Board)node).setColumns(parser.readColorAttr());
              break;
            case 38:
              ((Board)node).setRows(parser.readColorAttr());
              break;
            case 39:
              ((Board)node).attach((Object)parser.readStringAttr());
              break;
            case 40:
              ((Board)node).setOriginX(parser.readColorAttr());
              break;
            case 41:
              ((Board)node).setOriginY(parser.readColorAttr());
              break;
            case 42:
              ((Board)node).setRepeatX(parser.readColorAttr());
              break;
            case 43:
              ((Board)node).setRepeatY(parser.readColorAttr());
              break;
            case 44:
              ((Board)node).setCellSize(parser.readIntAttr());
              break;
            case 45:
              ((SoftKey)node).setKeyIndex((byte)parser.readIntAttr());
              break;
            case 46:
              ((SoftKey)node).setPressed(parser.readBoolAttr());
              break;
            default:
              throw Logger.ioError(1263878992, String.valueOf(attr));
            }
          }
        } catch (IOException e) {
          throw e;
        } catch (Throwable e) {
          throw Logger.chain(1096309297, node.getClass().getName() + ':' + String.valueOf(attr),
              Logger.chain(1295332184, null, e));
        }
      } finally {
        parser.input = null;
      }
    }
    int slot;
    if (hasFlags(mask, 1)) {
      slot = this.input.readUnsignedShort();
    } else {
      slot = -1;
    }
    // Without a typed body, a node already in the slot is reused, so a later entry can set
    // geometry or add children to an earlier node.
    if (node == null) {
      if (slot != -1 && this.objects[slot] != null) {
        node = this.objects[slot];
      } else {
        node = new LayoutNode();
      }
    }
    // The first node placed in a slot stays there; later nodes for a filled slot are not stored.
    if (slot != -1 && this.objects[slot] == null) {
      this.objects[slot] = node;
    }
    // Widths, heights and weights are unsigned bytes from 0 to 255, while offsets, alignments and
    // margins are signed.
    int width = hasFlags(mask, 2) ? this.input.readByte() & 0xff : node.getOffsetAlt((byte)0);
    int height = hasFlags(mask, 4) ? this.input.readByte() & 0xff : node.getOffsetAlt((byte)1);
    node.setBounds(width, height);
    int offsetX = hasFlags(mask, 8) ? this.input.readByte() : node.getAlignment((byte)0);
    int offsetY = hasFlags(mask, 16) ? this.input.readByte() : node.getAlignment((byte)1);
    node.setAxisOffsets(offsetX, offsetY);
    byte alignX = hasFlags(mask, 32) ? this.input.readByte() : node.getPriority((byte)0);
    byte alignY = hasFlags(mask, 64) ? this.input.readByte() : node.getPriority((byte)1);
    node.setStyleFlags(alignX, alignY);
    int leadX = hasFlags(mask, 128) ? this.input.readByte() : node.getTrailingSpace((byte)0);
    int leadY = hasFlags(mask, 256) ? this.input.readByte() : node.getTrailingSpace((byte)1);
    int trailX = hasFlags(mask, 512) ? this.input.readByte() : node.getLeadingSpace((byte)0);
    int trailY = hasFlags(mask, 1024) ? this.input.readByte() : node.getLeadingSpace((byte)1);
    node.setMargins(leadX, leadY, trailX, trailY);
    int foreground1 = hasFlags(mask, 4096) ? this.input.readByte() & 0xff : node.getBaseWeight((byte)0);
    int foreground2 = hasFlags(mask, 8192) ? this.input.readByte() & 0xff : node.getBaseWeight((byte)1);
    int background1 = hasFlags(mask, 16384) ? this.input.readByte() & 0xff : node.getStretchWeight((byte)0);
    int background2 = hasFlags(mask, 32768) ? this.input.readByte() & 0xff : node.getStretchWeight((byte)1);
    node.setInsets(foreground1, foreground2, background1, background2);
    int layer = hasFlags(mask, 65536) ? this.input.readByte() : node.getIndex();
    node.setDepth(layer);
    int tag = hasFlags(mask, 131072) ? this.input.readUnsignedShort() : node.getDepth();
    node.setGravity(tag);
    node.setWrapping(hasFlags(options, 1));
    node.setExpanded(hasFlags(options, 4));
    node.toggleFlagsXor(hasFlags(options, 8), hasFlags(options, 16));
    node.setWrapAxes(hasFlags(options, 128), hasFlags(options, 256));
    node.setFixedAxes(hasFlags(options, 32), hasFlags(options, 64));
    // Children follow the four span bytes and are parsed recursively in order.
    if (hasFlags(mask, 2048)) {
      int childCount = this.input.readUnsignedByte();
      node.reserveChildren(childCount);
      node.setAxisSpans(this.input.readByte(), this.input.readByte(), this.input.readByte(), this.input.readByte());
      for (int i = 0; i < childCount; i++) {
        node.addChild(parseNode());
      }
    }
    return node;
  }

  public GameClient clear()
  {
    this.image = null;
    this.graphics = null;
    this.pixels = null;
    return this;
  }

  public GameClient setFont(Font font)
  {
    // Prepares a white 32x32 image with black as drawing colour and a 32-pixel row array, so
    // measureRows can find the rows a glyph covers.
    this.image = Image.createImage(32, 32);
    this.graphics = this.image.getGraphics();
    this.graphics.setFont(font);
    this.pixels = new int[32];
    this.graphics.setColor(16777215);
    this.graphics.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());
    this.graphics.setColor(0);
    return this;
  }

  /**
   * Throws any Throwable without declaring it, relying on erasure of T; the RuntimeException
   * return type only lets callers write throw.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}

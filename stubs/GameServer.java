/*
 * Stand-in for the game server, for running and testing the client. It is NOT the real
 * server: it was written from the client's code (GameClient.release/process, InputWorker,
 * OutputPump, GameMap, LoginSession), speaks the protocol as the client writes and reads it,
 * keeps a small world of its own and computes every reply from what the client sent.
 *
 * Run (Java 17), from /work/main:  java stubs/GameServer.java 7171 [resources]
 * where resources is the client's resource dir (default src/main/resources) or its 3/dictionary.dat.
 * Binds 127.0.0.1 only. The resource dir is the client's: 3/dictionary.dat (Huffman table of the
 * map fields), packages.dat and each package's unpassable.dat / shops.dat / fadeout.dat /
 * minimap.dat / sprites.dat (tile, item and outfit codes).
 *
 * Wire format (big-endian): client -> server: u16 length, command byte, data.
 * Server -> client: u16 length, then messages (code byte, data); one message per packet here.
 * Strings: u8 byte length, or 255 + u16 length, then UTF-8. Map fields: Huffman-coded 16-bit
 * tile codes (high byte first), continuous bit stream (highest bit first) within a message,
 * each field ending with the code 0; a decoded symbol moves one place to the front of the table.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class GameServer {
    static final int W = 15, HALF = 7;                 // client map window (Viewport(15, 7, 20))
    static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};   // directions 0 N, 1 E, 2 S, 3 W
    static final byte LEVEL = 7;
    static short[] dictSymbols, dictTree;
    static String[] codes;                           // Huffman code of each symbol index
    static Set<Integer> unpassable = new HashSet<>(), shops = new HashSet<>(), fadeouts = new HashSet<>();
    static Map<Integer, Integer> minimapColor = new HashMap<>();
    static int floor, wall, shop, stairs, endSymbol;
    static List<Integer> itemCodes = new ArrayList<>(), outfits = new ArrayList<>();
    static final Map<String, Boolean> pendingPayment = Collections.synchronizedMap(new HashMap<>());   // account name -> offer accepted
    static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    static volatile Session latest;                  // the newest connection (tests read/set its state)

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7171;
        Path res = Paths.get(args.length > 1 ? args[1] : "src/main/resources");
        if (res.toString().endsWith(".dat")) res = res.toAbsolutePath().getParent().getParent();   // .../3/dictionary.dat
        loadData(res);
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
            log("listening on 127.0.0.1:" + port + ", data from " + res.toAbsolutePath());
            while (true) {
                Socket s = server.accept();
                new Thread(new Session(s), "session").start();
            }
        }
    }

    static void log(String s) {
        System.out.println("[server] " + s);
    }

    // ---- client data files -------------------------------------------------------------

    static void loadData(Path res) throws IOException {
        itemCodes.clear(); outfits.clear();
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(res.resolve("3/dictionary.dat"))));
        int n = d.readUnsignedByte() | d.readUnsignedByte() << 8;          // little-endian count
        dictSymbols = new short[n];
        for (int i = 0; i < n; i++) dictSymbols[i] = d.readShort();         // big-endian symbols
        dictTree = new short[n * 2];
        for (int j = 0; j < n * 2 - 2; j++) dictTree[j] = (short) (d.readUnsignedByte() | d.readByte() << 8);
        codes = new String[n];
        walk(0, "");
        endSymbol = -1;
        for (short s : dictSymbols) if ((byte) (s >> 8) + (byte) s == 0) { endSymbol = s; break; }
        byte[] pk = Files.readAllBytes(res.resolve("packages.dat"));
        for (int i = 1; i <= (pk[0] & 0xff); i++) {
            int id = pk[i] & 0xff;
            readCodes(res.resolve(id + "/unpassable.dat"), id, unpassable);
            readCodes(res.resolve(id + "/shops.dat"), id, shops);
            readCodes(res.resolve(id + "/fadeout.dat"), id, fadeouts);
            Path mm = res.resolve(id + "/minimap.dat");
            if (Files.exists(mm)) {
                DataInputStream m = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(mm)));
                int colors = m.readUnsignedByte(), entries = m.readUnsignedByte();
                m.readUnsignedByte();
                m.skipBytes(colors * 4);
                for (int e = 0; e < entries; e++) minimapColor.put(id << 8 | e + 1, m.readUnsignedByte());
            }
            Path sp = res.resolve(id + "/sprites.dat");
            if (Files.exists(sp)) {
                byte[] b = Files.readAllBytes(sp);
                for (int e = 0, p = 1; e < (b[0] & 0xff); e++, p += 3) {
                    int kind = b[p] & 0xff, count = (b[p + 1] & 0xff) << 8 | b[p + 2] & 0xff;
                    for (int c = 1; c <= count; c++) {
                        if (kind == 3) itemCodes.add(id << 8 | c);
                        if (kind == 0 && c <= count / 12) outfits.add(id << 8 | c);
                    }
                }
            }
        }
        // the world's tiles: map tiles (codes known to the minimap) that the dictionary can encode
        floor = wall = shop = stairs = -1;
        for (short s : dictSymbols) {
            int c = s & 0xffff;
            if (!minimapColor.containsKey(c)) continue;
            if (unpassable.contains(c)) { if (wall < 0) wall = c; }
            else if (shops.contains(c)) { if (shop < 0) shop = c; }
            else if (fadeouts.contains(c)) { if (stairs < 0) stairs = c; }
            else if (floor < 0) floor = c;
        }
        if (itemCodes.isEmpty()) itemCodes.add(0x0201);
        if (outfits.isEmpty()) outfits.add(0x0201);
        log(String.format("dictionary %d symbols, end 0x%04x; floor 0x%04x wall 0x%04x shop 0x%04x stairs 0x%04x; items %s outfits %s",
                n, endSymbol, floor, wall, shop, stairs, hex(itemCodes), hex(outfits)));
        makeItems();
        if (floor < 0 || wall < 0 || endSymbol < 0) throw new IOException("dictionary lacks floor/wall/end symbols");
    }

    static String hex(List<Integer> l) {
        StringBuilder b = new StringBuilder();
        for (int v : l) b.append(String.format(" %04x", v));
        return b.toString().trim();
    }

    static void readCodes(Path p, int pkg, Set<Integer> into) throws IOException {
        if (!Files.exists(p)) return;
        byte[] b = Files.readAllBytes(p);
        for (int i = 1; i <= (b[0] & 0xff) && i < b.length; i++) into.add(pkg << 8 | b[i] & 0xff);
    }

    // internal tree node n has children tree[2n], tree[2n+1]: >= 0 a symbol index, < 0 node -value
    static void walk(int node, String prefix) {
        for (int bit = 0; bit < 2; bit++) {
            short v = dictTree[node * 2 + bit];
            if (v >= 0) codes[v] = prefix + bit; else walk(-v, prefix + bit);
        }
    }

    // ---- the world -----------------------------------------------------------------------

    static final int X0 = 100, Y0 = 100, X1 = 139, Y1 = 129;   // walkable area inside the outer wall
    static final int SHOP_X = 118, SHOP_Y = 106, STAIRS_X = 103, STAIRS_Y = 104, DEST_X = 130, DEST_Y = 124;

    /** Tile codes of a world cell, ground first. */
    static int[] cell(int x, int y) {
        if (x < X0 || y < Y0 || x > X1 || y > Y1) return new int[]{wall};
        if (x == X0 || y == Y0 || x == X1 || y == Y1) return new int[]{floor, wall};
        if (y == 104 && x >= 108 && x <= 113 || x == 121 && y >= 112 && y <= 118 || x == 115 && y >= 118) return new int[]{floor, wall};
        if (x == SHOP_X && y == SHOP_Y && shop >= 0) return new int[]{floor, shop};
        if ((x == STAIRS_X && y == STAIRS_Y || x == DEST_X + 1 && y == DEST_Y) && stairs >= 0) return new int[]{floor, stairs};
        return new int[]{floor};
    }

    static boolean passable(int x, int y) {
        for (int c : cell(x, y)) if (unpassable.contains(c)) return false;
        return true;
    }

    static class Item {
        final String name, text;
        final int code, slot, heal;     // slot: equipment slot 9..15, or -1
        Item(String name, int code, int slot, int heal, String text) {
            this.name = name; this.code = code; this.slot = slot; this.heal = heal; this.text = text;
        }
    }

    static Item[] ITEMS;

    static void makeItems() {
        ITEMS = new Item[]{
            new Item("apple", item(0), -1, 10, "A red apple. Eat it to heal 10 points."),
            new Item("sword", item(1), 12, 0, "A short sword. Equip it to hit harder."),
            new Item("helmet", item(2), 9, 0, "A leather helmet."),
            new Item("potion", item(3), -1, 30, "A health potion. Heals 30 points."),
            new Item("gold coin", item(4), -1, 0, "A shiny gold coin."),
            new Item("rat tail", item(5), -1, 0, "The tail of a rat."),
        };
    }

    static int item(int i) {
        return itemCodes.get(i % itemCodes.size());
    }

    static Item byCode(int code, int hint) {
        if (hint >= 0 && hint < ITEMS.length && ITEMS[hint].code == code) return ITEMS[hint];
        for (Item it : ITEMS) if (it.code == code) return it;
        return null;
    }

    static class Unit {
        final int id, kind, outfit;
        final String name;
        int x, y, dir = 2, health = 100;
        Unit(int id, int kind, String name, int x, int y, int outfit) {
            this.id = id; this.kind = kind; this.name = name; this.x = x; this.y = y; this.outfit = outfit;
        }
    }

    // ---- one client connection -----------------------------------------------------------

    static class Session implements Runnable {
        final Socket socket;
        DataInputStream in;
        OutputStream out;
        short[] symbols;                          // encoder's copy of the client's Huffman table
        String name = "?", key = "";
        int px = 110, py = 110, ox, oy;           // player world position, window origin (cell 0,0)
        int hp = 100, maxHp = 100, mana = 50, maxMana = 50, level = 1, exp = 0, gold = 20;
        boolean loggedIn, inShop;
        final int[] inv = new int[16];            // item codes: 0..8 backpack, 9..15 equipment
        final int[] invItem = new int[16];        // index into ITEMS (-1 none)
        int quickCount = 3;                       // quick slot 101: potions
        final int[] chest = new int[140];         // container slots (70 per page), ITEMS index + 1
        int page;
        final Map<Long, Integer> ground = new HashMap<>();   // world x,y -> ITEMS index
        final List<Unit> units = new ArrayList<>();
        final Set<Integer> shown = new HashSet<>();            // unit ids the client has in its window
        Unit talking, target;
        int dialogId = 1000, nextRequest = 1;
        String requestKey;                        // open server request
        boolean waits;                            // the next request waits until the player asks for it
        long lastPing, lastRegen, lastAttack, lastWander, ratDiedAt, lastPace;
        volatile boolean open = true;
        final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());   // command bytes received (tests read them)

        Session(Socket s) {
            socket = s;
            latest = this;
            Arrays.fill(invItem, -1);
            give(0, 0); give(1, 3); give(2, 1);
            inv[9] = ITEMS[2].code; invItem[9] = 2;
            chest[0] = 1; chest[1] = 4; chest[2] = 5; chest[3] = 3; chest[75] = 5;
            ground.put(pos(109, 111), 4);
            ground.put(pos(111, 113), 0);
            units.add(new Unit(1, 3, "Alice", 113, 107, outfits.get(0)));
            units.add(new Unit(2, 4, "Rat", 106, 113, outfits.get(outfits.size() - 1)));
            units.add(new Unit(3, 1, "Bob", 114, 113, outfits.get(0)));
        }

        void give(int slot, int item) {
            inv[slot] = ITEMS[item].code;
            invItem[slot] = item;
        }

        static long pos(int x, int y) {
            return (long) x << 32 | y;
        }

        public void run() {
            log("connection from " + socket.getRemoteSocketAddress());
            Thread ticker = new Thread(this::tickLoop, "ticker");
            try {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new BufferedOutputStream(socket.getOutputStream());
                ticker.start();
                while (open) {
                    int len = in.readUnsignedShort();
                    byte[] data = new byte[len];
                    in.readFully(data);
                    if (len == 0) continue;
                    synchronized (this) {
                        handle(data[0] & 0xff, new Reader(data, 1, len - 1));
                    }
                }
            } catch (EOFException | SocketException e) {
                log("connection closed");
            } catch (IOException e) {
                log("error: " + e);
            } finally {
                open = false;
                try { socket.close(); } catch (IOException ignored) { }
            }
        }

        void tickLoop() {
            while (open) {
                try { Thread.sleep(250); } catch (InterruptedException e) { return; }
                synchronized (this) {
                    if (!open || !loggedIn) continue;
                    try { tick(System.currentTimeMillis()); } catch (IOException e) { open = false; }
                }
            }
        }

        // ---- incoming commands ----

        void handle(int cmd, Reader r) throws IOException {
            commands.add(cmd);
            if (cmd != 30) log("command " + cmd + ", " + r.left() + " bytes");
            switch (cmd) {
            case 3: {           // hello: kind, version, byte, screen width, byte, platform
                int kind = r.u8(); String version = r.str(); r.u8(); int width = r.u16(); r.u8();
                log("hello: kind " + kind + ", version " + version + ", width " + width + ", platform '" + r.str() + "'");
                return;
            }
            case 13:            // login (3008), or 3048 (one byte)
                if (r.left() > 1) { login(r); } else log("command 13 byte " + r.u8());
                return;
            case 14:            // 3049: answer to 2068 (after the payment reconnection)
                log("acknowledged the payment check (3049)");
                return;
            case 20:            // 3031 logout
                log("logout");
                send(new Msg(3).u8(1));
                close();
                return;
            case 50:            // 3041 leave the game (flag: auto login)
                log("leave game, auto login " + r.u16());
                send(new Msg(3).u8(0));
                close();
                return;
            case 30:            // 3030 pong
                log("pong after " + (System.currentTimeMillis() - lastPing) + " ms");
                return;
            case 31:            // 3039: position taken, send the map around it
                sendMap();
                return;
            case 40:            // 3059 minimap block request
                minimap(r.s16(), r.s16(), r.u8());
                return;
            case 100: case 101: case 102: case 103:
                step(cmd - 100, false);
                return;
            case 130: {         // 3023 push against a blocked tile (window x, y)
                int b = r.u8(), wx = ox + (b & 15), wy = oy + (b >> 4 & 15);
                log("push against " + wx + "," + wy);
                send(new Msg(181).str("You push against the wall at " + wx + "," + wy + ". It does not move."));
                return;
            }
            case 160: {         // 3010 step onto a shop tile (window x, y)
                int b = r.u8(), wx = ox + (b & 15), wy = oy + (b >> 4 & 15);
                for (int d = 0; d < 4; d++) if (px + DX[d] == wx && py + DY[d] == wy) step(d, true);
                return;
            }
            case 161:           // 3019 leave the shop: the client puts the player south of it
                inShop = false;
                px = ox + HALF; py = oy + HALF + 1;
                log("left the shop, now at " + px + "," + py);
                return;
            case 164: {         // 3032 container slot -> inventory slot
                int from = r.u8() - 1 + page * 70, to = r.u8() - 1;
                takeFromChest(from, to);
                return;
            }
            case 165: {         // 3040 inventory slot -> container slot
                int from = r.u8() - 1, to = r.u8() - 1 + page * 70;
                putInChest(from, to);
                return;
            }
            case 169:           // 3050 container page
                page = Math.max(0, Math.min(1, (byte) r.u8()));   // a signed byte: page -1 is before the first
                sendChest();
                return;
            case 110: pickUp(r.u8() - 1); return;      // 3012
            case 120: use(r.u8() - 1); return;         // 3045
            case 111: drop(r.u8() - 1); return;        // 3009
            case 131: look(r.u8() - 1); return;        // 3022
            case 140: attack(r.u8()); return;          // 3002
            case 150: chat(null, r.str()); return;     // 3042 public
            case 151: { String to = r.str(); chat(to, r.str()); return; }   // 3042 private
            case 152: talk(r.u8()); return;            // 3001
            case 153:                                  // 3018 the player ends the talk
                if (talking != null) send(new Msg(170).u8(talking.id).str("Farewell, " + name + "."));
                talking = null;
                return;
            case 154: keyword(r.u8()); return;         // 3017
            case 53:                                   // 3013 account status
                send(new Msg(51).u16(0).u8(0));                  // free account: no premium days, kind 0 (the client words it)
                return;
            case 51:                                   // 3044 rules
                dialog("Rules");
                send(new Msg(71).str("Be kind to others.\nDo not cheat.\nThis is a test server.").u8(0));
                send(new Msg(74).u16(1).s32(99).str("Back").u8(0).u8(0));
                return;
            case 43:                                   // 3034 report
                request(1, "Report", "Send a report about the last player you met?");
                return;
            case 70: menuChoice(r.s32(), r.s32()); return;                     // 3025
            case 72: { int id = r.s32(), type = r.s32(); dialogText(id, type, r.str()); return; }  // 3026
            case 73:                                                              // 3024
                log("dialog " + r.s32() + " cancelled");
                send(new Msg(181).str("You closed the window."));
                return;
            case 71: { int id = r.s32(), type = r.s32(), v = r.s32(); listChoice(id, type, v); return; }  // 3020
            case 74: { int id = r.s32(), type = r.s32(), b = r.u8(); picked(id, b - 1); return; }  // 3016
            case 61: { String k = r.str(); answer(k, r.u8() != 0 ? "yes" : "no"); return; }          // 3000
            case 63: { String k = r.str(); int ok = r.u8(), c = r.u16(); answer(k, ok != 0 ? "choice " + c : "cancelled"); return; }  // 3005
            case 62: { String k = r.str(); int ok = r.u8(); answer(k, ok != 0 ? "text '" + r.str() + "'" : "cancelled"); return; }  // 3011
            case 64: answer(r.str(), "ok"); return;                              // 3015
            case 69: {                                                            // 3003
                String k = r.str();
                log("a request was refused: " + k + " is still open");           // the key of the client's open request (no text: the client's hint stays)
                return;
            }
            case 65: {                                                            // 3027
                String k = r.str(); int a = r.u16(), b = r.u16();
                log("settings for " + k + ": " + a + ", " + b);
                send(new Msg(181).str("Settings " + k + ": " + a + ", " + b + "."));
                return;
            }
            case 66: {                                                            // 3006
                String k = r.str(); int code = r.u8();
                log("acknowledged " + k + " (" + code + ")");
                send(new Msg(181).str("Automatic answer for " + k + "."));
                return;
            }
            case 60: {                                                            // 3038 payment answer
                String k = r.str(); int paid = r.u8();
                pendingPayment.remove(name);
                if (paid == 0) {                                                  // nothing changed: the client says the payment failed
                    over(k, "not paid");
                    return;
                }
                answer(k, "paid");
                send(new Msg(181).str("Thank you for the payment."));
                send(new Msg(51).u16(0).u8(0));
                return;
            }
            default:
                log("command " + cmd + " (" + r.left() + " bytes) not handled");
            }
        }

        void close() throws IOException {
            out.flush();
            open = false;
            socket.close();
        }

        // ---- login and map ----

        void login(Reader r) throws IOException {
            name = r.str();
            int world = r.s32(), status = r.s32();
            String password = r.str();
            key = r.str();
            StringBuilder pk = new StringBuilder();
            for (int i = r.u8(); i > 0; i--) pk.append(' ').append(r.u8()).append('/').append(r.u16());
            log("login " + name + " world " + world + " status " + status + " password " + password.length()
                    + " chars, key '" + key + "', packages" + pk);
            symbols = dictSymbols.clone();           // the client reloaded dictionary.dat when sending it
            loggedIn = true;
            lastPing = lastRegen = lastWander = System.currentTimeMillis();
            sendPosition();
            sendStats();
            send(new Msg(160).u8(0).u16(outfits.get(0)));          // the player's look: kind flags, outfit
            Msg m = new Msg(140);
            for (int c : inv) m.u8(c).u8(c >> 8);                   // 16 slots, low byte first
            send(m);
            send(new Msg(161).u8(101).u8(1).u8(ITEMS[3].code >> 8).u8(ITEMS[3].code).u8(0).u16(quickCount));
            if (pendingPayment.containsKey(name)) {
                // reconnected after the payment prompt: 2068 ends the client's wait (no greeting: the client reports the payment)
                Msg done = new Msg(13);
                done.huff(new int[0]).flushBits();
                send(done.u8(0).u8(0));
            } else {
                send(new Msg(181).str("Welcome, " + name + "!"));
            }
        }

        void sendPosition() throws IOException {
            ox = px - HALF; oy = py - HALF;          // the client puts the player at the window centre
            send(new Msg(105).u16(px).u16(py).u8(LEVEL));
        }

        void sendStats() throws IOException {
            send(new Msg(150).u8(hp * 100 / maxHp).u8(mana * 100 / maxMana).s32(gold).s32(400).u8(level)
                    .s32(exp).u16(0).u16(0));
        }

        void sendMap() throws IOException {
            Msg m = new Msg(100);
            for (int y = 0; y < W; y++) for (int x = 0; x < W; x++) m.huff(cell(ox + x, oy + y));
            send(m.flushBits());
            shown.clear();
            for (Map.Entry<Long, Integer> e : ground.entrySet()) {
                int x = (int) (e.getKey() >> 32), y = (int) (long) e.getKey();
                if (inWindow(x, y)) groundItem(x, y, ITEMS[e.getValue()].code);
            }
            for (Unit u : units) if (u.health > 0 && inWindow(u.x, u.y)) showUnit(u);
            log("map sent around " + px + "," + py + " (window " + ox + "," + oy + ")");
        }

        boolean inWindow(int x, int y) {
            return x >= ox && y >= oy && x < ox + W && y < oy + W;
        }

        int wpos(int x, int y) {
            return (y - oy) << 4 | (x - ox);
        }

        void groundItem(int x, int y, int code) throws IOException {
            if (code == 0) send(new Msg(111).u8(wpos(x, y)));
            else send(new Msg(110).u8(wpos(x, y)).u8(code).u8(code >> 8));
        }

        void showUnit(Unit u) throws IOException {
            send(new Msg(127).u8(u.id).u8(wpos(u.x, u.y)).u8(u.dir).str(u.name).u8(u.kind).u8(0).u16(u.outfit));
            if (u.kind == 4) send(new Msg(119).u8(u.id).u8(u.health));
            shown.add(u.id);
        }

        Unit unitAt(int x, int y) {
            for (Unit u : units) if (u.health > 0 && u.x == x && u.y == y) return u;
            return null;
        }

        /** The client already moved its player one step; scroll the window the same way. */
        void step(int d, boolean intoShop) throws IOException {
            int nx = px + DX[d], ny = py + DY[d];
            if (!passable(nx, ny) || unitAt(nx, ny) != null || inShop) {
                log("step " + d + " to " + nx + "," + ny + " refused: resynchronising");
                sendPosition();
                return;
            }
            px = nx; py = ny; ox += DX[d]; oy += DY[d];
            log("step " + "NESW".charAt(d) + " to " + px + "," + py);
            Msg m = new Msg(101 + d);
            for (int i = 0; i < W; i++) {
                int x = d == 1 ? ox + W - 1 : d == 3 ? ox : ox + i;
                int y = d == 0 ? oy : d == 2 ? oy + W - 1 : oy + i;
                m.huff(cell(x, y));
            }
            send(m.flushBits());
            for (Map.Entry<Long, Integer> e : ground.entrySet()) {
                int x = (int) (e.getKey() >> 32), y = (int) (long) e.getKey();
                boolean edge = d == 0 ? y == oy : d == 2 ? y == oy + W - 1 : d == 1 ? x == ox + W - 1 : x == ox;
                if (edge && inWindow(x, y)) groundItem(x, y, ITEMS[e.getValue()].code);
            }
            for (Unit u : units) {
                boolean in = u.health > 0 && inWindow(u.x, u.y);
                if (in && !shown.contains(u.id)) showUnit(u);
                if (!in) shown.remove(u.id);
            }
            if (talking != null && Math.abs(talking.x - px) + Math.abs(talking.y - py) > 3) {
                send(new Msg(170).u8(talking.id).str("Hey, where are you going?"));
                send(new Msg(173));
                talking = null;
            }
            if (intoShop) {
                inShop = true;
                page = 0;
                sendChest();
            } else if (fadeouts.contains(cell(px, py)[cell(px, py).length - 1])) {
                boolean back = px == STAIRS_X && py == STAIRS_Y;
                px = back ? DEST_X : STAIRS_X + 1; py = back ? DEST_Y : STAIRS_Y;
                log("stairs: moved to " + px + "," + py);
                sendPosition();
            }
        }

        void minimap(int bx, int by, int lvl) throws IOException {
            if (lvl != LEVEL || bx * 32 > X1 || by * 32 > Y1 || bx * 32 + 31 < X0 || by * 32 + 31 < Y0) {
                send(new Msg(41).u16(bx).u16(by).u8(lvl));
                return;
            }
            Msg m = new Msg(40).u16(bx).u16(by).u8(lvl);
            int run = 0, last = -1;
            for (int i = 0; i < 1024; i++) {
                int[] c = cell(bx * 32 + (i & 31), by * 32 + (i >> 5));
                int v = minimapColor.getOrDefault(c[c.length - 1], 0) & 15;
                if (v != last || run == 16) {
                    if (run > 0) m.u8((run - 1) << 4 | last);
                    last = v; run = 0;
                }
                run++;
            }
            m.u8((run - 1) << 4 | last);
            send(m);
        }

        // ---- timed events: ping, regeneration, combat, the rat ----

        void tick(long now) throws IOException {
            if (now - lastPing > 15000) {
                lastPing = now;
                send(new Msg(1).u16((int) (now / 1000 % 65536)));
                send(new Msg(20));
            }
            if (now - lastRegen > 5000) {
                lastRegen = now;
                if (hp < maxHp || mana < maxMana) {
                    hp = Math.min(maxHp, hp + 2); mana = Math.min(maxMana, mana + 2);
                    send(new Msg(151).u8(hp * 100 / maxHp));
                    send(new Msg(152).u8(mana * 100 / maxMana));
                }
            }
            Unit bob = units.get(2);                 // Bob paces between 114 and 116 on his row, turning at each end
            if (now - lastPace >= 1500) {
                lastPace = now;
                if (bob.dir == 1 && bob.x < 116 || bob.dir == 3 && bob.x > 114) {
                    moveUnit(bob, bob.dir);
                } else {
                    bob.dir = bob.dir == 1 ? 3 : 1;
                    if (shown.contains(bob.id)) send(new Msg(129).u8(bob.id).u8(bob.dir));
                }
            }
            Unit rat = units.get(1);
            if (rat.health <= 0) {
                if (now - ratDiedAt > 15000) {
                    rat.health = 100; rat.x = 106; rat.y = 113;
                    log("the rat is back at 106,113");
                    if (inWindow(rat.x, rat.y) && unitAt(rat.x, rat.y) == rat) showUnit(rat);
                }
                return;
            }
            if (target == rat && now - lastAttack >= 1200) {
                lastAttack = now;
                combatRound(rat);
            } else if (target == null && now - lastWander > 4000 && Math.abs(rat.x - px) + Math.abs(rat.y - py) > 2) {
                lastWander = now;
                int d = (int) (Math.random() * 4), nx = rat.x + DX[d], ny = rat.y + DY[d];
                if (passable(nx, ny) && unitAt(nx, ny) == null && !(nx == px && ny == py)
                        && Math.abs(nx - 106) <= 3 && Math.abs(ny - 113) <= 3) {
                    boolean was = shown.contains(rat.id);
                    rat.x = nx; rat.y = ny; rat.dir = d;
                    log("rat " + "NESW".charAt(d) + " to " + nx + "," + ny + (was ? "" : " (not shown)"));
                    if (was && inWindow(nx, ny)) send(new Msg(121 + d).u8(rat.id));
                    else if (inWindow(nx, ny)) showUnit(rat);
                    else if (was) { send(new Msg(125).u8(rat.id)); shown.remove(rat.id); }
                }
            }
        }

        /** The quest direction (190): the client's compass points to this place. */
        void quest(int x, int y, String label) throws IOException {
            send(new Msg(190).u16(x).u16(y).u8(LEVEL).str(label));
        }

        /** One step of a unit: a move message while it stays in the window, else it appears or vanishes. */
        void moveUnit(Unit u, int d) throws IOException {
            int nx = u.x + DX[d], ny = u.y + DY[d];
            if (!passable(nx, ny) || unitAt(nx, ny) != null || nx == px && ny == py) return;
            boolean was = shown.contains(u.id);
            u.x = nx; u.y = ny; u.dir = d;
            if (was && inWindow(nx, ny)) send(new Msg(121 + d).u8(u.id));
            else if (inWindow(nx, ny)) showUnit(u);
            else if (was) { send(new Msg(125).u8(u.id)); shown.remove(u.id); }
        }

        void attack(int id) throws IOException {
            Unit u = null;
            for (Unit v : units) if (v.id == id) u = v;
            if (u == null || u.kind != 4 || u.health <= 0) {
                send(new Msg(181).str(u == null ? "Nobody there." : "You cannot attack " + u.name + "."));
                return;
            }
            target = u;
            lastAttack = 0;
            send(new Msg(181).str("You attack the " + u.name + "."));
        }

        void combatRound(Unit u) throws IOException {
            int dist = Math.max(Math.abs(u.x - px), Math.abs(u.y - py));
            if (dist > 4 || !inWindow(u.x, u.y)) {
                send(new Msg(181).str("The " + u.name + " is out of reach."));
                target = null;
                return;
            }
            boolean sword = inv[12] != 0;
            int damage = (sword ? 20 : 10) + (int) (Math.random() * 10);
            u.health = Math.max(0, u.health - damage);
            send(new Msg(130).u8(wpos(u.x, u.y)).u8(1));                 // missile on the rat
            send(new Msg(131).u8(wpos(u.x, u.y)).u8(2).str(String.valueOf(damage)));   // red damage text
            send(new Msg(119).u8(u.id).u8(u.health));
            if (u.health == 0) {
                send(new Msg(181).str("You killed the " + u.name + "."));
                log("the " + u.name + " died at " + u.x + "," + u.y);
                send(new Msg(125).u8(u.id));
                shown.remove(u.id);
                ground.put(pos(u.x, u.y), 5);
                groundItem(u.x, u.y, ITEMS[5].code);
                exp += 25;
                if (exp >= 100) { exp -= 100; level++; send(new Msg(154).u8(level)); }
                send(new Msg(155).s32(exp));
                target = null;
                ratDiedAt = System.currentTimeMillis();
                return;
            }
            if (dist <= 1) {                                              // it bites back
                int bite = 2 + (int) (Math.random() * 5);
                hp = Math.max(0, hp - bite);
                send(new Msg(131).u8(wpos(px, py)).u8(1).str(String.valueOf(bite)));
                send(new Msg(151).u8(hp * 100 / maxHp));
                if (hp == 0) {                                            // the player dies: 6002, the client leaves
                    log("the player died");
                    send(new Msg(181).str("The " + u.name + " killed you."));
                    target = null;
                    loggedIn = false;                                     // no more ticks for this session
                    return;
                }
                u.dir = px > u.x ? 1 : px < u.x ? 3 : py > u.y ? 2 : 0;
                send(new Msg(129).u8(u.id).u8(u.dir));
            }
        }

        // ---- items ----

        void slot(int s) throws IOException {
            if (inv[s] == 0) send(new Msg(142).u8(s + 1));
            else send(new Msg(141).u8(s + 1).u8(inv[s]).u8(inv[s] >> 8));
        }

        void pickUp(int s) throws IOException {
            Integer it = ground.get(pos(px, py));
            if (it == null) { send(new Msg(181).str("There is nothing here.")); return; }
            if (s < 0 || s >= 16 || inv[s] != 0) { send(new Msg(181).str("That slot is taken.")); return; }
            ground.remove(pos(px, py));
            groundItem(px, py, 0);
            give(s, it);
            slot(s);
            send(new Msg(181).str("You pick up the " + ITEMS[it].name + "."));
        }

        void drop(int s) throws IOException {
            if (s < 0 || s >= 16 || inv[s] == 0) { send(new Msg(181).str("That slot is empty.")); return; }
            if (ground.containsKey(pos(px, py))) { send(new Msg(181).str("There is already something here.")); return; }
            ground.put(pos(px, py), invItem[s]);
            groundItem(px, py, inv[s]);
            send(new Msg(181).str("You drop the " + ITEMS[invItem[s]].name + "."));
            inv[s] = 0; invItem[s] = -1;
            slot(s);
        }

        void use(int s) throws IOException {
            if (s == 100) {                                     // quick slot 101: a potion
                if (quickCount == 0) { send(new Msg(181).str("No potions left.")); return; }
                quickCount--;
                heal(ITEMS[3]);
                send(new Msg(162).u8(101).u8(0).u16(quickCount));
                return;
            }
            if (s < 0 || s >= 16 || inv[s] == 0) { send(new Msg(181).str("That slot is empty.")); return; }
            Item it = ITEMS[invItem[s]];
            if (it.heal > 0) {
                heal(it);
                inv[s] = 0; invItem[s] = -1;
                slot(s);
            } else if (it.slot >= 0 && s < 9) {                 // equip
                int e = it.slot;
                int oldCode = inv[e], oldItem = invItem[e];
                inv[e] = inv[s]; invItem[e] = invItem[s];
                inv[s] = oldCode; invItem[s] = oldItem;
                slot(e); slot(s);
                send(new Msg(181).str("You equip the " + it.name + "."));
            } else if (s >= 9) {                                // unequip into the backpack
                for (int b = 0; b < 9; b++) if (inv[b] == 0) {
                    inv[b] = inv[s]; invItem[b] = invItem[s]; inv[s] = 0; invItem[s] = -1;
                    slot(b); slot(s);
                    send(new Msg(181).str("You take off the " + it.name + "."));
                    return;
                }
                send(new Msg(181).str("Your backpack is full."));
            } else {
                send(new Msg(181).str("You cannot use the " + it.name + "."));
            }
        }

        void heal(Item it) throws IOException {
            hp = Math.min(maxHp, hp + it.heal);
            send(new Msg(151).u8(hp * 100 / maxHp));
            send(new Msg(131).u8(wpos(px, py)).u8(3).str("+" + it.heal));
            send(new Msg(181).str("You use the " + it.name + "."));
        }

        void look(int s) throws IOException {
            int code = s == 100 ? ITEMS[3].code : s >= 0 && s < 16 ? inv[s] : 0;
            if (code == 0) { send(new Msg(181).str("That slot is empty.")); return; }
            Item it = s == 100 ? ITEMS[3] : ITEMS[invItem[s]];
            String where = s == 100 ? "quick slot (" + quickCount + " left)" : s < 9 ? "backpack" : "equipped";
            send(new Msg(182).u8(1).u8(code >> 8).u8(code).str(it.name).str(where).str(it.text));
        }

        void sendChest() throws IOException {
            Msg m = new Msg(177).str("Shop").u8(page);
            for (int i = 0; i < 70; i++) {
                int c = chest[page * 70 + i] == 0 ? 0 : ITEMS[chest[page * 70 + i] - 1].code;
                m.u8(c).u8(c >> 8);
            }
            send(m);
        }

        void takeFromChest(int from, int to) throws IOException {
            if (from < 0 || from >= 140 || chest[from] == 0 || to < 0 || to >= 16 || inv[to] != 0) {
                send(new Msg(181).str("You cannot take that."));
                return;
            }
            Item it = ITEMS[chest[from] - 1];
            if (gold < 5) { send(new Msg(181).str("You need 5 gold.")); return; }
            gold -= 5;
            give(to, chest[from] - 1);
            chest[from] = 0;
            send(new Msg(179).u8(from % 70 + 1));
            slot(to);
            send(new Msg(153).s32(gold).s32(400));
            send(new Msg(181).str("You buy the " + it.name + " for 5 gold."));
        }

        void putInChest(int from, int to) throws IOException {
            if (from < 0 || from >= 16 || inv[from] == 0 || to < 0 || to >= 140 || chest[to] != 0) {
                send(new Msg(181).str("You cannot put that there."));
                return;
            }
            chest[to] = invItem[from] + 1;
            gold += 3;
            send(new Msg(178).u8(to % 70 + 1).u8(inv[from]).u8(inv[from] >> 8));
            send(new Msg(181).str("You sell the " + ITEMS[invItem[from]].name + " for 3 gold."));
            inv[from] = 0; invItem[from] = -1;
            slot(from);
            send(new Msg(153).s32(gold).s32(400));
        }

        // ---- talk and chat ----

        static final String[] KEYWORDS = {"job", "quest", "news", "rumours"};

        void talk(int id) throws IOException {
            Unit u = null;
            for (Unit v : units) if (v.id == id) u = v;
            if (u == null || u.kind != 3) { send(new Msg(173)); return; }
            talking = u;
            u.dir = px > u.x ? 1 : px < u.x ? 3 : py > u.y ? 2 : 0;
            send(new Msg(129).u8(u.id).u8(u.dir));
            send(new Msg(170).u8(u.id).str("Hello, " + name + "! Ask me about my job, a quest, the news or rumours."));
            sendKeywords();
        }

        void sendKeywords() throws IOException {
            Msg m = new Msg(172).u8(KEYWORDS.length);
            for (String k : KEYWORDS) m.str(k);
            send(m);
        }

        void keyword(int k) throws IOException {
            if (talking == null) { send(new Msg(173)); return; }
            if (k == 0) {
                send(new Msg(170).u8(talking.id).str("Good bye, " + name + "."));
                send(new Msg(173));
                talking = null;
                return;
            }
            String w = k <= KEYWORDS.length ? KEYWORDS[k - 1] : "?";
            switch (w) {
            case "job":
                send(new Msg(170).u8(talking.id).str("I keep the shop north-east of here. Step on its sign."));
                break;
            case "quest":
                send(new Msg(170).u8(talking.id).str("Find the stairs in the north-west corner."));
                quest(STAIRS_X, STAIRS_Y, "Stairs");
                break;
            case "news":
                send(new Msg(170).u8(talking.id).str("Here is the news."));
                send(new Msg(174).str("News").u8(3).str("A rat lives in the south-west.")
                        .str("The shop sells apples and potions.").str("Stairs lead to the far south-east."));
                break;
            default: {
                String said;
                synchronized (heard) { said = heard.isEmpty() ? "Nobody has said anything yet." : heard.get(heard.size() - 1); }
                send(new Msg(170).u8(talking.id).str("I heard this: " + said));
            }
            }
            sendKeywords();
        }

        void chat(String to, String text) throws IOException {
            log((to == null ? "public " : "private to " + to + " ") + name + ": " + text);
            if (to == null) {
                heard.add(name + " said '" + text + "'");
                if (text.toLowerCase().contains("quiz")) {            // a request that waits, then a second one (refused: 3003)
                    waits = true;
                    request(1, "Quiz", "Is the sky blue?");
                    request(4, "Notice", "A second request.");
                }
                if (text.toLowerCase().contains("auto")) {            // notices the client answers by itself (3006, 3027)
                    send(new Msg(66).str("a1").u8(0).str("ping"));
                    send(new Msg(67).str("a2").str("ping"));
                    send(new Msg(65).str("s1"));
                }
                if (text.toLowerCase().contains("news"))               // 171: a broadcast (the client shows its own line itself)
                    send(new Msg(171).str("Server").str("News: the shop sells potions today."));
                Unit alice = units.get(0);
                if (Math.abs(alice.x - px) + Math.abs(alice.y - py) <= 6 && text.toLowerCase().contains("hello"))
                    send(new Msg(170).u8(alice.id).str("Hello to you too, " + name + "!"));
            } else if (to.equalsIgnoreCase(name) || to.equalsIgnoreCase("Bob") || to.equalsIgnoreCase("Alice")) {
                heard.add(name + " told " + to + " '" + text + "'");
                String from = to.equalsIgnoreCase(name) ? name : Character.toUpperCase(to.charAt(0)) + to.substring(1).toLowerCase();
                send(new Msg(169).str(from).str(from.equals(name) ? text : "You said '" + text + "' to me? Thanks!"));
            } else {
                send(new Msg(181).str(to + " is not online."));
            }
        }

        // ---- server menu, dialog windows and requests ----

        static final String[] MENU = {"Yes/no question", "Choice", "Text input", "Message box", "Account status",
                "Payment offer", "Quest direction", "Name in a window", "List of players", "Pick an item", "Close"};

        void dialog(String title) throws IOException {
            dialogId++;
            send(new Msg(188).u8(1));                         // a dialog is open: its end returns to the map
            send(new Msg(70).s32(dialogId).str(title));
        }

        void menuChoice(int id, int item) throws IOException {
            log("menu " + id + " item " + item);
            if (id == 0) {                                    // the client's "Refresh": open the server menu
                dialog("Server menu");
                send(new Msg(71).str("What do you want to try?").u8(0));
                Msg m = new Msg(74).u16(MENU.length);
                for (int i = 0; i < MENU.length; i++) m.s32(i + 1).str(MENU[i]).u8(0).u8(0);
                send(m);
                return;
            }
            if (id != dialogId) { send(new Msg(75)); return; }
            switch (item) {
            case 1: send(new Msg(75)); request(1, "Question", "Do you like this server?"); break;
            case 2: send(new Msg(75)); request(2, "Choose a colour", null, "red", "green", "blue"); break;
            case 3: send(new Msg(75)); request(3, "Your motto", null); break;
            case 4: send(new Msg(75)); request(4, "Message", "The shop opens at noon."); break;
            case 5: send(new Msg(75)); send(new Msg(51).u16(0).u8(0)); break;
            case 6: send(new Msg(75)); request(6, "Premium account", "30 days of premium for one SMS."); break;
            case 7:
                quest(SHOP_X, SHOP_Y, "Shop");
                send(new Msg(75));
                send(new Msg(181).str("The compass now points to the shop."));
                break;
            case 8:
                dialog("Pet");                                // every window opens with 70 (2013: its id and title)
                send(new Msg(72).str("Enter a name for your pet:").u16(12).u8(8));   // flag 8: the input is open
                send(new Msg(74).u16(1).s32(99).str("Back").u8(0).u8(0));
                break;
            case 9: {
                dialog("Players");
                Msg m = new Msg(73).str("Name").str("Level").str("").str("Players online now");
                m.u16(0x208).u8(0).u16(3);                       // 0x200 second column, 8: rows can be chosen
                String[][] rows = {{name, "level " + level}, {"Bob", "level 3"}, {"Alice", "shopkeeper"}};
                for (int i = 0; i < rows.length; i++) m.s32(i + 1).u8(0).u8(0).u8(0).str(rows[i][0]).str(rows[i][1]).str("");
                send(m);
                send(new Msg(74).u16(1).s32(99).str("Back").u8(0).u8(0));
                break;
            }
            case 10:                                          // 2050: pick a backpack slot (mode 0, flag 8 active)
                dialog("Pick an item");
                send(new Msg(76).u8(8));
                send(new Msg(74).u16(1).s32(99).str("Back").u8(0).u8(0));
                break;
            case 99: send(new Msg(75)); break;
            default: send(new Msg(75)); break;                // Close: the dialog ends (2000)
            }
        }

        void dialogText(int id, int type, String text) throws IOException {
            log("dialog " + id + " text (" + type + "): " + text);
            send(new Msg(75));
            send(new Msg(181).str("Your pet is called " + text + " now."));
        }

        void picked(int id, int slot) throws IOException {
            log("dialog " + id + " picked slot " + slot);
            send(new Msg(75));
            boolean ok = slot >= 0 && slot < 16 && inv[slot] != 0;
            send(new Msg(181).str(ok ? "You picked the " + ITEMS[invItem[slot]].name + "." : "You picked an empty slot."));
        }

        void listChoice(int id, int type, int value) throws IOException {
            log("dialog " + id + " list value " + value);
            String[] rows = {name, "Bob", "Alice"};              // 186 (2035): end the dialog, write to that player
            send(new Msg(186).str(value >= 1 && value <= 3 ? rows[value - 1] : ""));
        }

        /** kinds: 1 yes/no, 2 choice, 3 text input, 4 message box, 6 payment offer. */
        void request(int kind, String title, String text, String... options) throws IOException {
            requestKey = "r" + nextRequest++;
            int flags = waits ? 0 : 2;                        // bit 1: show it at once, else it waits for the player
            waits = false;
            switch (kind) {
            case 1: send(new Msg(61).str(requestKey).u8(flags).str(title).str(text)); break;
            case 2: {
                Msg m = new Msg(63).str(requestKey).u8(flags).str(title).s16(options.length);
                for (String o : options) m.str(o);
                send(m);
                break;
            }
            case 3: send(new Msg(62).str(requestKey).u8(flags).str(title).u8(1)); break;
            case 4: send(new Msg(64).str(requestKey).u8(flags).str(title).str(text)); break;
            case 6:
                pendingPayment.put(name, false);
                send(new Msg(60).str(requestKey).u8(flags).str(title).str(text).str("5555").str("PREMIUM " + name));
                break;
            }
        }

        void answer(String k, String what) throws IOException {
            over(k, what);
            send(new Msg(181).str("Your answer: " + what + "."));
        }

        void over(String k, String what) throws IOException {
            log("request " + k + " answered: " + what);
            send(new Msg(69).str(k));                            // the request is over (also one of a former connection)
            requestKey = null;
        }

        // ---- output ----

        void send(Msg m) throws IOException {
            byte[] b = m.bytes();
            out.write(b.length >> 8);
            out.write(b.length);
            out.write(b);
            out.flush();
        }

        /** A server message: code byte and fields; Huffman fields share one bit stream. */
        class Msg {
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            int bits, nbits;

            Msg(int code) { b.write(code); }
            Msg u8(int v) { b.write(v); return this; }
            Msg u16(int v) { b.write(v >> 8); b.write(v); return this; }
            Msg s16(int v) { return u16(v); }
            Msg s32(int v) { return u16(v >> 16).u16(v); }
            Msg str(String s) {
                byte[] t = s.getBytes(StandardCharsets.UTF_8);
                if (t.length < 255) b.write(t.length); else { b.write(255); u16(t.length); }
                b.write(t, 0, t.length);
                return this;
            }
            /** One map field: the tile codes, then the end symbol. */
            Msg huff(int[] tiles) {
                for (int t : tiles) symbol(t);
                symbol(endSymbol);
                return this;
            }
            void symbol(int value) {
                int i = 0;
                while (i < symbols.length && (symbols[i] & 0xffff) != (value & 0xffff)) i++;
                if (i == symbols.length) throw new IllegalArgumentException("tile code not in the dictionary: " + value);
                for (char c : codes[i].toCharArray()) {
                    bits = bits << 1 | (c - '0');
                    if (++nbits == 8) { b.write(bits); bits = nbits = 0; }
                }
                if (i > 0) { short t = symbols[i]; symbols[i] = symbols[i - 1]; symbols[i - 1] = t; }
            }
            Msg flushBits() {
                if (nbits > 0) { b.write(bits << (8 - nbits)); bits = nbits = 0; }
                return this;
            }
            byte[] bytes() { flushBits(); return b.toByteArray(); }
        }
    }

    /** Reads the fields of one client command. */
    static class Reader {
        final byte[] d;
        int p, end;
        Reader(byte[] d, int p, int n) { this.d = d; this.p = p; this.end = p + n; }
        int left() { return end - p; }
        int u8() { return d[p++] & 0xff; }
        int u16() { return u8() << 8 | u8(); }
        int s16() { return (short) u16(); }
        int s32() { return u16() << 16 | u16(); }
        String str() {
            int n = u8();
            if (n == 255) n = u16();
            String s = new String(d, p, n, StandardCharsets.UTF_8);
            p += n;
            return s;
        }
    }
}

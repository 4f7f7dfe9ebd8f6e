/*
 * Holds the state of one pending login request, plus builder-style account fields that can be
 * checked with validateCreate and validateLogin. onMessage dispatches on the message's size value.
 * The request kinds 2001, 2005, 2016, 2024 and 2049 are accepted only while no request is
 * initialized and the stored key is empty or equal to the incoming one. applyHeader then records
 * the key and flags, and the request either waits behind a notification or is shown at once when
 * active. A rejected request is answered with message 3003, and only reset and abort clear
 * initialized so that a new request can be taken.
 */
package unnamed;

public final class LoginSession implements MessageHandler {
    /**
     * Set only by the GameMap constructor; the message handlers, acknowledge and abort all call
     * through it.
     */
    private GameMap connection;
    private boolean initialized;
    /**
     * Taken from bit 0 of a request's flags; decides whether abort keeps the session active.
     */
    private boolean admin;
    public long startTime;
    public long endTime;
    public String name;
    public boolean active;
    /**
     * Packed value: the high byte is a code and the low byte a detail, readable through getLowBit
     * and getHighBit only under code 10. clear sets it to -1, and message 2016 stores a raw byte
     * in it.
     */
    public short status;
    public String password;
    public String key;
    public int slot;
    /**
     * Set to 60000 whenever an accepted request starts waiting.
     */
    public int timeoutMs;
    String[] options;
    short count;
    boolean waiting;
    /**
     * Result of sendShortText for the waiting notification, handed back to sendIndex by
     * acknowledge.
     */
    int timerId;
    int mode;
    String hint;
    String token;
    /**
     * Message id of the last accepted request.
     */
    short opcode;

    /**
     * Packs two bits under code 10: setPacked(1, 1) gives (1 << 1) + 1 = 3, so status becomes 10
     * << 8 | 3 = 2563.
     */
    public LoginSession setPacked(byte lowBit, byte highBit) {
        this.setCode((byte) 10, (byte) ((highBit << 1) + lowBit));
        return this;
    }

    /**
     * The code lands in the high byte, e.g. code 10 with status 3 yields 0x0A03.
     */
    public LoginSession setCode(byte code, byte status) {
        this.status = (short) (code << 8 | status);
        return this;
    }

    public LoginSession setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public LoginSession setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public LoginSession setPassword(String password) {
        this.password = password;
        return this;
    }

    public LoginSession setKey(String key) {
        this.key = key;
        return this;
    }

    public LoginSession setStatus(short status) {
        this.status = status;
        return this;
    }

    public LoginSession setSlot(int slot) {
        this.slot = slot;
        return this;
    }

    public LoginSession setActive(boolean active) {
        this.active = active;
        return this;
    }

    public LoginSession(String name, int slot) {
        this.name = name;
        this.slot = slot;
    }

    public LoginSession(String name, int slot, short status, String password) {
        this.name = name;
        this.slot = slot;
        this.status = status;
        this.password = password;
    }

    /**
     * Defaults to code 10 with both bits clear, status 2560, so the bit getters work on a fresh
     * instance.
     */
    public LoginSession() {
        this.setPacked((byte) 0, (byte) 0);
    }

    // the pending request is being shown: drop its notification text
    void acknowledge() {
        // connection must be set, so only instances built with a GameMap can use this.
        this.connection.sendIndex(this.timerId);
    }

    public byte getLowBit() {
        // status >> 8 recovers the code. Any code other than 10 throws the Logger error carrying
        // the raw status, including the -1 left by clear, since -1 >> 8 is still -1.
        switch (this.status >> 8) {
            case 10:
                return (byte) (this.status & 1);
            default:
                throw Logger.newError(944985650, String.valueOf(this.status));
        }
    }

    public byte getHighBit() {
        switch (this.status >> 8) {
            case 10:
                // Bit 1 of the low byte: status 2563 gives 2563 >> 1 = 1281, and 1281 & 1 = 1.
                return (byte) (this.status >> 1 & 1);
            default:
                throw Logger.newError(944985650, String.valueOf(this.status));
        }
    }

    /**
     * Identity is name plus slot only; password, key and status are ignored. other.name must be
     * non-null for equals to run.
     */
    public boolean matches(LoginSession other) {
        if (other.name.equals(this.name) && other.slot == this.slot) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when the details pass, or else the first failing check. -1 is an empty name, -2 a
     * name under 2 chars, and -3 a name that is not one ASCII capital followed by ASCII letters.
     * -4 is an empty password, -5 a password under 6 chars and -6 a slot outside range. Unlike
     * validateLogin it accepts any characters in the password.
     */
    public byte validateCreate() {
        if (Logger.lengthOf(this.name) != 0) {
            if (Logger.lengthOf(this.name) >= 2) {
                if (Logger.inRange(this.name.charAt(0), 65, 90)) {
                    int length = this.name.length();

                    // Index 0 was already checked as a capital, so scanning starts at 1; later
                    // letters may be either case.
                    for (int index = 1; index < length; ++index) {
                        char ch = this.name.charAt(index);
                        if (!Logger.inRange(ch, 97, 122) && !Logger.inRange(ch, 65, 90)) {
                            return -3;
                        }
                    }

                    if (Logger.lengthOf(this.password) != 0) {
                        if (Logger.lengthOf(this.password) >= 6) {
                            int slotValue = this.slot;
                            boolean slotRequired;
                            // An active session may use slot 0; otherwise the lower bound passed
                            // to Logger.inRange is 1, with 999 as the upper bound.
                            if (this.active) {
                                slotRequired = false;
                            } else {
                                slotRequired = true;
                            }

                            if (!Logger.inRange(slotValue, slotRequired ? 1 : 0, 999)) {
                                return -6;
                            }

                            return 0;
                        } else {
                            return -5;
                        }
                    } else {
                        return -4;
                    }
                } else {
                    return -3;
                }
            } else {
                return -2;
            }
        } else {
            return -1;
        }
    }

    /**
     * Same codes as validateCreate, plus -7 when the password holds anything but ASCII digits and
     * letters. The character check runs before the length check, so a 3-char password with a
     * symbol yields -7, not -5.
     */
    public byte validateLogin() {
        if (Logger.lengthOf(this.name) != 0) {
            if (Logger.lengthOf(this.name) >= 2) {
                if (Logger.inRange(this.name.charAt(0), 65, 90)) {
                    int length = this.name.length();

                    for (int index = 1; index < length; ++index) {
                        char ch = this.name.charAt(index);
                        if (!Logger.inRange(ch, 97, 122) && !Logger.inRange(ch, 65, 90)) {
                            return -3;
                        }
                    }

                    if (Logger.lengthOf(this.password) != 0) {
                        length = this.password.length();

                        for (int index = 0; index < length; ++index) {
                            char ch = this.password.charAt(index);
                            if (!Logger.inRange(ch, 48, 57) && !Logger.inRange(ch, 97, 122) && !Logger.inRange(ch, 65, 90)) {
                                return -7;
                            }
                        }

                        if (Logger.lengthOf(this.password) >= 6) {
                            int slotValue = this.slot;
                            boolean slotRequired;
                            if (this.active) {
                                slotRequired = false;
                            } else {
                                slotRequired = true;
                            }

                            if (!Logger.inRange(slotValue, slotRequired ? 1 : 0, 999)) {
                                return -6;
                            }

                            return 0;
                        } else {
                            return -5;
                        }
                    } else {
                        return -4;
                    }
                } else {
                    return -3;
                }
            } else {
                return -2;
            }
        } else {
            return -1;
        }
    }

    /**
     * Marks a request as taken and copies its header. admin follows the flag exactly, but active
     * can only be switched on here: a flag of 0 leaves an already active session active.
     */
    private void applyHeader(String key, int adminFlag, int activeFlag) {
        this.initialized = true;
        this.key = key;
        boolean isAdmin;
        if (adminFlag != 1) {
            isAdmin = false;
        } else {
            isAdmin = true;
        }

        this.admin = isAdmin;
        boolean isActive;
        if (activeFlag != 1 && !this.active) {
            isActive = false;
        } else {
            isActive = true;
        }

        this.active = isActive;
    }

    /**
     * The empty key lets the first request of any key pass the accept check in onMessage, which
     * calls key.length() and so needs a non-null key.
     */
    LoginSession(GameMap connection) {
        this.connection = connection;
        this.key = "";
    }

    /**
     * Unlike clear, it also forgets the key and the initialized and active flags, so a request
     * with any key is accepted again.
     */
    void reset() {
        this.key = "";
        this.initialized = false;
        this.active = false;
        this.clear();
    }

    /**
     * Wipes request data but keeps key, initialized, active, admin, slot and the timer fields.
     */
    void clear() {
        this.count = 0;
        this.name = "";
        this.options = null;
        this.token = "";
        this.status = -1;
        this.hint = "";
        this.password = "";
    }

    /**
     * Copies the account fields and both times into a new instance with no connection. options,
     * token, hint and the request flags are not carried over.
     */
    public LoginSession copy() {
        return (new LoginSession(this.name, this.slot, this.status, this.password)).setKey(this.key).setActive(this.active).setEndTime(this.endTime).setStartTime(this.startTime);
    }

    public LoginSession setName(String name) {
        if (Logger.lengthOf(name) >= 1) {
            // Normalizes case: "kNIGHT" becomes "Knight".
            this.name = (new StringBuffer()).append(Character.toUpperCase(name.charAt(0))).append(name.substring(1).toLowerCase()).toString();
            return this;
        } else {
            // A name with lengthOf below 1 is stored as null.
            this.name = null;
            return this;
        }
    }

    /**
     * Cancels the pending request. A non-admin session is deactivated, loses its key and exits
     * after a notice. An admin session is forced active and only shows a different notice.
     */
    void abort() {
        this.clear();
        this.initialized = false;
        if (!this.admin) {
            this.active = false;
            this.key = "";
            this.connection.showNamedText((byte) 3, (short) 4128, (short) 55, -1, -1);
            this.connection.sendExit();
        } else {
            this.active = true;
            this.connection.showNamedText((byte) 12, (short) 4128, (short) 2, -1, 3);
        }

    }

    public void onMessage(Object source, Buffer message) {
        // message.size serves as the message id here.
        switch (message.size) {
            case 2001: {
                String sessionKey = message.getString(0);
                byte flags = message.getByte(0);
                // Bit 0 of the flags byte is the admin flag and bit 1 the active flag, as read by
                // Logger.bitField.
                int adminFlag = Logger.bitField((int) flags, 0);
                int activeFlag = Logger.bitField((int) flags, 1);
                String playerName = message.getString(1);
                String tokenValue = message.getString(2);
                // Accept check shared by every request kind: a session already handling a request,
                // or holding a different key, rejects it.
                if (!this.initialized && (this.key.length() == 0 || this.key.equals(sessionKey))) {
                    this.applyHeader(sessionKey, adminFlag, activeFlag);
                    this.name = playerName;
                    this.token = tokenValue;
                    this.opcode = 2001;
                    // Inactive: wait and raise a notification whose id is kept for acknowledge.
                    // Active: show the confirmation right away with the token.
                    if (!this.active) {
                        this.waiting = true;
                        this.timeoutMs = 60000;
                        this.timerId = this.connection.sendShortText((short) 8192, true, false);
                        break;
                    }

                    this.waiting = false;
                    this.connection.showConfirm((byte) 0, this.name, this.token, 2, 3);
                    break;
                }

                // Rejection reply: message 3003 with this session's own key, not the incoming one.
                this.connection.getInputHandler().createMessage((short) 3003).addObject(this.key).post();
                break;
            }
            case 2005: {
                String sessionKey = message.getString(0);
                byte flags = message.getByte(0);
                int adminFlag = Logger.bitField((int) flags, 0);
                int activeFlag = Logger.bitField((int) flags, 1);
                String playerName = message.getString(1);
                // The option count comes from int 0 and the options from strings 2 onward, since
                // strings 0 and 1 are the key and name. For example, 3 options are read from
                // strings 2, 3 and 4.
                short optionCount = (short) message.getInt(0);
                String[] optionList = new String[optionCount];

                for (int index = 0; index < optionCount; ++index) {
                    optionList[index] = message.getString(index + 2);
                }

                if (!this.initialized && (this.key.length() == 0 || this.key.equals(sessionKey))) {
                    this.applyHeader(sessionKey, adminFlag, activeFlag);
                    this.name = playerName;
                    this.count = optionCount;
                    this.options = optionList;
                    this.opcode = 2005;
                    // Active sessions open menu 16 at once instead of a confirmation.
                    if (!this.active) {
                        this.waiting = true;
                        this.timeoutMs = 60000;
                        this.timerId = this.connection.sendShortText((short) 8192, true, false);
                        break;
                    }

                    this.waiting = false;
                    this.connection.openMenu((byte) 16);
                    break;
                }

                this.connection.getInputHandler().createMessage((short) 3003).addObject(this.key).post();
                break;
            }
            case 2006: {
                // Answers immediately with 3006, echoing object 0 followed by bytes 3 and 0 and
                // two empty strings; no session state changes.
                this.connection.getInputHandler().createMessage((short) 3006).addObject(message.getObject(0)).addByte((byte) 3).addByte((byte) 0).addObject("").addObject("").post();
                break;
            }
            default:
                break;
            case 2016: {
                String sessionKey = message.getString(0);
                byte flags = message.getByte(0);
                int adminFlag = Logger.bitField((int) flags, 0);
                int activeFlag = Logger.bitField((int) flags, 1);
                String playerName = message.getString(1);
                // This kind carries a status byte instead of a token, stored over the packed
                // status.
                short statusValue = (short) message.getByte(1);
                if (!this.initialized && (this.key.length() == 0 || this.key.equals(sessionKey))) {
                    this.applyHeader(sessionKey, adminFlag, activeFlag);
                    this.name = playerName;
                    this.status = statusValue;
                    this.opcode = 2016;
                    // When active the result is sent at once, and sendExit runs first in every
                    // case. Status 1 posts 5005 with 1, status 2 posts it with 3 and status 3 with
                    // 2; any other status posts nothing.
                    if (this.active) {
                        this.waiting = false;
                        this.connection.sendExit();
                        if (this.status != 1) {
                            if (this.status != 2) {
                                if (this.status == 3) {
                                    this.connection.newPacket((short) 5005).addByte((byte) 2).addObject(this.name).addObject((String) null).post();
                                }
                                break;
                            }

                            this.connection.newPacket((short) 5005).addByte((byte) 3).addObject(this.name).addObject((String) null).post();
                            break;
                        }

                        this.connection.newPacket((short) 5005).addByte((byte) 1).addObject(this.name).addObject((String) null).post();
                        break;
                    }

                    // Same waiting setup as the other kinds: 60000 in timeoutMs and a notification
                    // id in timerId.
                    this.waiting = true;
                    this.timeoutMs = 60000;
                    this.timerId = this.connection.sendShortText((short) 8192, true, false);
                    break;
                }

                this.connection.getInputHandler().createMessage((short) 3003).addObject(this.key).post();
                break;
            }
            case 2017: {
                String sessionKey = message.getString(0);
                // Only a matching key ends the session. reset clears key and initialized, so the
                // next request of any key is accepted.
                if (this.key.equals(sessionKey)) {
                    this.reset();
                    this.active = false;
                    this.connection.sendExit();
                }
                break;
            }
            case 2024: {
                String sessionKey = message.getString(0);
                byte flags = message.getByte(0);
                int adminFlag = Logger.bitField((int) flags, 0);
                int activeFlag = Logger.bitField((int) flags, 1);
                String playerName = message.getString(1);
                String tokenValue = message.getString(2);
                if (!this.initialized && (this.key.length() == 0 || this.key.equals(sessionKey))) {
                    this.applyHeader(sessionKey, adminFlag, activeFlag);
                    this.name = playerName;
                    this.token = tokenValue;
                    this.opcode = 2024;
                    if (!this.active) {
                        this.waiting = true;
                        this.timeoutMs = 60000;
                        this.timerId = this.connection.sendShortText((short) 8192, true, false);
                        break;
                    }

                    this.waiting = false;
                    this.connection.showConfirm((byte) 1, this.name, this.token, 2, -1);
                    break;
                }

                this.connection.getInputHandler().createMessage((short) 3003).addObject(this.key).post();
                break;
            }
            case 2028: {
                String sessionKey = message.getString(0);
                // Replies with the incoming key and settings 11 and 12 from the connection's
                // assets, without checking the key against this session.
                this.connection.getInputHandler().createMessage((short) 3027).addObject(sessionKey).addInt(this.connection.assets.getSetting((byte) 11)).addInt(this.connection.assets.getSetting((byte) 12)).post();
                break;
            }
            case 2032:
                this.slot = message.getInt(0);
                // 65535 is mapped to slot 1 before the summary is shown; any other value is kept
                // as sent.
                if (this.slot == 65535) {
                    this.slot = 1;
                }

                this.mode = message.getByte(0);
                this.connection.showSummary();
                break;
            case 2049: {
                String sessionKey = message.getString(0);
                byte flags = message.getByte(0);
                int adminFlag = Logger.bitField((int) flags, 0);
                int activeFlag = Logger.bitField((int) flags, 1);
                String playerName = message.getString(1);
                // Strings 2, 3 and 4 are hint, password and token; the confirmation below shows
                // the hint rather than the token.
                String hintValue = message.getString(2);
                String passwordValue = message.getString(3);
                String tokenValue = message.getString(4);
                if (!this.initialized && (this.key.length() == 0 || this.key.equals(sessionKey))) {
                    this.applyHeader(sessionKey, adminFlag, activeFlag);
                    this.name = playerName;
                    this.token = tokenValue;
                    this.hint = hintValue;
                    this.password = passwordValue;
                    this.opcode = 2049;
                    if (!this.active) {
                        this.waiting = true;
                        this.timeoutMs = 60000;
                        this.timerId = this.connection.sendShortText((short) 8192, true, false);
                        break;
                    }

                    this.waiting = false;
                    this.connection.showConfirm((byte) 8, this.name, this.hint, 2, 3);
                    break;
                }

                this.connection.getInputHandler().createMessage((short) 3003).addObject(this.key).post();
                break;
            }
        }

        // waiting is not cleared by rejected or unrelated messages, so the refresh also follows
        // them while an earlier request is still waiting.
        if (this.waiting) {
            this.connection.refreshMenuItem();
        }

    }
}

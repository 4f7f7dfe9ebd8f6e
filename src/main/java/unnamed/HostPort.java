package unnamed;

/**
 * Address of a game server: host name and TCP port, as sent by the login
 * server (server list and redirect messages) and opened by GameClient(HostPort).
 */
public final class HostPort {
    public final String host;
    public final int port;

    public HostPort(String host, short port) {
        this.host = host;
        this.port = port & 0xFFFF;
    }

    public String toString() {
        return this.host + ':' + this.port;
    }
}

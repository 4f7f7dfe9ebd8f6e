package unnamed;

/**
 * Network state shared by the connection: the server clock last announced by the server.
 */
public final class Network {
    /** Server time in seconds modulo 65536, from the server's clock packet. */
    public static int serverTime;

    private Network() {
    }
}

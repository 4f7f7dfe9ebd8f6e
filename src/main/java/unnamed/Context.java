package unnamed;

public interface Context {
    /**
     * Whether the named property has the given value.
     */
    public boolean matches (String propertyName, String propertyValue);
    // opens the connection to the game server at the given address
    public GameClient resolve (HostPort query);
    // whether the player asked to be logged in automatically (sent with the quit request)
    public boolean isAutoLogin ();
    public Logger getRegistry ();
}

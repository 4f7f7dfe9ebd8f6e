package unnamed;

public interface Context {
    public boolean matches (String propertyName, String propertyValue);
    public Binder resolve (Query query);
    public boolean isReady ();
    public Registry getRegistry ();
}

package unnamed;

/**
 * Owner of pooled messages: a Buffer initialised with init(id, painter) is
 * handed back to it by Buffer.post(), which delivers the message (to the
 * map's listeners, to the server connection, to the pool's handlers).
 */
public interface Painter {
    void release(Buffer msg);
}

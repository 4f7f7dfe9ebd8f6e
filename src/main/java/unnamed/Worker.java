package unnamed;

/**
 * Background job thread. With reconnect set it runs the payment/reconnect
 * job of the map controller ({@link GameMap#processPacket}); otherwise the
 * minimap record load/save loop of a {@link MapScene}
 * ({@link MapScene#processPacket}). The request buffer carries the job's
 * arguments.
 */
final class Worker extends StoppableThread {
    private final Object owner;
    private final boolean reconnect;
    private final Buffer request;

    Worker(Object owner, boolean reconnect) {
        this(owner, reconnect, new Buffer());
    }

    Worker(Object owner, boolean reconnect, Buffer request) {
        if (owner == null || request == null) {
            throw Logger.argumentError(1467118411);
        }
        this.owner = owner;
        this.reconnect = reconnect;
        this.request = request;
        if (!reconnect) {
            // the minimap store is filled in the background, behind the UI thread
            setPriority(Thread.MIN_PRIORITY);
        }
    }

    /** The arguments handed to the job; filled by the creator before start(). */
    public Buffer getRequest() {
        return request;
    }

    protected void work() {
        if (isStopped()) {
            return;
        }
        if (reconnect) {
            ((GameMap) owner).processPacket(request);
        } else {
            ((MapScene) owner).processPacket(request);
        }
    }
}

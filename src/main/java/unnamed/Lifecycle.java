package unnamed;

/**
 * Owner of a background job run by a Worker thread: the map controller's
 * reconnect job and the minimap scene's record load/save loop. The request
 * buffer carries the job's arguments.
 */
public interface Lifecycle {
    void processPacket(Buffer request);
}

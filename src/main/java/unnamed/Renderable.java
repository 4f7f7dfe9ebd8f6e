package unnamed;

/**
 * Something driven by the frame clock: the layout nodes and the map
 * controller advance their state by the elapsed milliseconds.
 */
public interface Renderable {
    void tick(int elapsed);
}

package unnamed;

/**
 * Receives the changes reported by an {@link Observer} widget (a board, a
 * list or a text entry): event 0 = selection moved, 1 = choice confirmed,
 * 2 = cancelled; data is the selected index (or the text length).
 */
public interface ChangeListener {
    public void onChange(Observer source, byte event, int data);
}

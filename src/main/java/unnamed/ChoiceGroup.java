/*
 * Keeps a list of short values and a selected position in it, and forwards the value at that
 * position to setIndex; moveSelection turns key codes into a step forward or back.
 */
package unnamed;

public final class ChoiceGroup extends IndexedItem {
    private short items[];
    private int selected;
    public ChoiceGroup setItems(short values[]) {
        items = values;
        if (values.length != 0) {
            setSelectedIndex(0);
        } else {
            setIndex((short) -1);
        }
        return this;
    } protected boolean moveSelection(byte key) {
        if (items != null && items.length > 0) {
            switch (key) {
            case 3:
                setSelectedIndex(selected + 1);
                return true;

            case 1:
            case 16:
                setSelectedIndex(selected - 1);
                return true;

            default:
                return false;
            }
        } else {
            return false;
        }
    }

    public ChoiceGroup setSelectedIndex(int i) {
        selected = Logger.clampIndex(i, items.length);
        setIndex(items[selected]);
        return this;
    }
}

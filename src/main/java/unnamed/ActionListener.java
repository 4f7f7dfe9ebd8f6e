/*
 * Callback that receives a layout node and a byte action code.
 */
package unnamed;

public interface ActionListener {
    public void onAction (LayoutNode item, byte action);
}

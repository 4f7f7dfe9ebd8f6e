/*
 * Contract for a value holder that takes change listeners and can be set, reset and acknowledged.
 */
package unnamed;

public interface Observer
{
    public void attach(ChangeListener listener);
    
    public void setValue(int value);
    
    public void reset();
    
    public void detach(ChangeListener listener);

    public void acknowledge();
}

/*
 * Declares a single comparison of two objects that yields an int.
 */
package unnamed;

public interface Comparer {
    int compare(Object a, Object b);
}

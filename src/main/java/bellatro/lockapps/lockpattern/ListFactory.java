/*
 * Creates empty ArrayLists whose element type is inferred at the call site.
 */
package bellatro.lockapps.lockpattern;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ListFactory {
    public static <E> ArrayList<E> newArrayList() { return new ArrayList<>(); }
}

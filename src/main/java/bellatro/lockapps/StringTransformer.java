/*
 * Identity mapping: transform returns its argument unchanged, null included.
 */
package bellatro.lockapps;

/**
 * Its inputs are hidden strings, which stay hidden: the input is handed back as it is.
 */
public class StringTransformer {
    public static String transform(String s) {
        return s;
    }
}

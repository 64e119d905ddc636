package vault.goldclock;

/**
 * Attribute holder for StokeTextView: the MagicTextView styleable of res/values/attrs_applock2.xml
 * (index 0 stroke colour, 1 stroke width, 2 font asset).
 */
public class UiHandler {
    public static class Styleable {
        public static final int[] MagicTextView = R.styleable.MagicTextView;
    }
}

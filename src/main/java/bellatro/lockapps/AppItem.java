/*
 * Holds the data of one list row; the first constructor fills the promoted-app fields and the
 * second the installed-app fields, so each row leaves the other group null or false. Neither
 * constructor sets isHeader, so a header row must assign it after construction.
 */
package bellatro.lockapps;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list: an installed app (or the Wi-Fi/Bluetooth switch), a section header, or
 * a promoted app.
 */
public class AppItem {
    public boolean isAd;
    public boolean isHeader;
    public String name;
    public String link;
    public String iconUrl;
    public String shortDesc;
    public String packageName;
    public Drawable icon;
    public boolean locked;

    public AppItem(boolean isAd, String name, String link, String iconUrl, String shortDesc) {
        this.isAd = isAd;
        this.name = name;
        this.link = link;
        this.iconUrl = iconUrl;
        this.shortDesc = shortDesc;
    }

    public AppItem(String packageName, String name, Drawable icon, boolean locked) {
        this.packageName = packageName;
        this.name = name;
        this.icon = icon;
        this.locked = locked;
    }

    /**
     * Only app rows can be toggled; promoted rows and headers return false.
     */
    public boolean isSelectable() {
        return !isAd && !isHeader;
    }
}

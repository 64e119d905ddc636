/*
 * Holds an intruder capture's image path, time text and app name.
 */
package app.adapter;

public class IntruderItem {
    String appName;
    String path;
    String time;

    public IntruderItem(String p, String t, String name) {
        path = p;
        appName = name;
        time = t;
    }
}

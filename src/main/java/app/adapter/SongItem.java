/*
 * Holds one song's path, display name, duration in milliseconds, a thumbnail Uri set separately,
 * and a selection flag.
 */
package app.adapter;

import android.net.Uri;

public class SongItem {
    public long duration;
    public String name;
    public String path;
    public Uri uri;
    public boolean selected;

    public SongItem(String path, String name, long duration) {
        this.name = name;
        this.path = path;
        this.duration = duration;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}

/*
 * Holds an album folder's path and display name; FolderCardAdapter counts the entries at the path
 * and shows the name.
 */
package app.adapter;

/**
 * One album of the vault: its folder path and the name shown for it.
 */
public class FolderItem {
    public String path;
    public String name;

    public FolderItem(String path, String name) {
        this.path = path;
        this.name = name;
    }
}

/*
 * Holds one album file's path, its selection flag and a cell height that starts random and can be
 * replaced through setHeight.
 */
package app.adapter;

import java.util.Random;

/**
 * One file of an album: its path, its selection flag and, for view mode 1, a cell height in dp.
 */
public class AlbumItem {
    public String path;
    public boolean selected;
    private int height;

    public AlbumItem(String path) {
        this.path = path;
        // Each item draws its height once, here, so a mode-1 cell keeps the same height every time
        // it is rebound.
        this.height = randomHeight();
    }

    /** Mode 1 cells differ in height, from 150 to 249 dp. */
    static int randomHeight() {
        return 150 + new Random().nextInt(100);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}

/*
 * Holds an AlbumItem and its index in the album list; neither value can change after construction,
 * since there are no setters.
 */
package app.adapter;

/**
 * A picture of the album as shown in the viewer's pager: the album item and its position in the
 * album list.
 */
public class PagerItem {
    private AlbumItem file;
    private int albumPosition;

    public PagerItem(AlbumItem file, int albumPosition, int pagerIndex) {
        this.file = file;
        this.albumPosition = albumPosition;
    }

    public AlbumItem getFile() {
        return file;
    }

    public int getAlbumPosition() {
        return albumPosition;
    }
}

package app.adapter;

/**
 * A picture of the album as shown in the viewer's pager: the album item, its position in the
 * album list and its position in the pager.
 */
public class PagerItem {
    private AlbumItem file;
    private int albumPosition;
    private int pagerIndex;

    public PagerItem(AlbumItem file, int albumPosition, int pagerIndex) {
        this.file = file;
        this.albumPosition = albumPosition;
        this.pagerIndex = pagerIndex;
    }

    public AlbumItem getFile() {
        return file;
    }

    public int getAlbumPosition() {
        return albumPosition;
    }
}

/*
 * Holds a background's local path, its remote URL, and a downloaded flag that decides which of the
 * two the adapter loads.
 */
package app.adapter;

public class BackgroundItem {
    public String path;
    public String url;
    public boolean downloaded;

    /**
     * Leaves downloaded false, so the adapter loads the URL and shows the download button.
     */
    public BackgroundItem(String path,String url){
        this.path=path;
        this.url=url;
    }
    public BackgroundItem(String path,String url,boolean downloaded){
        this.path=path;
        this.url=url;
        this.downloaded=downloaded;

    }
}

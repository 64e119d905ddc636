package com.example.browser.model;

import android.graphics.Bitmap;

public class TabItem {
    private String url;
    private Bitmap thumbnail;
    /**
     * loading and active are boxed Booleans, null until set; unboxing getLoading() or getActive()
     * before then throws NullPointerException.
     */
    private Boolean loading;
    private Bitmap favicon;
    private Boolean active;
    /**
     * HistoryFragment passes this value to findViewById to reach the tab's web view, so it must
     * equal that view's id.
     */
    private int tabId;

    public Boolean getActive() {
        return active;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setFavicon(Bitmap favicon) {
        this.favicon = favicon;
    }

    public void setLoading(Boolean loading) {
        this.loading = loading;
    }

    public Boolean getLoading() {
        return loading;
    }

    public String getUrl() {
        return url;
    }

    public int getTabId() {
        return tabId;
    }

    public Bitmap getFavicon() {
        return favicon;
    }
}

/*
 * State of one browser tab: its id, current URL, favicon and screenshot bitmaps, and whether it
 * shows the home page or is bookmarked. HistoryFragment uses getTabId as a view id to look up the
 * tab's WebView, and calls setUrl and setOnHomePage after loading a page.
 */
package com.example.browser.model;

import android.graphics.Bitmap;

public class TabItem {
    private String url;
    /**
     * The favicon and screenshot Bitmaps are kept by reference; nothing in this class copies or
     * recycles them.
     */
    private Bitmap favicon;
    /**
     * onHomePage and bookmarked are boxed Booleans, null until set; unboxing getOnHomePage() or
     * getBookmarked() before then throws NullPointerException.
     */
    private Boolean onHomePage;
    private Bitmap screenshot;
    private Boolean bookmarked;
    private int tabId;

    public Boolean getBookmarked() {
        return bookmarked;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public void setFavicon(Bitmap favicon) {
        this.favicon = favicon;
    }

    public void setBookmarked(Boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Bitmap getFavicon() {
        return favicon;
    }

    public void setScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;
    }

    public void setOnHomePage(Boolean onHomePage) {
        this.onHomePage = onHomePage;
    }

    public Boolean getOnHomePage() {
        return onHomePage;
    }

    public String getUrl() {
        return url;
    }

    public int getTabId() {
        return tabId;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }
}

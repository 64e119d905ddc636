/*
 * Session record tying a tab id to a page URL, an optional video URL and a selection flag, with
 * plain accessors and no other logic.
 */
package com.example.browser.model;

public class SessionItem {
    private String url;
    private String videoUrl;
    /**
     * Boxed Boolean is null until setSelected runs, so unboxing getSelected() before then throws
     * NullPointerException.
     */
    private Boolean selected;
    /**
     * A primitive int, so it reads 0 until setTabId is called.
     */
    private int tabId;

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getTabId() {
        return tabId;
    }
}

package com.example.browser.model;

public class SessionItem {
    private String url;
    private String title;
    /**
     * Boxed Boolean is null until setPinned runs, so unboxing getPinned() before then throws
     * NullPointerException.
     */
    private Boolean pinned;
    private int index;

    public String getTitle() {
        return title;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getPinned() {
        return pinned;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getIndex() {
        return index;
    }
}

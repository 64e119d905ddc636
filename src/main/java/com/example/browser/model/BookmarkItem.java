package com.example.browser.model;

/**
 * Bookmark row model. Fields are public and also have accessors, so callers may write either way.
 */
public class BookmarkItem {
    public int position;
    public String url;
    public String title;
    public String name;
    /**
     * Boxed Boolean stays null until setSelected runs; unboxing getSelected() before then throws
     * NullPointerException.
     */
    public Boolean selected;

    public Boolean getSelected() {
        return selected;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }
}

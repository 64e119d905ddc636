/*
 * Bookmark record with public name, url, icon path, color and selection flag, which can be read
 * directly or through the accessors.
 */
package com.example.browser.model;

public class BookmarkItem {
    public int color;
    public String url;
    public String iconPath;
    public String name;
    /**
     * Boxed and null until setSelected runs. name has a setter but no getter, so reads use the
     * public field.
     */
    public Boolean selected;

    public Boolean getSelected() {
        return selected;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getColor() {
        return color;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }
}

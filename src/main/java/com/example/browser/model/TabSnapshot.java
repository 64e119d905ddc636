/*
 * Minimal tab record with a public url and id; selected starts false until it is set.
 */
package com.example.browser.model;

public class TabSnapshot {

    public String url;
    public int id;
    public boolean selected;

    public TabSnapshot(String url, int id) {
        this.url = url;
        this.id = id;
    }
}

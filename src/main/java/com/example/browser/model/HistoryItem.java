/*
 * Title and URL pair for one history entry; with no equals override, list lookups compare
 * instances by identity.
 */
package com.example.browser.model;

public class HistoryItem {
    public String title,url;
    public HistoryItem() {}

    public HistoryItem(String title, String url) {
        this.title = title;
        this.url = url;
    }
}

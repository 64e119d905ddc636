/*
 * A WebView subclass that adds no behaviour and has only the Context constructor.
 */
package com.example.browser.settings.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of one browser tab.
 */
public class BrowserWebView extends WebView {

    public BrowserWebView(Context context) {
        super(context);
    }
}

/*
 * Switches between page mode and full-screen video. onShowCustomView stores the view and its
 * callback, hides the page and both bars, fills videoLayout with the view and reports true.
 * onHideCustomView undoes each step, tells the WebView through the stored callback and reports
 * false. customView is the state the two calls share, so a hide without an earlier show does
 * nothing.
 */
package com.example.browser.settings.web;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays a page's full-screen video in videoLayout, hiding the page and both bars meanwhile, and
 * tells the listener when full screen starts and ends.
 */
public class BrowserChromeClient extends WebChromeClient {
    private View nonVideoView;
    private ViewGroup topBar;
    private ViewGroup bottomBar;
    private ViewGroup videoLayout;
    private View loadingView;
    /**
     * Non-null only while a full-screen view is shown; onHideCustomView reads it as its
     * full-screen flag.
     */
    private View customView;
    private CustomViewCallback customViewCallback;
    private FullscreenListener fullscreenListener;

    public BrowserChromeClient(View nonVideoView, ViewGroup topBar, ViewGroup bottomBar, ViewGroup videoLayout, View loadingView, WebView webView) {
        this.nonVideoView = nonVideoView;
        this.topBar = topBar;
        this.bottomBar = bottomBar;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;
        // INVISIBLE keeps the page's space in the layout, while GONE lets the bars collapse.
        nonVideoView.setVisibility(View.INVISIBLE);
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // A repeated or unmatched hide returns here, so the callback and the listener are not told
        // twice.
        if (customView == null) {
            return;
        }
        videoLayout.setVisibility(View.GONE);
        videoLayout.removeView(customView);
        nonVideoView.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        customViewCallback.onCustomViewHidden();
        // Cleared last, so the next show starts from the same state as the first.
        customView = null;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullScreen);
    }
}

package com.quarato;

import java.util.ArrayList;

/**
 * The hide task reports here: its start, each file hidden, then the final result with counts and
 * path lists.
 */
public interface HideCallback {
    public void onHideStarted();

    public void onFileHidden(String path);

    public void onHideFinished(HideResult result, int successCount, int failCount, ArrayList<String> hiddenPaths, ArrayList<String> resultPaths);
}

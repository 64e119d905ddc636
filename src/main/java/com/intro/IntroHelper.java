/*
 * Keeps the given Context in a package-visible field and does nothing else with it.
 */
package com.intro;

import android.content.Context;

/**
 * Helper made by the introduction and settings screens with the application context.
 */
public class IntroHelper {
    Context context;

    public IntroHelper(Context context) {
        this.context = context;
    }
}

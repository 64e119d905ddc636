package bellatro.lockapps.update;

/**
 * Receives one lock event with its gesture, the package it concerns and its type.
 */
public interface AppLockCallback {
    void onLockEvent(String gesture, String packageName, String type);
}

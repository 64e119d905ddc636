/*
 * Single-method callback through which the code that saves an intruder photo passes on its
 * details.
 */
package bellatro.lockapps.update;

/**
 * Told of each intruder photo saved: its file path, its time stamp and the name of the app it was
 * taken at.
 */
public interface IntruderPhotoCallback {
    void onPhotoSaved(String path, String time, String appName);
}

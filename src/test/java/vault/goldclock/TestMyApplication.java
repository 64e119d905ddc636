/*
 * Clears the library state that outlives a single test, through reflection, before the normal
 * application start-up runs.
 */
package vault.goldclock;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;

/**
 * Robolectric creates this in place of MyApplication for every test: a real process creates the
 * application once, while here Glide's static view tag id and FileProvider's cached roots outlive
 * each test's application (and its files folder), so they are cleared before MyApplication.onCreate
 * sets the view tag id again.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
                Field field = ViewTarget.class.getDeclaredField(name);
                field.setAccessible(true);
                // tagId goes back to null and isTagUsedAtLeastOnce to false, so Glide sees no tag
                // id set yet.
                field.set(null, name.equals("tagId") ? null : false);
            }
            // The roots cache is static, so paths cached under an earlier test's files folder
            // would otherwise stay in it.
            Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field stops start-up with an error rather than leaving the
            // stale state in place.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

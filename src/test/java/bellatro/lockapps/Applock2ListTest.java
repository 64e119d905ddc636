/*
 * Covers two parts of the app-list screen. The first test checks the one-time dialog that shows
 * the stored passcode, and that confirming it sets isShownPassword. The second feeds a canned JSON
 * reply straight into AdAppsTask.onPostExecute, with no network involved. It checks that only apps
 * neither installed nor equal to this app's own package reach the callback.
 */
package bellatro.lockapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.listeners.AppListCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import vault.goldclock.R;

@RunWith(RobolectricTestRunner.class)
public class Applock2ListTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstOpenOfAppListShowsThePasswordReminderUntilOk() {
        prefs.edit().putString("passcode", "4321").commit();
        Robolectric.buildActivity(ListApplicationActivity.class).setup();
        // The reminder is expected to be the latest dialog right after setup, with the passcode
        // from the preferences inside its text.
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) reminder.findViewById(R.id.tv_dialogText)).getText().toString().contains("is: 4321."));
        reminder.findViewById(R.id.rlExit).performClick();
        assertFalse(reminder.isShowing());
        assertTrue(prefs.getBoolean("isShownPassword", false));
    }

    @Test
    public void adReplyKeepsOnlyAppsNotInstalledAndNotThisOne() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // Registers the package with the shadow package manager so the task treats it as already
        // installed.
        shadowOf(app.getPackageManager()).installPackage(installed);
        final ArrayList<Object> shown = new ArrayList<>();
        // A bare Activity is enough as the task's context. The callback collects loaded items, and
        // a failure adds a string marker, so a failure would show as a wrong size or a cast error.
        AdAppsTask task = new AdAppsTask(Robolectric.buildActivity(android.app.Activity.class).setup().get(), new AppListCallback() {
            public void onListLoaded(ArrayList<?> apps) {
                shown.addAll(apps);
            }

            public void onFailure() {
                shown.add("failure");
            }
        }, "calc_gold_applist_ads");
        // From here on, app names this format string and hides the Application field. The package
        // id is carried after id= in the link.
        String app = "{\"name\":\"%s\",\"link\":\"https://store.example/details?id=%s\",\"icon\":\"i\",\"shortDesc\":\"d\"}";
        // Three entries: one installed package, this app's own package and one new package. Only
        // the third, named New, should be passed to onListLoaded.
        task.onPostExecute("{\"success\":1,\"apps\":[" + String.format(app, "Installed", "com.example.installed") + ","
                + String.format(app, "Self", "vault.goldclock") + "," + String.format(app, "New", "com.example.fresh") + "]}");
        assertEquals(1, shown.size());
        assertEquals("New", ((AppItem) shown.get(0)).name);
    }
}

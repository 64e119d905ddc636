/*
 * Covers the intruder screens, which share photo records through the IntruderPhotoManager
 * singleton. The first test saves two photos, opens the list and checks newest-first order and
 * that the isNew flag is cleared. It then follows the tap into the detail screen and deletes the
 * photo there, expecting the already-open list to shrink. The second test walks from the list's
 * settings menu into IntruderSettingActivity and checks the preference keys it writes on pause.
 */
package bellatro.lockapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import intruder.selfie.IntruderPhotoManager;
import vault.goldclock.ExpandIntruderActivity;
import vault.goldclock.R;

@RunWith(RobolectricTestRunner.class)
public class Applock2IntruderTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Writes three bytes so that a real file exists whose deletion can later be observed, and
     * returns its absolute path.
     */
    String photo(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        return file.getPath();
    }

    @Test
    public void listShowsNewestFirstAndDetailScreenDeletesTheTappedPhoto() throws Exception {
        // The same singleton is used by the activities under test. Deletions made by the detail
        // screen therefore show up in this reference.
        IntruderPhotoManager manager = IntruderPhotoManager.getInstance(app);
        String older = photo("a.jpg");
        manager.savePhoto(older, "2026-12-14 10_00_00", "Mail");
        manager.savePhoto(photo("b.jpg"), "2026-12-15 10_00_00", "Chat");
        // Set to true beforehand so the assertion below proves that opening the list resets it.
        prefs.edit().putBoolean("isNew", true).commit();

        AppIntruderActivity activity = Robolectric.buildActivity(AppIntruderActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // RecyclerView creates no child views until it is measured and laid out. The 2000-pixel
        // height is enough to bind every row so that getChildAt can reach them.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        // Two photos give four rows. The newer Chat photo is at row 1 and the older at row 2, so
        // two of the rows are not photos.
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString().contains("Chat"));
        assertFalse(prefs.getBoolean("isNew", true));

        // Row 2 holds the older photo, but the intent carries pos 1. That is its index in the
        // newest-first photo list, not its row index.
        list.getChildAt(2).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandIntruderActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("pos", -1));
        assertEquals(older, detail.getStringExtra("path"));

        // The detail screen is built from the very intent the list sent, so it sees the same pos
        // and path extras.
        ExpandIntruderActivity expand = Robolectric.buildActivity(ExpandIntruderActivity.class, detail).setup().get();
        expand.findViewById(R.id.btnDelete).performClick();
        assertTrue(expand.isFinishing());
        assertFalse(new File(older).exists());
        assertEquals(1, manager.getIntruders().size());
        // The list activity was not rebuilt, so its adapter must have been updated from the shared
        // manager: one photo row fewer, 4 down to 3.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void intruderSettingsWriteWhatTheLockScreenReads() {
        AppIntruderActivity intruders = Robolectric.buildActivity(AppIntruderActivity.class).setup().get();
        shadowOf(intruders).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(intruders).getNextStartedActivity();
        assertEquals(IntruderSettingActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<IntruderSettingActivity> controller = Robolectric.buildActivity(IntruderSettingActivity.class, next).setup();
        IntruderSettingActivity activity = controller.get();
        // isSelfie and isMute are read with a default of true below. One click each is expected to
        // turn them off.
        activity.findViewById(R.id.selfie_btn).performClick();
        activity.findViewById(R.id.mute_btn).performClick();
        activity.findViewById(R.id.rlTryCount).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the try-count chooser is expected to store 2, while the default read below is
        // 3.
        shadowOf(dialog).clickOnItem(1);
        ((EditText) activity.findViewById(R.id.etMailId)).setText("owner@mail.example");
        // Assertions follow the pause because the mail address is expected to be saved then, not
        // as it is typed.
        controller.pause();

        assertFalse(prefs.getBoolean("isSelfie", true));
        assertFalse(prefs.getBoolean("isMute", true));
        assertEquals(2, prefs.getInt("tryCount", 3));
        assertEquals("owner@mail.example", prefs.getString("mailIdIntru", ""));
    }
}

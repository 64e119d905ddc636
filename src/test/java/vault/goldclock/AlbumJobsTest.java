package vault.goldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

    private Context context;
    private File album;

    @Before
    public void setUp() throws IOException {
        context = ApplicationProvider.getApplicationContext();
        album = new File(context.getFilesDir(), "lockerVault/Holiday");
        album.mkdirs();
    }

    private File file(File dir, String name, long modified) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(name.getBytes());
        out.close();
        f.setLastModified(modified);
        return f;
    }

    /** Runs the main looper until the condition holds, for work finished on background threads. */
    private void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private ViewAlbActivity openAlbum() {
        Intent intent = new Intent(context, ViewAlbActivity.class);
        intent.putExtra("path", album.getAbsolutePath());
        intent.putExtra("fromFake", false);
        return Robolectric.buildActivity(ViewAlbActivity.class, intent).setup().get();
    }

    private View row(ViewAlbActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void albumListsFilesNewestFirstAndOpensEachByType() throws Exception {
        File pic = file(album, "beach.jpg", 4000000L);
        File video = file(album, "clip.mp4", 3000000L);
        File note = file(album, "list.txt", 2000000L);
        ViewAlbActivity activity = openAlbum();
        assertEquals(3, ViewAlbActivity.adapter.getItemCount());
        assertEquals(pic.getAbsolutePath(), ViewAlbActivity.adapter.getItems().get(0).path);

        row(activity, 0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPicActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("p", -1));
        assertEquals(album.getAbsolutePath(), next.getStringExtra("currentPath"));

        row(activity, 1).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VidPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), next.getStringExtra("videoPath"));
        assertEquals(1, next.getIntExtra("index", -1));

        row(activity, 2).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(note.getAbsolutePath(), next.getStringExtra("filePath"));
    }
}

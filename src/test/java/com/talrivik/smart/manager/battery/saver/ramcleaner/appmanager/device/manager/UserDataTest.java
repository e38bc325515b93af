/*
 * Robolectric tests for UserDataActivity's summary of images, videos, audio, documents and apps,
 * and for the tiles that open DetailActivity. Before each test, media() registers the
 * MediaProvider under the media authority, writes files of known sizes, lists only some of them in
 * MediaStore and installs three packages. tearDown clears the listed paths so the next test starts
 * with none. The expected totals are sums of those written sizes.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.content.pm.ApplicationInfo;
import android.provider.MediaStore;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.DetailActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.UserDataActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    /**
     * Two or more files of each kind, a MediaStore row whose folder is gone, two user apps and an
     * updated system app.
     */
    static void media() throws Exception {
        // Registers the provider under the media authority, which MediaStore content uris use, so
        // the activity's queries reach it.
        Robolectric.buildContentProvider(TestDevice.MediaProvider.class).create("media");
        TestDevice.file("Pictures/a.jpg", 1024, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        TestDevice.file("Pictures/b.png", 1024, null);
        // A listed path whose file does not exist; the 2 KB image total expected below leaves it
        // out.
        TestDevice.MediaProvider.paths.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).add("/gone/c.jpg");
        TestDevice.file("Movies/c.mp4", 2048, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        TestDevice.file("Movies/d.mkv", 1024, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        TestDevice.file("Music/e.mp3", 512, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        TestDevice.file("Music/f.ogg", 512, null);
        TestDevice.file("Documents/g.pdf", 1024, null);
        TestDevice.file("notes.txt", 1024, null);
        TestDevice.file("Documents/h.log", 1024, null);
        TestDevice.file("Documents/i.PDF", 1024, null);
        // All three packages share one apk path that exists in the build output.
        String apk = new File("target/resources.ap_").getAbsolutePath();
        TestDevice.installApp("com.example.mail", "Mail", 0, 0, apk);
        TestDevice.installApp("com.example.maps", "Maps", 0, 0, apk);
        // An updated system app; the 2 apps expected below count only the two user apps.
        TestDevice.installApp("com.vendor.updated", "Updated", 0, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, apk);
    }

    @Before
    public void setUp() throws Exception {
        media();
    }

    @After
    public void tearDown() {
        TestDevice.MediaProvider.paths.clear();
    }

    private static String text(UserDataActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSizeOfEachKindAndTheAppCount() throws Exception {
        UserDataActivity activity = Robolectric.buildActivity(UserDataActivity.class).setup().get();
        // Images: a.jpg and b.png at 1 KB each make 2 KB, so the unlisted b.png counts and the
        // missing /gone/c.jpg adds nothing.
        assertEquals("2 KB", text(activity, R.id.mImageSize));
        // Videos: 2048 + 1024 bytes make 3 KB.
        assertEquals("3 KB", text(activity, R.id.mVideoSize));
        // Audio: e.mp3 and f.ogg at 512 bytes each make 1 KB.
        assertEquals("1 KB", text(activity, R.id.mAudioSize));
        // The cursor from the audio query must be closed once it has been read.
        assertTrue(TestDevice.MediaProvider.cursors.get(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).isClosed());
        // Four 1 KB document-like files are written but 3 KB is expected, so one of them is not
        // counted as a document.
        assertEquals("3 KB", text(activity, R.id.mDocSize));
        // The app count appears only after background work, so the test waits for the text.
        TestDevice.waitFor(() -> text(activity, R.id.mApkSize).length() > 0);
        assertEquals("2 " + activity.getString(R.string.apps), text(activity, R.id.mApkSize));
    }

    @Test
    public void eachTileOpensItsKindAndTheLoadingDialogClosesWithTheScreen() {
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are queued and never run, so the loading work stays unfinished while
        // the tiles are clicked.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<UserDataActivity> controller = Robolectric.buildActivity(UserDataActivity.class).setup();
        UserDataActivity activity = controller.get();
        int[] tiles = {R.id.images_layout, R.id.videos_layout, R.id.audio_layout, R.id.document_layout, R.id.application_layout};
        // Clicking tile i must start DetailActivity with keys[i] as its key extra.
        String[] keys = {"img", "vid", "audio", "doc", "app"};
        for (int i = 0; i < tiles.length; i++) {
            activity.findViewById(tiles[i]).performClick();
            android.content.Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(keys[i], next.getStringExtra("key"));
        }
        // Destroying the activity while its tasks have not run must dismiss the dialog it showed.
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Exercises DetailActivity under Robolectric for each category key ("doc", "img", "app", "vid",
 * "audio"). For each key it checks the toolbar title, the row count, row selection, delete or
 * uninstall, and the long-press dialogs. setUp prepares media through UserDataTest.media(), and
 * tearDown empties TestDevice.MediaProvider.paths so paths registered in one test do not carry
 * into the next. Every test goes through open(), which runs the full lifecycle and then settle().
 * settle() must be called again after anything that reloads the list, such as resume or delete,
 * because it re-picks the visible list and waits for the reload to finish.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.DetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * Kept so a test can drive later lifecycle steps such as pause and resume; it and activity are
     * assigned only in open(), so every helper below needs open() to have run first.
     */
    private ActivityController<DetailActivity> controller;
    private DetailActivity activity;

    @Before
    public void setUp() throws Exception {
        UserDataTest.media();
    }

    @After
    public void tearDown() {
        TestDevice.MediaProvider.paths.clear();
    }

    private AbsListView open(String key) throws Exception {
        // The "key" extra selects which category the activity loads; setup() takes the activity
        // through create, start, resume and visible before the first check.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("key", key);
        controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        activity = controller.get();
        // Returns the settled list rather than the raw view, so counts read right after open()
        // already reflect the finished load.
        return settle();
    }

    /**
     * Waits until the loading or deleting dialog is gone and the list shows every row.
     */
    private AbsListView settle() throws Exception {
        // Picks the grid when it is visible and the plain list otherwise; both are AbsListView, so
        // the same helpers serve the image grid and the other categories.
        final AbsListView list = activity.findViewById(
                activity.findViewById(R.id.gridView).getVisibility() == View.VISIBLE ? R.id.gridView : R.id.detail_list);
        // Both conditions must hold: no dialog showing, and as many laid-out children as adapter
        // items. The second one is what lets position() and rowCheckBox() reach any row by index.
        // An empty adapter satisfies it at once with zero children.
        TestDevice.waitFor(() -> (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())
                && list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    /**
     * Linear scan over laid-out children comparing the R.id.name text; -1 means no row has that
     * name, which the delete test uses to prove a row is gone.
     */
    private int position(AbsListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * The checkbox id is a parameter because list rows use R.id.checkbox while grid cells use
     * R.id.checkBoxphoto.
     */
    private CheckBox rowCheckBox(AbsListView list, int position, int id) {
        return (CheckBox) list.getChildAt(position).findViewById(id);
    }

    private void delete() throws Exception {
        // Calls the menu handler directly with a fake item instead of tapping the toolbar; for the
        // "app" key the same item id is labelled uninstall.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.txtdelete));
    }

    private CheckBox selectAll() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The select-all control is the action view of the R.id.checkbox menu item, so checking it
        // programmatically fires the same listener a tap would.
        return (CheckBox) toolbar.getMenu().findItem(R.id.checkbox).getActionView();
    }

    @Test
    public void documentsListOnceSelectAndDelete() throws Exception {
        AbsListView list = open("doc");
        assertEquals(activity.getString(R.string.documents), title());
        assertEquals(3, list.getAdapter().getCount());
        // Pausing and resuming must not reload duplicates: the count is checked again after a
        // fresh settle and must still be 3.
        controller.pause().resume();
        list = settle();
        assertEquals(3, list.getAdapter().getCount());

        // Item clicks toggle: row 0 is checked, then unchecked, then row 1 is checked, leaving
        // exactly one selected row before delete.
        shadowOf((ListView) list).performItemClick(0);
        assertTrue(rowCheckBox(list, 0, R.id.checkbox).isChecked());
        shadowOf((ListView) list).performItemClick(0);
        assertFalse(rowCheckBox(list, 0, R.id.checkbox).isChecked());
        shadowOf((ListView) list).performItemClick(1);
        // The name is read before deleting because index 1 refers to a different row once the list
        // reloads.
        String checkedName = ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString();

        delete();
        final AbsListView rows = settle();
        // Only the checked row goes: 3 - 1 = 2 rows, its name is absent, and the toast shows the
        // R.string.delete text.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(-1, position(rows, checkedName));
        assertEquals(activity.getString(R.string.delete), ShadowToast.getTextOfLatestToast());

        selectAll().setChecked(true);
        // Select-all must check both remaining rows and clearing it must uncheck them; the waits
        // allow for the rows being refreshed after the change rather than at once.
        TestDevice.waitFor(() -> rowCheckBox(rows, 0, R.id.checkbox).isChecked() && rowCheckBox(rows, 1, R.id.checkbox).isChecked());
        selectAll().setChecked(false);
        TestDevice.waitFor(() -> !rowCheckBox(rows, 0, R.id.checkbox).isChecked());
    }

    /**
     * Overwrites a listed image file with a small real picture.
     */
    private static void picture(String path, Bitmap.CompressFormat format) throws Exception {
        // A 16x16 solid blue bitmap is enough for a decodable thumbnail; asserting compress()
        // makes a failed write fail here instead of later as a missing image.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The path is relative to external storage and its directory must already exist, otherwise
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), path))) {
            assertTrue(bitmap.compress(format, 90, out));
        }
    }

    @Test
    public void imagesShowInTheGridAndCheckedOnesAreDeleted() throws Exception {
        // Real image bytes are written to the two listed picture paths so the grid can decode a
        // drawable for each cell.
        picture("Pictures/a.jpg", Bitmap.CompressFormat.JPEG);
        picture("Pictures/b.png", Bitmap.CompressFormat.PNG);
        AbsListView grid = open("img");
        assertEquals(activity.getString(R.string.images), title());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.detail_list).getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        // Waits until both cells have a drawable, so the clicks below act on a fully loaded grid.
        TestDevice.waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.mypicimage)).getDrawable() != null
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.mypicimage)).getDrawable() != null);
        // The grid is clicked through AbsListView.performItemClick with the child view: cell 1
        // once, which checks it, and cell 0 twice, which leaves it unchecked.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(rowCheckBox(grid, 1, R.id.checkBoxphoto).isChecked());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertFalse(rowCheckBox(grid, 0, R.id.checkBoxphoto).isChecked());
        delete();
        assertEquals(1, settle().getAdapter().getCount());
        File a = new File(Environment.getExternalStorageDirectory(), "Pictures/a.jpg");
        File b = new File(Environment.getExternalStorageDirectory(), "Pictures/b.png");
        // The inequality holds only when exactly one of the two files was removed, so the test
        // does not depend on which order the grid lists them in.
        assertTrue(a.exists() != b.exists());
        assertEquals(activity.getString(R.string.delete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appsAreAskedToUninstallOneByOne() throws Exception {
        AbsListView list = open("app");
        assertEquals(activity.getString(R.string.applications), title());
        assertEquals(2, list.getAdapter().getCount());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // For apps the delete menu item is titled uninstall.
        assertEquals(activity.getString(R.string.uninstall), toolbar.getMenu().findItem(R.id.txtdelete).getTitle());
        selectAll().setChecked(true);
        // With every row selected, delete starts one ACTION_DELETE intent per app; both are popped
        // in order.
        delete();
        settle();
        Intent first = shadowOf(activity).getNextStartedActivity();
        Intent second = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, first.getAction());
        assertEquals(Intent.ACTION_DELETE, second.getAction());
        // The prefix matches both installed test packages; the differing data strings show that
        // each app gets its own request.
        assertTrue(first.getDataString().startsWith("package:com.example.ma"));
        assertFalse(first.getDataString().equals(second.getDataString()));

        // Long-pressing row 0 opens an options dialog; option 0 opens a details dialog named
        // "Mail", whose OK button dismisses it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Mail", ((TextView) details.findViewById(R.id.txtfilename)).getText().toString());
        details.findViewById(R.id.btn_ok).performClick();
        assertFalse(details.isShowing());
    }

    @Test
    public void videosListWithTheirDetails() throws Exception {
        AbsListView list = open("vid");
        assertEquals(activity.getString(R.string.videos), title());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(position(list, "c.mp4") >= 0 && position(list, "d.mkv") >= 0);
    }

    @Test
    public void audioLongPressOffersPlayOrDetails() throws Exception {
        // The absolute path must match the path the activity hands to the retriever, or the shadow
        // will not return the registered metadata.
        String path = new File(Environment.getExternalStorageDirectory(), "Music/e.mp3").getAbsolutePath();
        // Duration in milliseconds: 3725000 ms = 3725 s = 1 h 2 min 5 s, which the details dialog
        // must show as "01:02:05".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        AbsListView list = open("audio");
        assertEquals(activity.getString(R.string.audio), title());
        assertEquals(2, list.getAdapter().getCount());

        int row = position(list, "e.mp3");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The long-press dialog offers exactly two choices: 0 plays the file, 1 shows its details.
        assertEquals(2, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("file://" + path, play.getDataString());
        assertEquals("audio/3gpp", play.getType());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("e.mp3", ((TextView) details.findViewById(R.id.txtfilename)).getText().toString());
        assertEquals("01:02:05", ((TextView) details.findViewById(R.id.txtfileduration)).getText().toString());
        Date modified = new Date(new File(path).lastModified());
        // The expected modified time is the default-locale date format, a space, and the
        // default-locale time format of the file's lastModified.
        assertEquals(DateFormat.getDateInstance().format(modified) + " " + DateFormat.getTimeInstance().format(modified),
                ((TextView) details.findViewById(R.id.txtfilemodifiedtime)).getText().toString());

        // f.ogg has no registered metadata, so its details must show an empty duration rather than
        // a formatted zero.
        int unread = position(list, "f.ogg");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(unread), unread, unread);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtfileduration)).getText().toString());
    }
}

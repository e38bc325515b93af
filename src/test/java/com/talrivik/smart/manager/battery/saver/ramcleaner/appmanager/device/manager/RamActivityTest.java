/*
 * Tests RamActivity against process and memory data supplied by the TestDevice shadows. The list
 * must show only running processes whose package is installed, so three processes give two rows.
 * The header must show free, used and total RAM. setMemory is called before each action whose
 * refreshed header is checked, because the screen reads the memory values when it recomputes.
 * clearProcesses empties the static process list after each test so processes do not carry over.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.app.ActivityManager;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.RamActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the two test shadows and instruments the process library's package so its classes can
 * be replaced by the shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowAndroidProcesses.class, TestDevice.ShadowMemoryActivityManager.class},
        instrumentedPackages = "com.jaredrummler.android.processes")
public class RamActivityTest {
    // One gigabyte in bytes, used to express the memory totals passed to setMemory.
    private static final long GB = 1024L * 1024 * 1024;
    private RamActivity activity;
    private RecyclerView list;

    @Before
    public void startWithTwoRunningApps() throws Exception {
        TestDevice.installApp("com.example.mail", "Mail", 0);
        TestDevice.installApp("com.example.maps", "Maps", 0);
        TestDevice.runProcess("com.example.mail", 50);
        TestDevice.runProcess("com.example.maps", 70);
        TestDevice.runProcess("com.example.notinstalled", 90);
        // Total 4 GB and free 1.5 GB: the header must show free "1.5" GB and system and apps 4 -
        // 1.5 = 2.5 GB.
        TestDevice.setMemory(4 * GB, 3 * GB / 2);
        activity = Robolectric.buildActivity(RamActivity.class).setup().get();
        list = activity.findViewById(R.id.junk_list);
        // The scan fills the list asynchronously, so setup waits for an adapter with at least one
        // laid-out row.
        TestDevice.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
    }

    @After
    public void clearProcesses() {
        TestDevice.ShadowAndroidProcesses.processes.clear();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String rowText(int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // helper only works on attached rows.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRunningInstalledAppsUnderTheHeader() {
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Mail", rowText(0, R.id.appname));
        // RAM is the megabyte figure given to runProcess; CPU is shown with two decimals.
        assertEquals("RAM:50 MB, CPU : 0.00%", rowText(0, R.id.ramusage));
        assertEquals("Maps", rowText(1, R.id.appname));
        assertEquals("RAM:70 MB, CPU : 0.00%", rowText(1, R.id.ramusage));
        assertEquals("1.5", text(R.id.txtfreeram));
        assertEquals("GB", text(R.id.txtFreeRamUnit));
        assertEquals(activity.getString(R.string.systemandapps) + "2.5 GB", text(R.id.txtsysapps));
        assertEquals(activity.getString(R.string.total) + "4 GB" + activity.getString(R.string.excludedreservedmemory),
                text(R.id.txttotalram));
        assertEquals("2", text(R.id.totalapps));
        assertEquals(View.GONE, activity.findViewById(R.id.ramanimLayout).getVisibility());
    }

    @Test
    public void endOneKillsItAndRefreshesTheHeader() throws Exception {
        // Free memory is raised to 2 GB before ending Mail, so the refreshed header must show free
        // "2" and used 4 - 2 = 2 GB.
        TestDevice.setMemory(4 * GB, 2 * GB);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnend).performClick();
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        // The shadow records the last package passed for a background kill; ending row 0 must
        // record Mail.
        assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
        TestDevice.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Maps", rowText(0, R.id.appname));
        assertEquals("1", text(R.id.totalapps));
        assertEquals("2", text(R.id.txtfreeram));
        assertEquals(activity.getString(R.string.systemandapps) + "2 GB", text(R.id.txtsysapps));
    }

    @Test
    public void endAllRemovesEveryRowThenTheDialogClosesOnOk() throws Exception {
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.btn_end_allApps).performClick();
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        // The last recorded package is Maps, the second row.
        assertEquals("com.example.maps", shadowOf(am).getBackgroundPackage());
        TestDevice.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // After end-all the list is empty, the count reads "0", and the result dialog stays open
        // until its OK button is clicked.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", text(R.id.totalapps));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.mOK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void endAllIsOffWhileLoadingAndOnceTappedAndStopsWhenTheScreenCloses() throws Exception {
        // Captures AsyncTask runnables instead of running them, so the test decides when the scan
        // finishes.
        List<Runnable> scans = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ActivityController<RamActivity> controller = Robolectric.buildActivity(RamActivity.class).setup();
        View endAll = controller.get().findViewById(R.id.btn_end_allApps);
        // End-all stays disabled until the scan has run and its result has been posted by idling
        // the main looper.
        assertFalse(endAll.isEnabled());
        scans.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(endAll.isEnabled());
        endAll.performClick();
        // One tap disables the button, so end-all cannot be started twice.
        assertFalse(endAll.isEnabled());
        // The screen is closed while end-all is in progress; after 1600 ms of real time and an
        // idle main looper, no dialog may appear for the destroyed screen.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}

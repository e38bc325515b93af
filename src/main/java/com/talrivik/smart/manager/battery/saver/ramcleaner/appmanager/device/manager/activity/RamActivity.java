/*
 * Lists running app processes with their memory use and can end them all. onCreate sets up the
 * views, then AsyncRamProcessLoad fills arrayList off the UI thread through getallapps and, when
 * done, binds RamAdapter, attaches the RamListHeader and enables the end-all button. action()
 * writes the header figures from ActivityManager memory info and wires the ad and button
 * listeners; it runs from onResume, after loading and once the list empties, and needs the
 * mInterstitialAd that onResume creates. Ending all kills each package, removes rows one by one,
 * then shows a dialog whose OK may show the ad, whose closing leads to MainActivity.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.adapters.RamAdapter;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.AppModel;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.util.CleanUtil;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.util.ContextUtil;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class RamActivity extends AppCompatActivity {

    public static TextView txtFreeRam, txtTotalRam, txtUsedRam, txtTotalApps;
    public static ArcProgress ramProgressBar;
    public AVLoadingIndicatorView mLoading;
    RecyclerViewHeader header;
    LinearLayout mRamAnimLayout;
    String TAG = "SmartManager";
    RecyclerView recyclerView;
    Button btn_EndAllApps;
    AlertDialog alertdialog;
    InterstitialAd mInterstitialAd;
    /**
     * Shared by the loader, the adapter and the removal loop; the loop reads this list's size
     * after mRamAdapter.remove(0), so it counts on the adapter removing from this same list.
     */
    ArrayList<AppModel> arrayList = new ArrayList<>();
    private RamAdapter mRamAdapter;
    private RamListHeader mHeaderViewRam;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ram_layout);
        initialize();
        // Per-process memory queries and package lookups run in the background task so the screen
        // can show its loading animation meanwhile.
        new AsyncRamProcessLoad().execute();

    }

    private void initialize() {
        ContextUtil.sApplicationContext = getApplicationContext();
        header = findViewById(R.id.header);
        recyclerView = findViewById(R.id.junk_list);
        recyclerView.setItemAnimator(new SlideInUpAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mHeaderViewRam = new RamListHeader(this, recyclerView);
        mRamAnimLayout = findViewById(R.id.ramanimLayout);
        mLoading = findViewById(R.id.avloadingIndicatorView);
        btn_EndAllApps = findViewById(R.id.btn_end_allApps);
        // Off until the process list has loaded, so a tap cannot walk a list still being filled.
        btn_EndAllApps.setEnabled(false);
    }

    /**
     * Can be called many times; each call replaces the ad listener and the button listener instead
     * of adding more.
     */
    public void action() {
        mHeaderViewRam.txtTotalApps.setText(String.valueOf(arrayList.size()));
        String[] separated;
        // The split expects a value and unit separated by whitespace, so "1.2 GB" gives "1.2" for
        // the number and "GB" for the unit view.
        separated = DetailActivity.bytesToHuman(getAvailableRam()).split("\\s+");
        mHeaderViewRam.txtFreeRam.setText(separated[0]);
        mHeaderViewRam.txtFreeRamUnit.setText(separated[1]);
        // Used memory is total minus available, both in bytes from ActivityManager.MemoryInfo.
        mHeaderViewRam.txtUsedRam.setText(getString(R.string.systemandapps) + DetailActivity.bytesToHuman(getTotalRamSize() - getAvailableRam()));
        mHeaderViewRam.txtTotalRam.setText(getString(R.string.total) + DetailActivity.bytesToHuman(getTotalRamSize()) + getString(R.string.excludedreservedmemory));
        // When the ad is closed, a new one is requested and the screen leaves for MainActivity and
        // finishes.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                startActivity(new Intent(getBaseContext(), MainActivity.class));
                finish();
            }
        });

        btn_EndAllApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every listed package is killed first; the row removals that follow only update
                // the list on screen.
                for (final AppModel appModel : arrayList) {
                    CleanUtil.killAppProcesses(appModel.getPkgname());
                }
                // With an empty list the tap only runs the kills above: no thread, no dialog.
                if (arrayList.size() != 0) {
                    // One removal at a time: a second tap would start a second thread and dialog.
                    btn_EndAllApps.setEnabled(false);
                    // Created inside onClick on the UI thread, so its posts run on the main
                    // looper.
                    final Handler handler = new Handler();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This thread only sleeps and posts. Every list change runs on the UI
                            // thread via handler, one row per 500 ms, so 4 apps take about 2
                            // seconds. It stops once the screen is destroyed.
                            while (arrayList.size() != 0 && !isDestroyed()) {
                                try {
                                    Thread.sleep(500);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A destroyed screen has no window for the dialog.
                                            if (isDestroyed()) {
                                                return;
                                            }
                                            // Posts can outnumber rows, since the loop re-checks
                                            // size before its last post has run; a post that finds
                                            // the list empty refreshes the header and shows the
                                            // done dialog instead of removing.
                                            if (arrayList.size() != 0) {
                                                mRamAdapter.remove(0);
                                                mHeaderViewRam.txtTotalApps.setText(String.valueOf(arrayList.size()));
                                            } else {
                                                // Refreshes the count, now 0, and the free and used
                                                // memory after the kills.
                                                action();
                                                ram_dialog();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                            if (arrayList.size() < 1) {
                                Thread.interrupted();
                            }
                        }
                    });
                    thread.start();
                }

            }
        });

    }

    /**
     * The dialog cannot be cancelled, so only OK closes it; OK shows the ad if one is loaded, and
     * otherwise the user stays on this screen.
     */
    void ram_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.ramdialog1, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        Button ok = dialogView.findViewById(R.id.mOK);
        alertdialog = builder.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertdialog.dismiss();
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
    }


    /**
     * A new InterstitialAd is built and loaded on every resume, before action() sets its listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        requestNewInterstitial();
        action();
    }

    private void requestNewInterstitial() {

        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * With a loaded ad, the close listener set in action() does the move to MainActivity;
     * otherwise the move happens here directly.
     */
    @Override
    public void onBackPressed() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {

            startActivity(new Intent(this.getBaseContext(), MainActivity.class));
            finish();
        }
    }

    /**
     * Integer percentage of used memory, truncated: total 4,000,000,000 and available
     * 1,000,000,000 bytes give 3,000,000,000 × 100 / 4,000,000,000 = 75.
     */
    public String getPercentageusedRam() {
        return String.valueOf((getTotalRamSize() - getAvailableRam()) * 100L / getTotalRamSize());
    }

    /**
     * A fresh MemoryInfo is filled on each call; totalMem is in bytes.
     */
    long getTotalRamSize() {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        return mi.totalMem;
    }

    /**
     * Read anew on each call, so the figure reflects memory freed by recent kills.
     */
    long getAvailableRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        return mi.availMem;
    }

    /**
     * Runs on the background thread and only appends to arrayList. Processes are keyed by pid in a
     * TreeMap, so rows come out in ascending pid order and a repeated pid keeps the last name
     * seen.
     */
    public void getallapps() {
        Map<Integer, String> pidMap = null;
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        Log.i(TAG, " memoryInfo.availMem " + memoryInfo.availMem + "\n");
        Log.i(TAG, " memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n");
        Log.i(TAG, " memoryInfo.threshold " + memoryInfo.threshold + "\n");

        List<ActivityManager.RunningAppProcessInfo> runningApps = getRunningAppProcessInfo(this);
        pidMap = new TreeMap<Integer, String>();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningApps) {
            pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
        }

        Iterator<Integer> iter = pidMap.keySet().iterator();
        while (iter.hasNext()) {
            int pid = iter.next();

            int pids[] = new int[1];
            pids[0] = pid;
            // Queried one pid at a time; the returned array matches the one-element input, so the
            // inner loop handles a single entry.
            android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
            for (android.os.Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                Log.i(TAG, String.format("** MEMINFO in pid %d [%s] **\n", pids[0], pidMap.get(pids[0])));
                Log.i(TAG, " pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() + "\n");
                Log.i(TAG, " pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() + "\n");
                Log.i(TAG, " pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() + "\n");

                PackageManager packageManager = getApplicationContext().getPackageManager();
                ApplicationInfo applicationInfo = null;
                try {
                    // The process name is used as the package name; a process whose name does not
                    // resolve to an installed package is skipped through the catch below.
                    applicationInfo = getPackageManager().getApplicationInfo(pidMap.get(pids[0]), 0);
                    Drawable icon = packageManager.getApplicationIcon(applicationInfo);
                    String appname = packageManager.getApplicationLabel(applicationInfo).toString();

                    // PSS is in kilobytes; stored as a byte count in text, as RamAdapter reads it.
                    arrayList.add(new AppModel(icon, appname, String.valueOf(pidMemoryInfo.getTotalPss() * 1024L), pidMap.get(pids[0])));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * From API 22 on, processes are read through the AndroidProcesses library and turned into
     * RunningAppProcessInfo objects with name, pid and uid but no package list; older releases ask
     * ActivityManager directly.
     */
    public static List<ActivityManager.RunningAppProcessInfo>
    getRunningAppProcessInfo(Context context) {
        List<ActivityManager.RunningAppProcessInfo> mRunningAppProcessInfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<AndroidAppProcess> appProcesses = AndroidProcesses.getRunningAppProcesses();
            List<ActivityManager.RunningAppProcessInfo> modifiedList =
                    new ArrayList<ActivityManager.RunningAppProcessInfo>();

            for (AndroidAppProcess process : appProcesses) {
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(process.name, process.pid, null);
                info.uid = process.uid;
                modifiedList.add(info);
            }
            mRunningAppProcessInfo = modifiedList;
        } else {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            mRunningAppProcessInfo = activityManager.getRunningAppProcesses();
        }
        return mRunningAppProcessInfo;
    }

    /**
     * doInBackground fills arrayList; onPostExecute runs on the UI thread, so all view binding
     * happens there.
     */
    private class AsyncRamProcessLoad extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getallapps();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mRamAdapter = new RamAdapter(RamActivity.this, arrayList);
            // The header is added and attached to the RecyclerView before the adapter is set.
            header.addView(mHeaderViewRam);
            header.attachTo(recyclerView);
            recyclerView.setAdapter(mRamAdapter);
            btn_EndAllApps.setEnabled(true);
            action();
            // Hides the loading animation once the list and header are shown.
            mRamAnimLayout.setVisibility(View.GONE);
        }

    }
}

/*
 * Storage screen that shows total, free and used external storage and scans for system cache junk
 * in the background. onCreate first binds views and the static handler, then fills the storage
 * texts, rebuilds the static junk groups, shows the loader and starts SysCacheScanTask. The task's
 * callback stores its results in group 1 and posts MSG_SYS_CACHE_FINISH. The handler then runs
 * checkScanFinish on its thread, which swaps the loader for the results layout and shows the
 * summed size. Buttons lead to user data (after a runtime permission check) or to cache cleaning.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.callbacks.IScanCallback;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.JunkGroup;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.JunkInfo;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.tasks.SysCacheScanTask;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.util.CleanUtil;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.util.ContextUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

public class StorageActivity extends AppCompatActivity {

    TextView total_Storage,free_storage,sysUserData,mUnnessaryStorage;
    Button userData,storage_detail,delete_unnecessary;
    public AVLoadingIndicatorView mLoading;
    private RelativeLayout anim_layout;
    private LinearLayout storage_layout;
    protected int mProgressStorage = 0;
    private Handler mHandlerStorage;
    private Runnable mTimerStorage;
    AlertDialog alertdialog;
    LinearLayout mAdLayout;


    public static final int MSG_SYS_CACHE_BEGIN = 4097;
    public static final int MSG_SYS_CACHE_POS = 4098;
    public static final int MSG_SYS_CACHE_FINISH = 4099;
    /**
     * Static fields, so they outlive this instance and are replaced each time a new one runs
     * initialize and resetState.
     */
    private static Handler handler;
    private boolean mIsSysCacheScanFinish = false;

    private static HashMap<Integer, JunkGroup> mJunkGroups;
    public static boolean mIsScanning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_layout1);
        initialize();
        action();
        resetState();
        startAnim();
        startScan();
    }

    private void initialize() {
        mHandlerStorage = new Handler();
        // This must be set before resetState, because resetState builds group names through
        // ContextUtil.getString.
        ContextUtil.sApplicationContext = getApplicationContext();
        userData=findViewById(R.id.btn__userdata);
        delete_unnecessary=findViewById(R.id.btnunnecessary_delete);
        total_Storage=findViewById(R.id.txttotalstorage);
        free_storage=findViewById(R.id.txtfreestorage);
        sysUserData=findViewById(R.id.txtsys_userdata);
        mUnnessaryStorage=findViewById(R.id.txtunnecessarydata);
        mLoading=findViewById(R.id.avloadingIndicatorView);
        storage_layout=findViewById(R.id.StorageInfoLayout);
        anim_layout=findViewById(R.id.StorageanimLayout);

        // MSG_SYS_CACHE_BEGIN is not handled and MSG_SYS_CACHE_POS is ignored, so only FINISH
        // changes the screen.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_SYS_CACHE_POS:
                        break;
                    case MSG_SYS_CACHE_FINISH:
                        mIsSysCacheScanFinish = true;
                        checkScanFinish();
                        break;


                }
            }
        };

        mAdLayout = findViewById(R.id.adView_layout);
        //AdListener
        AdView adView=findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener(){
            public void onAdLoaded(){
                super.onAdLoaded();
                mAdLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    private void action() {
        // Used space is derived as total minus available. action runs again from onResume, so
        // these three texts are refreshed each time the screen comes back.
        total_Storage.setText(getString(R.string.total)+ DetailActivity.bytesToHuman(MainActivity.getTotalExternalMemorySize()));

        free_storage.setText(DetailActivity.bytesToHuman(MainActivity.getAvailableExternalMemorySize())+" "+getString(R.string.free));

        sysUserData.setText(getString(R.string.systemuserdata)+DetailActivity.bytesToHuman(MainActivity.getTotalExternalMemorySize()-MainActivity.getAvailableExternalMemorySize()));

        userData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                    // Both permissions must already be granted to open UserDataActivity directly.
                    // Otherwise they are requested with request code 1, which
                    // onRequestPermissionsResult answers.
                    if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(getBaseContext(), UserDataActivity.class);
                        startActivity(intent);
                    } else
                        ActivityCompat.requestPermissions(StorageActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
                else {
                    // Below API 23 these permissions are granted at install time, so no runtime
                    // check is made.
                    Intent intent = new Intent(getBaseContext(), UserDataActivity.class);
                    startActivity(intent);

                }
            }
        });

        delete_unnecessary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // On API 23 and up a guide dialog is shown, and its OK button opens the system
                    // storage settings. Below that, CleanJunkFActivity is opened instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(StorageActivity.this);
                        View mView = getLayoutInflater().inflate(R.layout.access_guide_cache, null);
                        builder.setView(mView);
                        Button ok_btn = mView.findViewById(R.id.button3);
                        // The shown dialog is kept in a field so the OK button's listener can
                        // dismiss it after launching settings.
                        alertdialog = builder.show();
                        ok_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                                alertdialog.dismiss();
                            }
                        });
                        }
                        else {
                        Intent intent = new Intent(getBaseContext(), CleanJunkFActivity.class);
                        startActivity(intent);
                    }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        action();
        // When mIsScanning is set, the unnecessary-data label is reset to a formatted size of 0.
        if (mIsScanning)
        {
            CharSequence uTotalSize = CleanUtil.formatShortFileSize(this, 0);
            mUnnessaryStorage.setText(uTotalSize);
        }
    }




    /**
     * Returns the used share of external storage as a whole-number percent string. Both sizes are
     * converted to MiB with integer division first. For example, a total of 32768 MiB and 8192 MiB
     * available gives (32768-8192)*100/32768 = "75".
     */
    public String BusyExtMemory(){

        long TotalExtMemory=MainActivity.getTotalExternalMemorySize()/(1024*1024);
        long AvailableExtMemory=MainActivity.getAvailableExternalMemorySize()/(1024*1024);
        long BusyExtMemory=(TotalExtMemory-AvailableExtMemory)*100/TotalExtMemory;
        return String.valueOf(BusyExtMemory);
    }


    void startAnim() {
        mLoading.setVisibility(View.VISIBLE);
    }

    void stopAnim() {
        anim_layout.setVisibility(View.GONE);
        storage_layout.setVisibility(View.VISIBLE);
    }



    /**
     * The callbacks run on the task's side and talk to the UI only through the static handler. So
     * handler and mJunkGroups must already exist, which the onCreate order initialize then
     * resetState then startScan ensures.
     */
    public void startScan() {
        SysCacheScanTask sysCacheScanTask = new SysCacheScanTask(new IScanCallback() {
            public void onBegin() {
                handler.obtainMessage(MSG_SYS_CACHE_BEGIN).sendToTarget();
            }

            public void onProgress(JunkInfo junkInfo) {
                Message msg = handler.obtainMessage(MSG_SYS_CACHE_POS);
                msg.obj = junkInfo;
                msg.sendToTarget();
            }

            // Adds the scan results to group 1 and adds their sizes to its total. FINISH is then
            // posted so the UI is updated on the handler's thread. The groups and handler are
            // static, so a scan from a screen since destroyed, e.g. by rotation, adds nothing.
            public void onFinish(ArrayList<JunkInfo> junks) {
                if (isDestroyed()) {
                    return;
                }
                JunkGroup sysCache = mJunkGroups.get(1);
                sysCache.mChildren.addAll(junks);
                for (JunkInfo junkInfo : junks) {
                    sysCache.mSize = (sysCache.mSize + junkInfo.mSize);
                }
                handler.obtainMessage(MSG_SYS_CACHE_FINISH).sendToTarget();
            }
        });
        sysCacheScanTask.execute();
    }

    /**
     * Key 1 holds system cache results and key 0 holds the residual group. getTotalSize sums every
     * value in this map, so both groups count toward the shown size.
     */
    private void resetState() {
        mIsScanning = false;
        mIsSysCacheScanFinish = false;
        mJunkGroups = new HashMap<>();
        JunkGroup sysCache = new JunkGroup();
        sysCache.mName = ContextUtil.getString(R.string.cache_clean);
        sysCache.mChildren = new ArrayList<>();
        mJunkGroups.put(1, sysCache);
        JunkGroup residual = new JunkGroup();
        residual.mName = ContextUtil.getString(R.string.process_clean);
        residual.mChildren = new ArrayList<>();
        mJunkGroups.put(0, residual);
    }

    /**
     * The children list is rebuilt one level flat, with each item followed by its own children.
     * Two items where the first has 3 children become a list of 5. The displayed size comes from
     * the groups' mSize, which onFinish summed from top-level items only.
     */
    private void checkScanFinish() {
        if (this.mIsSysCacheScanFinish) {
            this.mIsScanning = false;
            stopAnim();
            JunkGroup sysCache = mJunkGroups.get(1);
            ArrayList<JunkInfo> junks = sysCache.mChildren;
            sysCache.mChildren = new ArrayList<>();
            for (JunkInfo junkInfo : junks) {
                sysCache.mChildren.add(junkInfo);
                if (junkInfo.mChildren != null)
                    sysCache.mChildren.addAll(junkInfo.mChildren);
            }
            long size = getTotalSize();
            CharSequence uTotalSize = CleanUtil.formatShortFileSize(this, size);
            mUnnessaryStorage.setText(uTotalSize);
            anim_layout.setVisibility(View.GONE);
            storage_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This reads the static map, so it reflects the most recent resetState and scan of any
     * instance.
     */
    public static long getTotalSize() {
        long l = 0;
        for (JunkGroup junkGroup : mJunkGroups.values())
            l += junkGroup.mSize;
        return l;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE because of the
                // order of the requested array. An empty result, as on a cancelled request, counts
                // as a denial and shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(getBaseContext(), UserDataActivity.class);
                    startActivity(intent);

                } else {
                    Toast.makeText(StorageActivity.this, "Storage Details Feature required storage permission!!", Toast.LENGTH_SHORT).show();            }
                return;
            }
        }
    }
}

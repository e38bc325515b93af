/*
 * Shows a list of apps, received as the serializable "apps" extra, with each one's CPU figure, and
 * lets the user stop them one row at a time. onCreate sends its own intent through onNewIntent,
 * which points appspkg at the extra's list and binds a new OptimizeAppAdapter holding that same
 * list object, so rows the adapter removes also leave appspkg. Each row's button first needs
 * overlay permission on API 23 and later, then uses the accessibility service and the app's
 * settings page, or on releases below KitKat kills the process through CleanUtil. Going back hands
 * whatever is left in appspkg to BatteryActivity under the same "apps" key.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.AppOptimizeModel;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.AccessibilityGuideService;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.service.AccessibilityService;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.util.CleanUtil;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.util.ContextUtil;

import java.util.ArrayList;

public class OptimizeActivity extends AppCompatActivity {
    ArrayList<AppOptimizeModel> appspkg = new ArrayList<>();
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.optimize_layout);
        getIntent().getBundleExtra("app");
        // Stores the application context in ContextUtil's static field for helpers that read it
        // from there.
        ContextUtil.sApplicationContext = getApplicationContext();
        // First launch and any later delivered intent fill the list through the same path.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("notificationintent", String.valueOf(intent.getAction()));
        Bundle b = intent.getExtras();
        if (b != null) {
            // Empties the list the current adapter still holds before the field is pointed at the
            // newly delivered list.
            appspkg.clear();
            appspkg = (ArrayList<AppOptimizeModel>) b.getSerializable("apps");
            ListView listView = findViewById(R.id.mOptimize);
            listView.setAdapter(new OptimizeAppAdapter(getApplicationContext(), appspkg));
        }
    }

    /**
     * Returns the remaining apps instead of only finishing: rows already handled were removed from
     * the list appspkg refers to, so they are not sent back.
     */
    @Override
    public void onBackPressed() {
        Bundle b = new Bundle();
        b.putSerializable("apps", appspkg);
        Intent intent = new Intent(this.getBaseContext(), BatteryActivity.class);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    /**
     * Binds one row per AppOptimizeModel; list is the exact object passed in, not a copy, so
     * remove() here changes the activity's appspkg too.
     */
    public class OptimizeAppAdapter extends BaseAdapter {
        private final Context context;
        public ArrayList<AppOptimizeModel> list = new ArrayList<>();

        public OptimizeAppAdapter(Context context, ArrayList<AppOptimizeModel> ar) {
            this.list = ar;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are recycled: a new row is inflated and its four views cached in a ViewHolder
            // tag only when convertView is null, otherwise the cached holder is reused.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.optimize_row_layout, parent, false);
                viewHolder.appname = convertView.findViewById(R.id.appname);
                viewHolder.appicon = convertView.findViewById(R.id.appicon);
                viewHolder.cpuusage = convertView.findViewById(R.id.cpuusage);
                viewHolder.btnoptimize = convertView.findViewById(R.id.btnoptimize);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Icon and label are looked up only for a package that is still installed; otherwise
            // both stay null and the row shows no image and empty name text.
            boolean isInstalled = isAppInstalled(context, list.get(position).getPackageName());
            Drawable icon = null;
            String appName = null;
            if (isInstalled) {
                PackageManager packageManager = getApplicationContext().getPackageManager();
                ApplicationInfo applicationInfo = null;
                try {
                    applicationInfo = context.getPackageManager().getApplicationInfo(list.get(position).getPackageName(), 0);
                    icon = packageManager.getApplicationIcon(applicationInfo);
                    appName = packageManager.getApplicationLabel(applicationInfo).toString();

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }

            viewHolder.appicon.setImageDrawable(icon);
            viewHolder.appname.setText(appName);
            // The CPU value is shown with ".0%" appended, so a value of 12 reads "CPU:12.0%".
            viewHolder.cpuusage.setText("CPU:" + list.get(position).getAppcpu() + ".0%");
            // The listener is set again on every bind, so a recycled button always acts on the row
            // it currently shows.
            viewHolder.btnoptimize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharedPreferences = getSharedPreferences("SmartManager", MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    // On API 23 and later, a tap without overlay permission only opens the
                    // permission screen with request code 1; the user must tap again after
                    // granting it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(getBaseContext())) {
                            Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(serviceIntent, 1);
                        } else {
                            try {
                                // With the accessibility service on, the service is started, the
                                // app's details page is opened outside the recents list, the
                                // ServiceRunning flag is saved as 1 and the row is removed.
                                if (AccessibilityService.isAccessibilitySettingsOn(getBaseContext())) {
                                    startService(new Intent(getBaseContext(),
                                            AccessibilityService.class));
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + list.get(position).getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    editor.putInt("ServiceRunning", 1).apply();
                                    startActivity(intent);
                                    // Removes by the position captured when this row was bound,
                                    // then redraws so the rows below shift up.
                                    list.remove(position);
                                    notifyDataSetChanged();

                                } else {
                                    // Without the accessibility service the row stays; the user is
                                    // sent to accessibility settings while the guide service
                                    // starts.
                                    startActivity(new Intent(
                                            Settings.ACTION_ACCESSIBILITY_SETTINGS));
                                    startService(new Intent(getBaseContext(),
                                            AccessibilityGuideService.class));
                                }

                            } catch (ActivityNotFoundException e) {
                                // If a settings screen cannot be opened, falls back to the general
                                // app management screen and still saves the ServiceRunning flag.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                editor.putInt("ServiceRunning", 1).apply();
                                startActivity(intent);

                            }
                        }
                    } else {
                        try {
                            Log.d("pakage", list.get(position).getPackageName());
                            // From KitKat up to but not including API 23 the same accessibility
                            // path is used, without the overlay check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                if (AccessibilityService.isAccessibilitySettingsOn(getBaseContext())) {
                                    startService(new Intent(getBaseContext(),
                                            AccessibilityService.class));
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + list.get(position).getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    editor.putInt("ServiceRunning", 1).apply();
                                    startActivity(intent);
                                    list.remove(position);
                                    notifyDataSetChanged();
                                } else {
                                    startActivity(new Intent(
                                            Settings.ACTION_ACCESSIBILITY_SETTINGS));
                                    startService(new Intent(getBaseContext(),
                                            AccessibilityGuideService.class));

                                }
                            } else {
                                // Below KitKat the process is killed directly, with no settings
                                // screen and no ServiceRunning flag, and the row is removed at
                                // once.
                                CleanUtil.killAppProcesses(list.get(position).getPackageName());
                                list.remove(position);
                                notifyDataSetChanged();
                            }
                        } catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            editor.putInt("ServiceRunning", 1).apply();
                            startActivity(intent);

                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * Returns true exactly when the package manager can find the package; a
         * NameNotFoundException means it is not installed.
         */
        public boolean isAppInstalled(Context context, String packageName) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

        }
    }

    /**
     * Caches the four views of one inflated row so getView does not search for them on each bind.
     */
    class ViewHolder {
        private ImageView appicon;
        private TextView appname;
        private TextView cpuusage;
        private Button btnoptimize;

    }
}

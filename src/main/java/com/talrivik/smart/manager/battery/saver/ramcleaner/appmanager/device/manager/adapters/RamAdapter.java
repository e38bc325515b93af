/*
 * Shows running apps in a RecyclerView, one row per AppModel with its icon, name and RAM figure,
 * and lets the user end an app from its row. Ending an app asks ActivityManager to kill that
 * package's background processes, drops the row, then rewrites the static text views of
 * RamListHeader with the new app count and memory totals read fresh from
 * ActivityManager.MemoryInfo. The list is a static field that the constructor replaces, so all
 * instances and any class reading RamAdapter.list share the list passed last. bytesToHuman and
 * floatForm turn byte counts into short readable strings.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.DetailActivity;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity.RamListHeader;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.AppModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RamAdapter extends RecyclerView.Adapter<RamAdapter.ViewHolder> {
    private List<String> mDataSet;
    private Context mContext;
    public static ArrayList<AppModel> list = new ArrayList<>();

    /**
     * Caches the four row views so each bind skips findViewById lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView appname;
        private ImageView appicon;
        private TextView ramusage;
        private Button btnend;


        public ViewHolder(View view) {
            super(view);

            appname = view.findViewById(R.id.appname);
            appicon = view.findViewById(R.id.appicon);
            ramusage = view.findViewById(R.id.ramusage);
            btnend = view.findViewById(R.id.btnend);

        }
    }

    public RamAdapter(Context context,ArrayList<AppModel>arrayList){
        this.mContext = context;
        this.list = arrayList;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.ram_row_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Final so the click listener below can reach this row's model and package name.
        final AppModel iData = list.get(position);
        holder.appicon.setImageDrawable(iData.getAppicon());
        holder.appname.setText(iData.getAppname());
        // getRamusage must hold a decimal byte count; any other text makes valueOf throw.
        long long_appram = Long.valueOf(iData.getRamusage());
        // The CPU figure is fixed text, not a measured value.
        holder.ramusage.setText("RAM:"+ DetailActivity.bytesToHuman(long_appram) + ", CPU : 0.00%");
        holder.btnend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
                am.killBackgroundProcesses(iData.getPkgname());
                // remove checks the bounds first, so a position at or past the list end is
                // ignored.
                remove(position);
                notifyDataSetChanged();
                RamListHeader.txtTotalApps.setText(String.valueOf(list.size()));
                String realRam = DetailActivity.bytesToHuman(getAvailableRam());

                // Splits a readable amount such as 1.5 KB into number and unit for the two header
                // fields; the text needs a whitespace gap to fill index 1.
                String numberString[] = realRam.split("\\s+");
                RamListHeader.txtFreeRam.setText(numberString[0]);
                RamListHeader.txtFreeRamUnit.setText(numberString[1]);
                // Used memory is total minus available, each queried afresh from ActivityManager.
                RamListHeader.txtUsedRam.setText(mContext.getString(R.string.systemandapps)+
                        bytesToHuman(getTotalRamSize() - getAvailableRam()));
                RamListHeader.txtTotalRam.setText(mContext.getString(R.string.total)+ bytesToHuman(getTotalRamSize())
                        +mContext.getString(R.string.excludedreservedmemory));
            }
        });
    }


    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * notifyItemRemoved lets RecyclerView update just that one row; any exception is printed and
     * the list is left as it was.
     */
    public void remove(int position) {
        try {
            if (list.size() > position) {
                list.remove(position);
                notifyItemRemoved(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //to convert bytes to KB, MB, GB etc ...
    public static  String bytesToHuman (long size)
    {
        // Each unit is 1024 times the one before, and Eb is the largest that fits in a long.
        long Kb = 1  * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        // Takes the first range that holds size and divides by its unit: 1536 is at least Kb but
        // below Mb, giving 1536 / 1024 = 1.5 KB, while 2048 gives 2 KB since floatForm drops
        // trailing zeros.
        if (size <  Kb)                 return floatForm(        size     ) + " byte";
        if (size >= Kb && size < Mb)    return floatForm((double)size / Kb) + " KB";
        if (size >= Mb && size < Gb)    return floatForm((double)size / Mb) + " MB";
        if (size >= Gb && size < Tb)    return floatForm((double)size / Gb) + " GB";
        if (size >= Tb && size < Pb)    return floatForm((double)size / Tb) + " TB";
        if (size >= Pb && size < Eb)    return floatForm((double)size / Pb) + " PB";
        if (size >= Eb)                 return floatForm((double)size / Eb) + " EB";

        return "???";
    }

    public static  String floatForm (double d)
    {
        // At most two decimals and no trailing zeros: 1.5 stays 1.5, 2.0 becomes 2, 1.236 becomes
        // 1.24.
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Whole-number percent of memory in use: with 4 GB total and 1 GB available, 3 GB times 100
     * divided by 4 GB gives 75; multiplying first keeps integer division from dropping the result
     * to zero.
     */
    private String getPercentageusedRam() {
        long per = getTotalRamSize() - getAvailableRam();
        per *= 100;
        per /= getTotalRamSize();
        return String.valueOf(per);
    }
    /**
     * Fills a new MemoryInfo on every call, so the total is read from the system each time.
     */
    private long getTotalRamSize() {
        ActivityManager mgrAct = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        mgrAct.getMemoryInfo(info);
        return info.totalMem;
    }


    /**
     * Returns availMem from a freshly filled MemoryInfo, so repeated calls can return different
     * values as memory use changes.
     */
    long getAvailableRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager mgrAct = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mgrAct.getMemoryInfo(mi);
        return mi.availMem;
    }

}

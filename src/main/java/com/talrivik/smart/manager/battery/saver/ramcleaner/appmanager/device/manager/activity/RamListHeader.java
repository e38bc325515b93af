/*
 * Inflates the ram_header1 layout into itself and keeps its five text views in static fields for
 * RamActivity to write memory figures into. Because the fields are static, each newly built header
 * replaces the views the previous one stored.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;

public class RamListHeader extends RelativeLayout {

    public static TextView txtUsedRam, txtFreeRam, txtTotalRam, txtTotalApps, txtFreeRamUnit;
    private Context mContext;

    public RamListHeader(Context context, ViewGroup listView) {
        super(context);

        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // listView only supplies layout parameters; the inflated layout is added to this header,
        // not to the list.
        addView(inflater.inflate(R.layout.ram_header1, listView, false));

        txtUsedRam = findViewById(R.id.txtsysapps);
        txtFreeRam = findViewById(R.id.txtfreeram);
        txtTotalRam = findViewById(R.id.txttotalram);
        txtTotalApps = findViewById(R.id.totalapps);
        txtFreeRamUnit = findViewById(R.id.txtFreeRamUnit);
    }
}

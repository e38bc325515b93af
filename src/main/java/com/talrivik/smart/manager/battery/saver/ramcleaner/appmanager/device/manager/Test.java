/*
 * A bare activity that only shows the battery screen layout, with no views bound and no behaviour
 * added to it.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class Test extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batterylayout1);
    }
}

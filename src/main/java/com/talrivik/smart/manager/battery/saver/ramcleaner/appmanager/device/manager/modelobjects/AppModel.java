package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects;

import android.graphics.drawable.Drawable;

/**
 * One running app on the RAM screen. ramusage is its memory in bytes, as text.
 */
public class AppModel {
    Drawable appicon;
    String appname;
    String ramusage;
    String pkgname;

    public AppModel(Drawable appicon, String appname, String ramusage, String pkgname) {
        this.appicon = appicon;
        this.appname = appname;
        this.ramusage = ramusage;
        this.pkgname = pkgname;
    }

    public Drawable getAppicon() {
        return appicon;
    }

    public String getAppname() {
        return appname;
    }

    public String getRamusage() {
        return ramusage;
    }

    public String getPkgname() {
        return pkgname;
    }
}

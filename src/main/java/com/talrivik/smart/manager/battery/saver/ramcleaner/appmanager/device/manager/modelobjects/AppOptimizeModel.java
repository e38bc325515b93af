/*
 * Serializable bean holding one app's CPU figure as text, its package name and its process id,
 * with plain getters and setters; unset fields stay null or zero, and no value is checked.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects;

import java.io.Serializable;

public class AppOptimizeModel implements Serializable {

    String appcpu;
    String packageName;
    int appPid;


    public String getAppcpu() {
        return appcpu;
    }

    public void setAppcpu(String appcpu) {
        this.appcpu = appcpu;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getAppPid() {
        return appPid;
    }

    public void setAppPid(int appPid) {
        this.appPid = appPid;
    }
}

/*
 * Receives scan events: a start signal, single JunkInfo items as progress, and a finished list of
 * JunkInfo.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.callbacks;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.JunkInfo;

import java.util.ArrayList;

public interface IScanCallback {
    void onBegin();

    void onFinish(ArrayList<JunkInfo> junkInfos);

    void onProgress(JunkInfo junkInfo);
}

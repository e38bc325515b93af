package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects;

import java.util.ArrayList;

/**
 * One scanned junk item: its size in bytes and any items beneath it.
 */
public class JunkInfo {
    public long mSize;
    public ArrayList<JunkInfo> mChildren;
}

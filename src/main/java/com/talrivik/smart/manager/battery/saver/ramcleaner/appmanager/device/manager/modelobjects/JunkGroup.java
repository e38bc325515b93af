package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects;

import java.util.ArrayList;

/**
 * A named group of junk items with their summed size in bytes.
 */
public class JunkGroup {
    public String mName;
    public long mSize;
    public ArrayList<JunkInfo> mChildren;
}

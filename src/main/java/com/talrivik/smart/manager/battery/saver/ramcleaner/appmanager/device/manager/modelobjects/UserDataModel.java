/*
 * Plain holder that is filled either at once through the six-argument constructor or field by
 * field through the setters. Sizes and times stay as whatever text the caller formatted, so no
 * arithmetic is done on them here.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects;

/**
 * One file or app on the user-data screens. Sizes, durations and times are kept as text; checked
 * marks it for delete or uninstall.
 */
public class UserDataModel {
    String filename;
    String filepath;
    String pkgname;
    String size;
    String duration;
    String type;
    String modifiedtime;
    /**
     * A new object always starts with checked false, so nothing is marked until setChecked(true)
     * is called.
     */
    boolean checked;

    /**
     * Leaves every field null and checked false; callers fill it through the setters.
     */
    public UserDataModel() {
    }

    /**
     * This constructor never sets pkgname, so it stays null until setPkgname is called.
     */
    public UserDataModel(String filename, String filepath, String size, String duration,
                         String type, String modifiedtime) {
        this.filename = filename;
        this.filepath = filepath;
        this.size = size;
        this.duration = duration;
        this.type = type;
        this.modifiedtime = modifiedtime;
    }

    /**
     * Returns filename; the getter name differs from the field.
     */
    public String getName() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Returns filepath.
     */
    public String getpath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModifiedtime() {
        return modifiedtime;
    }

    public void setModifiedtime(String modifiedtime) {
        this.modifiedtime = modifiedtime;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

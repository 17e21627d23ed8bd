/*
 * Holds one row of a file list. A row is either a header with only a heading, or a file entry with
 * a size and either a duration or a display name. The constructor used decides which fields are
 * set, and the rest stay null, zero or false.
 */
package com.valvoria.audiovideocreater;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public class Files {

    public enum Type {
        Header, Audio, Video, Image, Ad
    }

    private File file;
    private Type type;
    private String heading, name;
    private boolean isSelected;
    private long duration, size;

    public Files(File file, long duration, long fileSize, Type type)
    {
        this.file = file;
        this.type = type;
        this.duration = duration;
        this.size = fileSize;
    }

    public Files(File file, String name, long fileSize, Type type) {
        this.file = file;
        this.type = type;
        this.name = name;
        this.size = fileSize;
    }

    public Files(String heading,Type type)
    {
        this.heading = heading;
        this.type = type;
    }

    public File getFile()
    {
        return file;
    }

    public Type getType()
    {
        return type;
    }

    public String getHeading()
    {
        return heading;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setSelected(boolean selected)
    {
        isSelected = selected;
    }

    /**
     * Treats duration as milliseconds, and hours wrap at 24. For example, 3,725,000 gives
     * "01:02:05", 65,000 gives "01:05", and 42,000 gives "42 sec".
     */
    public String getDurationString()
    {
        long seconds = (duration / 1000) % 60;
        long minutes = (duration / (1000 * 60)) % 60;
        long hours = (duration / (1000 * 60 * 60)) % 24;

        if (hours >= 1)
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        else if (minutes >= 1)
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        else
            return String.format(Locale.getDefault(), "%02d sec", seconds);
    }

    public long getDuration()
    {
        return duration;
    }

    public String getSizeString() {
        // A size of zero means not yet known, so the file's length is read once and kept in the
        // field.
        if(size == 0)
            size = file.length();

        // Integer division truncates the value, and MB is computed from the truncated KB. For
        // example, 5,767,168 bytes is 5632 KB, which shows as "5.5 MB". 1,048,575 bytes is 1023
        // KB, so it still shows as "1023 KB".
        long sizeInKB = size / 1024;
        if(sizeInKB < 1024) {
            return sizeInKB + " KB";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            return decimalFormat.format((double)sizeInKB / 1024) + " MB";
        }
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }
}

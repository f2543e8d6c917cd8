package com.almefen.change.voicechanger2.moduls;

/**
 * A saved sound: its path, file name, duration text and size text.
 */
public class SoundItem {
    private String path;
    private String name;
    private String duration;
    private String size;
    private boolean selected;
    /** Set while the list is in selection mode. */
    public boolean selectionMode;

    public SoundItem(String path, String name, String duration, String size) {
        this.path = path;
        this.name = name;
        this.duration = duration;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDuration() {
        return duration;
    }

    public String getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

package com.almefen.change.voicechanger2.moduls;

/**
 * A saved sound: its path, file name, duration text and size text.
 */
public class SoundItem {
    private String path;
    private String name;
    private String duration;
    private String date;
    private boolean selected;
    /** Set while the list is in selection mode. */
    public boolean playing;

    /** The fourth value is the size text, which getDate() returns. */
    public SoundItem(String path, String name, String duration, String date) {
        this.path = path;
        this.name = name;
        this.duration = duration;
        this.date = date;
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

    public String getDate() {
        return date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

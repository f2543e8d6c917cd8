package com.almefen.change.voicechanger2.moduls;

/**
 * An audio file offered as the voice file; getUri() is the path HomeActivity plays.
 */
public class SoundFile {
    private final String fileName;
    private final String duration;
    private final String size;
    private final String uri;

    public SoundFile(String fileName, String duration, String size, String uri) {
        this.fileName = fileName;
        this.duration = duration;
        this.size = size;
        this.uri = uri;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDuration() {
        return duration;
    }

    public String getSize() {
        return size;
    }

    public String getUri() {
        return uri;
    }
}

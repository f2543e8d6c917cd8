package com.almefen.change.voicechanger2.recordsound;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Record and save paths, the media scan, and the time and size texts.
 */
public final class RecordUtils {

    private RecordUtils() {
    }

    /** The external storage folder, ending in "/". */
    public static String getRecordDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    /**
     * Makes dir and returns the first path dir + prefix + n + ext, n counting from 1, that no file
     * holds yet; e.g. "Robot_1.mp3", then "Robot_2.mp3".
     */
    public static String createRecordFile(String dir, String prefix, String ext) {
        File folder = new File(dir);
        folder.mkdirs();
        int n = 1;
        File file;
        do {
            file = new File(folder, prefix + n++ + ext);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /** Asks the media scanner to add, update or drop the file at path. */
    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {path}, null, null);
    }

    /** Whole seconds as mm:ss, e.g. 65 gives "01:05". */
    public static String formatElapsed(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Milliseconds as mm:ss, counting whole seconds. */
    public static String formatDuration(long millis) {
        return formatElapsed(millis / 1000);
    }

    /** Bytes as B, KB or MB with one decimal, e.g. 1536 gives "1.5 KB". */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}

// Stand-in for the device's media store (the "media" authority): Robolectric's starts empty, so
// this one answers MediaStore.Audio queries from the audio files actually on external storage, as
// the media scanner would have listed them: saved, renamed and deleted files show as they are.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Each query rebuilds the rows by walking external storage for .mp3 and .wav files, numbers _ID in
 * walk order, sorts on the first ORDER BY column and keeps the requested columns.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final List<String> COLUMNS = Arrays.asList(Media._ID, Media.DATA, Media.DISPLAY_NAME,
            Media.TITLE, Media.DURATION, Media.SIZE, Media.DATE_MODIFIED);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The selection is ignored, so every file is returned, unlike the real media store, which
        // filters by it.
        List<Object[]> rows = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), rows);
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            int column = COLUMNS.indexOf(order[0]);
            Comparator<Object[]> byColumn = Comparator.comparing(row -> (Comparable) row[column]);
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        String[] columns = projection == null ? COLUMNS.toArray(new String[0]) : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[COLUMNS.indexOf(columns[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static void collect(File dir, List<Object[]> rows) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, rows);
            } else if (name.endsWith(".mp3") || name.endsWith(".wav")) {
                try {
                    rows.add(new Object[] {(long) rows.size() + 1, file.getPath(), name,
                            name.substring(0, name.lastIndexOf('.')), (long) MediaFiles.durationMillis(file),
                            file.length(), file.lastModified() / 1000});
                } catch (Exception e) {
                    // Not audio that can be read: the scanner leaves it out.
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the media store is read from the files");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store is read from the files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store is read from the files");
    }
}

/*
 * Exposes upload JPEGs in the app's cache directory through content URIs so another app can open
 * them and read their display name and size. Every entry point that touches a file resolves the
 * URI through file(). That method accepts only this provider's authority and a last segment of the
 * form upload_<letters or digits>.jpg, and throws FileNotFoundException for anything else. query
 * answers OpenableColumns lookups with a single row, and insert, update and delete are refused.
 */
package de.minedex.community;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves camera upload files ("upload_*.jpg") from the app's cache directory. */
public class CameraProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * The pattern allows only letters and digits between the prefix and the suffix, so no '/' or
     * '..' can appear and the result always sits directly in the cache directory. For example,
     * "upload_a1B2.jpg" maps to cacheDir/upload_a1B2.jpg, while "upload_.jpg" and "upload_x.png"
     * are rejected.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || !"de.minedex.community.camera".equals(uri.getAuthority())
                || !name.matches("upload_[a-zA-Z0-9]+\\.jpg")) throw new FileNotFoundException();
        return new File(getContext().getCacheDir(), name);
    }

    /**
     * Reports image/jpeg for every URI, including ones that file() would reject.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The caller's mode string, such as "r" or "rw", goes through parseMode, so a rejected URI
        // fails before any descriptor is opened.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File source = file(uri);
            // A null projection falls back to the name and size columns; any other requested
            // column is left null in the row.
            String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = source.getName();
                else if (OpenableColumns.SIZE.equals(columns[i])) values[i] = source.length();
            }
            cursor.addRow(values);
            return cursor;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { throw new UnsupportedOperationException(); }
}

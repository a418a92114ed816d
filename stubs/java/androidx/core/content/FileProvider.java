// Stand-in for androidx.core's FileProvider (not served): content://<authority>/files/<path>
// URIs for files below the app's files dir, opened read-only for the installer.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(authority, 0);
        if (provider == null) throw new IllegalArgumentException("No FileProvider for authority " + authority);
        try {
            String root = context.getFilesDir().getCanonicalPath() + File.separator;
            String path = file.getCanonicalPath();
            if (!path.startsWith(root)) throw new IllegalArgumentException("File outside the files dir: " + file);
            return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath("files").appendEncodedPath(Uri.encode(path.substring(root.length()), "/")).build();
        } catch (IOException error) {
            throw new IllegalArgumentException("Cannot resolve " + file, error);
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getPathSegments().size() < 2 || !"files".equals(uri.getPathSegments().get(0)))
            throw new FileNotFoundException(uri.toString());
        try {
            File root = getContext().getFilesDir().getCanonicalFile();
            File file = new File(root, uri.getPath().substring("/files/".length())).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator)) throw new FileNotFoundException(uri.toString());
            // Opens the file read-only whatever mode is asked, unlike androidx's FileProvider,
            // which honours the requested mode.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    /**
     * Gives null here, where androidx's FileProvider throws UnsupportedOperationException. Its
     * update also throws, and its delete removes the file.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}

package info.selmevia.usageanalyzer.device;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the phone (device data under Robolectric), not app code: the phone's call log
 * (authority "call_log") and media store (authority "media") providers. Phone fills their tables
 * from the data file; queries run on an in-memory SQLite database, so the app's projections,
 * selections, arguments and sort orders apply as on a phone. As on a phone, the call log needs
 * READ_CALL_LOG and the external volume shows nothing without a storage or media permission.
 */
public class PhoneProvider extends ContentProvider {
    // MediaStore's media_type values by the path segment of a volume's media table.
    private static final List<String> MEDIA_TABLES = Arrays.asList("", "images", "audio", "video");

    final SQLiteDatabase db = SQLiteDatabase.create(null);

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER,"
                + " date INTEGER, duration INTEGER, photo_uri TEXT, photo_id INTEGER, subscription_id TEXT)");
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, volume TEXT, media_type INTEGER, _data TEXT,"
                + " title TEXT, _display_name TEXT, artist TEXT, mime_type TEXT, _size INTEGER, duration INTEGER,"
                + " date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<String> args = new ArrayList<String>();
        String table = "calls";
        String where = "1";
        if ("call_log".equals(uri.getAuthority())) {
            if (!granted(Manifest.permission.READ_CALL_LOG)) {
                throw new SecurityException("Permission Denial: reading the call log requires android.permission.READ_CALL_LOG");
            }
        } else {
            // content://media/<volume>/<images|audio|video>/media[/id] or content://media/<volume>/file[/id]
            table = "files";
            boolean external = path.get(0).startsWith("external");
            where = "volume = ?";
            args.add(external ? "external" : "internal");
            if (path.size() > 2 && MEDIA_TABLES.indexOf(path.get(1)) > 0) {
                where += " AND media_type = " + MEDIA_TABLES.indexOf(path.get(1));
            }
            if (external && !granted(Manifest.permission.READ_EXTERNAL_STORAGE) && !granted(Manifest.permission.READ_MEDIA_AUDIO)
                    && !granted(Manifest.permission.READ_MEDIA_IMAGES) && !granted(Manifest.permission.READ_MEDIA_VIDEO)) {
                where += " AND 0";
            }
        }
        if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+")) {
            where += " AND _id = ?";
            args.add(uri.getLastPathSegment());
        }
        if (selection != null && !selection.trim().isEmpty()) {
            where += " AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    private boolean granted(String permission) {
        return getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public String getType(Uri uri) {
        // getType always returns null in this stub, whereas the platform's call log and media
        // providers return a MIME type for the URIs they serve.
        return null;
    }

    /**
     * insert, delete and update change nothing here, always answering null or 0, while the
     * platform providers add, remove and change rows for a caller that is allowed to write.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

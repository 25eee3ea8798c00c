/*
 * Serves files as content URIs, for reading only. attachInfo enforces the manifest setup and binds
 * the shared FileShareHelper. getType, openFile and query each check the URI's scheme and
 * authority, then let the helper map it to a File. insert, delete and update always throw.
 */
package com.tapsdk.tapad.internal;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Read-only provider that hands app-private files to other apps through content URIs.
 * It must be declared non-exported and with URI permission grants.
 */
public final class TapADFileProvider extends ContentProvider {
    /**
     * Used when query is given a null projection: display name, then size.
     */
    public static final String[] DEFAULT_PROJECTION = new String[] {
        OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE
    };
    /**
     * Taken from the manifest in attachInfo. validateUri accepts only URIs with exactly this
     * authority.
     */
    public String authority;
    /**
     * Null until attachInfo runs. requireHelper turns that case into an IllegalStateException.
     */
    public volatile FileShareHelper fileHelper;

    /**
     * Null or empty arguments are rejected before the helper maps the file to a URI under the
     * given authority.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (TextUtils.isEmpty(authority)) {
            throw new IllegalArgumentException("authority is empty");
        }
        if (file == null) {
            throw new NullPointerException("file");
        }
        return FileShareHelper.getInstance(context).getUriForFile(file, authority);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Throwing here stops the provider from starting at all if it is exported or cannot grant
        // URI permissions.
        if (info == null || TextUtils.isEmpty(info.authority)) {
            throw new IllegalArgumentException("TapADFileProvider requires one authority");
        }
        if (info.exported) {
            throw new SecurityException("TapADFileProvider must not be exported");
        }
        if (!info.grantUriPermissions) {
            throw new SecurityException("TapADFileProvider must grant URI permissions");
        }
        authority = info.authority;
        fileHelper = FileShareHelper.getInstance(context);
    }

    @Override
    public String getType(Uri uri) {
        FileShareHelper helper = requireHelper();
        File file = helper.getFileForUri(validateUri(uri));
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The extension is taken after the last dot and lower-cased. For example, "clip.MP4" is
        // looked up as "mp4". "README", "archive." and unknown extensions fall back to
        // application/octet-stream.
        if (dot >= 0 && dot + 1 < name.length()) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes. For example, "rw", "w" and "rt" all throw.
        if (!"r".equals(mode)) {
            throw new SecurityException("TapADFileProvider is read-only");
        }
        FileShareHelper helper = requireHelper();
        File file = helper.getFileForUri(validateUri(uri));
        // Directories, missing files and unreadable files are all reported as not found.
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("File is not readable: " + file);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        FileShareHelper helper = requireHelper();
        File file = helper.getFileForUri(validateUri(uri));
        String[] requested = projection == null ? DEFAULT_PROJECTION : projection;
        String[] columns = new String[requested.length];
        Object[] values = new Object[requested.length];
        int index = 0;
        // Unknown columns are skipped. For example, a projection of {"_data", DISPLAY_NAME} yields
        // a single DISPLAY_NAME column.
        for (String column : requested) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[index] = OpenableColumns.DISPLAY_NAME;
                values[index++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[index] = OpenableColumns.SIZE;
                values[index++] = file.length();
            }
        }
        String[] filteredColumns = new String[index];
        Object[] filteredValues = new Object[index];
        System.arraycopy(columns, 0, filteredColumns, 0, index);
        System.arraycopy(values, 0, filteredValues, 0, index);
        // The cursor always holds exactly one row, for the resolved file.
        MatrixCursor cursor = new MatrixCursor(filteredColumns, 1);
        cursor.addRow(filteredValues);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    private FileShareHelper requireHelper() {
        FileShareHelper helper = fileHelper;
        if (helper == null) {
            throw new IllegalStateException("Provider is not attached");
        }
        return helper;
    }

    public Uri validateUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            || !authority.equals(uri.getAuthority())) {
            throw new SecurityException("URI does not belong to TapADFileProvider");
        }
        return uri;
    }
}

package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked file's Uri into a file system path: a file: Uri gives its path, a content: Uri the
 * DATA column its provider reports. The document picker's Uris of the system's external storage,
 * downloads and media providers give the file behind the document. Anything else, or a provider
 * without that column, gives null.
 */
public class UriPathResolver {

    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_DOCUMENTS = "com.android.providers.downloads.documents";
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    private UriPathResolver() {
    }

    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }

        if ("content".equalsIgnoreCase(scheme)) {
            String authority = uri.getAuthority();
            if (EXTERNAL_STORAGE_DOCUMENTS.equals(authority)) {
                // "primary:<relative path>" on the phone's own storage
                String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (DOWNLOADS_DOCUMENTS.equals(authority)) {
                // "raw:<path>", or the row id of the public downloads
                String id = DocumentsContract.getDocumentId(uri);
                if (id.startsWith("raw:")) {
                    return id.substring("raw:".length());
                }
                return getDataColumn(context, Uri.withAppendedPath(Uri.parse("content://downloads/public_downloads"), id), null, null);
            } else if (MEDIA_DOCUMENTS.equals(authority)) {
                // "image:<n>", "video:<n>" or "audio:<n>": row n of MediaStore's table
                String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
                Uri table = null;
                if ("image".equals(split[0])) {
                    table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (table != null && split.length > 1) {
                    return getDataColumn(context, table, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                }
            }
            return getDataColumn(context, uri, null, null);
        }

        return null;
    }

    /** The DATA column of the first row the query gives, or null. */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0) {
                    return cursor.getString(column);
                }
            }
        } catch (RuntimeException e) {
            // A provider may refuse the column or the query; there is no path then.
            Logger.log("failed to resolve path : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}

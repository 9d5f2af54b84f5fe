/*
 * Stand-in for the device's MediaStore downloads collection (authority "media"), which nothing
 * serves under Robolectric. Only what HKBridge calls: insert, its DISPLAY_NAME + RELATIVE_PATH
 * query, openFile, the IS_PENDING update and delete. Each entry's bytes are kept in a file under
 * Environment.getExternalStorageDirectory(), at <relative path>/<display name>.
 */
package com.melrator.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class MediaStoreProvider extends ContentProvider {

  /** The entry at index i has the id i + 1. */
  private final ArrayList<ContentValues> entries = new ArrayList<>();

  @Override public boolean onCreate() { return true; }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues e = new ContentValues(values);
    // Android's media store keeps the relative path with a trailing "/".
    String rel = e.getAsString(MediaColumns.RELATIVE_PATH);
    if (!rel.endsWith("/")) e.put(MediaColumns.RELATIVE_PATH, rel + "/");
    entries.add(e);
    return ContentUris.withAppendedId(uri, entries.size());
  }

  /** Answers the _ID of each entry matching "DISPLAY_NAME=? AND RELATIVE_PATH=?". */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    // Selection and projection are ignored, and only the first two arguments are compared with
    // display name and relative path. The real media store applies the selection to its database.
    MatrixCursor c = new MatrixCursor(new String[]{MediaColumns._ID});
    for (int i = 0; i < entries.size(); i++) {
      ContentValues e = entries.get(i);
      if (args[0].equals(e.getAsString(MediaColumns.DISPLAY_NAME))
          && args[1].equals(e.getAsString(MediaColumns.RELATIVE_PATH))) c.addRow(new Object[]{i + 1});
    }
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    entry(uri).put(MediaColumns.IS_PENDING, values.getAsInteger(MediaColumns.IS_PENDING));
    return 1;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    ContentValues e = entry(uri);
    File f = new File(Environment.getExternalStorageDirectory(),
        e.getAsString(MediaColumns.RELATIVE_PATH) + e.getAsString(MediaColumns.DISPLAY_NAME));
    f.getParentFile().mkdirs();
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) { return entry(uri).getAsString(MediaColumns.MIME_TYPE); }

  /** Empties the entry; its id stays taken. */
  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // Only the row's values are cleared and the stored file stays on disk. MediaStore's delete
    // also removes the file.
    entry(uri).clear();
    return 1;
  }

  private ContentValues entry(Uri uri) { return entries.get((int) ContentUris.parseId(uri) - 1); }
}

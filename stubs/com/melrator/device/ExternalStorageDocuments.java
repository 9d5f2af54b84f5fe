/*
 * Stand-in for the device's external storage documents provider (authority
 * com.android.externalstorage.documents), which serves a folder picked with
 * ACTION_OPEN_DOCUMENT_TREE. Documents are the files under Environment.getExternalStorageDirectory(),
 * with ids "primary:<path>". A plain ContentProvider, since Robolectric's resolver calls the
 * 5-argument query that DocumentsProvider seals. Like real document providers, it ignores a
 * query's selection.
 */
package com.melrator.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageDocuments extends ContentProvider {

  public static final String AUTHORITY = "com.android.externalstorage.documents";
  private static final String ROOT_ID = "primary:";

  /** The tree URI that the picker returns for the folder at this path under storage. */
  public static Uri treeOf(String path) {
    return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID + path);
  }

  private static File root() { return Environment.getExternalStorageDirectory(); }

  private static File fileOf(Uri uri) {
    return new File(root(), DocumentsContract.getDocumentId(uri).substring(ROOT_ID.length()));
  }

  private static String idOf(File f) { return ROOT_ID + root().toPath().relativize(f.toPath()); }

  private static void addRow(MatrixCursor c, File f) {
    c.newRow().add(Document.COLUMN_DOCUMENT_ID, idOf(f))
        .add(Document.COLUMN_DISPLAY_NAME, f.getName());
  }

  @Override public boolean onCreate() { return true; }

  /** A document's own row, or with ".../children" a row for every child. */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    MatrixCursor c = new MatrixCursor(projection);
    File f = fileOf(uri);
    if (!"children".equals(uri.getLastPathSegment())) addRow(c, f);
    else for (File child : f.listFiles()) addRow(c, child);
    return c;
  }

  /** What DocumentsContract.createDocument asks: a new file in the parent document. */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // Every call is treated as createDocument, whatever its method. If a file with the name
    // already exists, that file is returned. Android's external storage provider works differently
    // and makes a new unique name.
    Uri parent = extras.getParcelable("uri");
    File f = new File(fileOf(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
    try { f.createNewFile(); } catch (IOException e) { throw new IllegalStateException(e); }
    Bundle out = new Bundle();
    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, idOf(f)));
    return out;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
  }

  /**
   * This throws, unlike DocumentsProvider, which answers a document's MIME type.
   */
  @Override public String getType(Uri uri) { throw new UnsupportedOperationException(); }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}

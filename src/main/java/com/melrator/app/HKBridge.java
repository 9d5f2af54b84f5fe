/*
 * Gives the page in the app's WebView calls for saving, sharing and picking a folder, and reports
 * results as strings of the form "ok:<where>|<uri>" or "err:<code>". Page saves go through write,
 * which decodes the base64 and tries the persisted SAF folder from savedTree first. It then uses
 * MediaStore downloads on API 29+, and otherwise the public Downloads folder with an app-private
 * fallback. Sharing and writeBytes skip the SAF folder. Folder picking is asynchronous: pickFolder
 * asks the activity to launch the picker, and the activity must hand the result to
 * folderPickerResult, which stores the tree URI, clears the document-id cache and calls back into
 * the page.
 */
package com.melrator.app;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Native bridge exposed to the page.
 *
 * Save path ("write") tries in order:
 *  1) SAF tree grant (user picked a folder via the native picker)
 *  2) MediaStore downloads (API 29+)
 *  3) Legacy Downloads dir (API < 29), falling back to the app-private dir
 *
 * Share path ("shareFile"):
 *   write the file, then open an ACTION_SEND chooser for it.
 *
 * Folder picker ("pickFolder"):
 *   MainActivity launches the picker; the result is reported back
 *   through window.__omidFolderPicked().
 */
public class HKBridge {

  /**
   * Shared-preferences file and key where folderPickerResult stores the picked tree URI and
   * savedTree reads it back.
   */
  private static final String PREFS = "hk_prefs";
  private static final String KEY_TREE = "saf_tree_uri";
  /**
   * MediaStore relative path for API 29+ writes; the lookup query compares against this value plus
   * a trailing slash, while inserts pass it without one.
   */
  private static final String REL_PATH = "Download/MelraTor";
  /**
   * Subfolder name used under the public Downloads dir and under the app-private fallback dir in
   * writeLegacy.
   */
  private static final String APP_DIR = "MelraTor";

  /**
   * Activity that supplies the content resolver, preferences, UI thread and the picker and script
   * hooks; every bridge call goes through it.
   */
  private final MainActivity act;
  /** docid cache for SAF tree (best-effort). */
  private final HashMap<String, String> safDocCache = new HashMap<>();

  public HKBridge(MainActivity a) { this.act = a; }

  /** MIME type from extension. Defaults to JSON for unknown extensions. */
  private static String mimeOf(String name) {
    // Matching is on the lowercased name, so "PHOTO.PNG" gives image/png, while a name with no
    // listed suffix, such as "notes.md", gets the JSON default.
    String n = name.toLowerCase(Locale.ROOT);
    if (n.endsWith(".png")) return "image/png";
    if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
    if (n.endsWith(".webp")) return "image/webp";
    if (n.endsWith(".pdf")) return "application/pdf";
    if (n.endsWith(".csv")) return "text/csv";
    if (n.endsWith(".txt")) return "text/plain";
    return "application/json";
  }

  private static String sanitizeName(String n) {
    // A null or whitespace-only name is replaced by a fixed default, so later steps never see an
    // empty name.
    if (n == null || n.trim().length() == 0) n = "MelraTor-file.json";
    // Each backslash, slash, colon, star, question mark, double quote, angle bracket, pipe, CR or
    // LF becomes an underscore, so "a/b:c.json" becomes "a_b_c.json".
    n = n.replaceAll("[\\\\/:*?\"<>|\r\n]", "_");
    // Long names keep their last 120 characters so the extension survives; a 130-character name
    // loses its first 10.
    if (n.length() > 120) n = n.substring(n.length() - 120);
    return n;
  }

  private SharedPreferences prefs() {
    return act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored tree only while a persisted write grant exists for exactly that URI string;
   * a revoked or read-only grant, or any exception, gives null, and write then falls through to
   * MediaStore or legacy storage.
   */
  private Uri savedTree() {
    try {
      String s = prefs().getString(KEY_TREE, null);
      if (s == null || s.length() == 0) return null;
      Uri u = Uri.parse(s);
      for (UriPermission p : act.getContentResolver().getPersistedUriPermissions()) {
        if (p.getUri().toString().equals(s) && p.isWritePermission()) return u;
      }
      return null;
    } catch (Throwable t) { return null; }
  }

  // ----------------------------------------------------------------
  // Public write bridge (called by JS)
  // ----------------------------------------------------------------

  /** Write base64 content to chosen folder/Download. Returns "ok:<path>" or "err:<code>". Never throws. */
  private String write(String name, String b64) {
    String safe = sanitizeName(name);
    // Null, empty or undecodable input, and base64 that decodes to zero bytes, are all rejected
    // before any storage is touched.
    if (b64 == null) return "err:empty";
    byte[] data;
    try {
      if (b64.length() == 0) return "err:empty";
      data = Base64.decode(b64, Base64.DEFAULT);
    } catch (Throwable t) { return "err:decode"; }
    if (data == null || data.length == 0) return "err:empty";

    // 1) SAF tree (user picked a folder)
    Uri tree = savedTree();
    if (tree != null) {
      // writeSaf signals any failure with null rather than an error string, which lets write
      // continue with the next branch; its non-null results are always ok strings.
      String r = writeSaf(tree, safe, data);
      if (r != null) return r;
    }
    // 2) MediaStore (API 29+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // On API 29+ the MediaStore result is final, error or not, and the legacy branch is never
      // tried.
      return writeMediaStore(safe, data);
    }
    // 3) Legacy Downloads dir
    return writeLegacy(safe, data);
  }

  /** Write used for sharing; skips the SAF folder. */
  private String writeForShare(String safe, byte[] data) {
    // Same fallback as write minus the SAF step, so a shared file gets a media content URI or a
    // file URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return writeMediaStore(safe, data);
    return writeLegacy(safe, data);
  }

  // ----------------------------------------------------------------
  // Branch implementations
  // ----------------------------------------------------------------

  private String writeMediaStore(String name, byte[] data) {
    ContentResolver cr = act.getContentResolver();
    // Queries and inserts both use this collection, so an id found by the query can be appended to
    // it directly.
    Uri coll = Uri.parse("content://media/external/downloads");
    Uri uri = null;
    boolean alreadyExisting = false;
    try {
      // Reuse an existing entry with the same name in the app folder
      Cursor c = null;
      try {
        // Only the first matching row is reused, so duplicates with the same name and path are
        // left alone.
        c = cr.query(coll, new String[]{MediaStore.Downloads._ID},
            MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=?",
            new String[]{name, REL_PATH + "/"}, null);
        if (c != null && c.moveToFirst()) {
          long id = c.getLong(0);
          uri = ContentUris.withAppendedId(coll, id);
          alreadyExisting = true;
        }
      } finally {
        if (c != null) c.close();
      }
      if (uri == null) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
        cv.put(MediaStore.Downloads.MIME_TYPE, mimeOf(name));
        cv.put(MediaStore.Downloads.RELATIVE_PATH, REL_PATH);
        // IS_PENDING=1 keeps the new entry hidden from other apps until its bytes are written and
        // the flag is cleared below.
        cv.put(MediaStore.Downloads.IS_PENDING, 1);
        uri = cr.insert(coll, cv);
        if (uri == null) return "err:insert";
      }
      // Mode "wt" truncates, so a reused 10 KB entry rewritten with 2 KB ends at 2 KB instead of
      // keeping stale trailing bytes.
      OutputStream os = cr.openOutputStream(uri, "wt");
      if (os == null) return "err:open";
      try {
        os.write(data);
        os.flush();
      } finally {
        try { os.close(); } catch (Throwable ignored) {}
      }
      // Reused entries were never marked pending here, so only fresh inserts need the flag
      // cleared.
      if (!alreadyExisting) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Downloads.IS_PENDING, 0);
        cr.update(uri, cv, null, null);
      }
      return "ok:" + REL_PATH + "/" + name + "|" + uri.toString();
    } catch (Throwable t) {
      // A new entry that could not be written is removed rather than left pending and hidden.
      if (uri != null && !alreadyExisting) try { cr.delete(uri, null, null); } catch (Throwable ig) {}
      // The code names the exception class, for example "err:SecurityException".
      return "err:" + t.getClass().getSimpleName();
    }
  }

  /**
   * Writes the file as a direct child of the picked tree root. It resolves the child from the id
   * cache first, then by listing the root's children, and creates the child only when no child has
   * that name; any thrown failure returns null so the caller can fall back.
   */
  private String writeSaf(Uri tree, String name, byte[] data) {
    try {
      ContentResolver cr = act.getContentResolver();
      String rootId = DocumentsContract.getTreeDocumentId(tree);
      Uri rootDoc = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
      Uri child = null;
      String cached = safDocCache.get(name);
      // A cached id saves the child listing; if opening or writing it throws, the entry is dropped
      // and the lookup below runs instead.
      if (cached != null) {
        child = DocumentsContract.buildDocumentUriUsingTree(tree, cached);
        try {
          OutputStream os = cr.openOutputStream(child, "wt");
          // If the stream is null, child keeps the cached URI, so the listing loop is skipped and
          // the open is tried again further down.
          if (os != null) {
            try { os.write(data); os.flush(); }
            finally { try { os.close(); } catch (Throwable ignored) {} }
            return "ok:" + name + "|" + child.toString();
          }
        } catch (Throwable stale) {
          // Cached document is gone or unwritable: forget it and look it up again
          safDocCache.remove(name);
          child = null;
        }
      }
      // Find existing child by display name
      Cursor c = null;
      try {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, rootId);
        c = cr.query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME},
            DocumentsContract.Document.COLUMN_DISPLAY_NAME + "=?", new String[]{name}, null);
        // Document providers ignore the selection and list every child, so the name is compared here.
        while (c != null && child == null && c.moveToNext()) {
          String id = c.getString(0);
          if (name.equals(c.getString(1))) child = DocumentsContract.buildDocumentUriUsingTree(tree, id);
        }
      } finally { if (c != null) c.close(); }
      if (child == null) {
        try {
          // A failed create folds into null, which makes the method return null and write fall
          // back to the next branch.
          child = DocumentsContract.createDocument(cr, rootDoc, mimeOf(name), name);
        } catch (Throwable t) { child = null; }
      }
      if (child == null) return null;
      OutputStream os = cr.openOutputStream(child, "wt");
      if (os == null) return null;
      try { os.write(data); os.flush(); }
      finally { try { os.close(); } catch (Throwable ignored) {} }
      // The id is cached only after a successful write, keyed by file name alone.
      try { safDocCache.put(name, DocumentsContract.getDocumentId(child)); } catch (Throwable ignored) {}
      return "ok:" + name + "|" + child.toString();
    } catch (Throwable t) { return null; }
  }

  @SuppressWarnings("deprecation")
  private String writeLegacy(String name, byte[] data) {
    try {
      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      File out = new File(new File(dir, APP_DIR), name);
      try {
        File parent = out.getParentFile();
        // The mkdirs result is not checked; a failure surfaces as an exception when the stream
        // opens, and that exception triggers the private-dir fallback.
        if (!parent.exists()) parent.mkdirs();
        FileOutputStream fos = new FileOutputStream(out);
        try { fos.write(data); fos.flush(); }
        finally { fos.close(); }
        return "ok:" + out.getAbsolutePath() + "|file://" + out.getAbsolutePath();
      } catch (Throwable first) {
        // App-private dir as last resort
        File base = act.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and internal
        // storage is used in that case.
        if (base == null) base = act.getFilesDir();
        File priv = new File(base, APP_DIR);
        if (!priv.exists()) priv.mkdirs();
        File o2 = new File(priv, name);
        FileOutputStream fos2 = new FileOutputStream(o2);
        try { fos2.write(data); fos2.flush(); }
        finally { fos2.close(); }
        return "ok:" + o2.getAbsolutePath() + "|file://" + o2.getAbsolutePath();
      }
    } catch (Throwable t) { return "err:" + t.getClass().getSimpleName(); }
  }

  // ----------------------------------------------------------------
  // @JavascriptInterface entry points
  // ----------------------------------------------------------------

  /** Primary save entry: base64 -> chosen folder or Download/MelraTor/<name>. Returns "ok:..." or "err:...". */
  @JavascriptInterface
  public String saveData(final String name, final String b64) {
    // saveData and saveFile are identical aliases of write.
    return write(name, b64);
  }

  /** Same as saveData. */
  @JavascriptInterface
  public String saveFile(final String name, final String b64) {
    return write(name, b64);
  }

  /** Writes already-decoded bytes, skipping the SAF folder. */
  public String writeBytes(String name, byte[] data) {
    // Not annotated for JavaScript, so it serves Java callers; it keeps the empty check and name
    // sanitizing but never tries the SAF folder.
    if (data == null || data.length == 0) return "err:empty";
    String safe = sanitizeName(name);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return writeMediaStore(safe, data);
    return writeLegacy(safe, data);
  }

  /** Returns friendly name + absolute hint of the chosen folder/Download. */
  @JavascriptInterface
  public String getFolderInfo() {
    // The result is "<display>|<hint>". For a granted tree the root's display name fills both
    // halves; without a readable name it is a fixed label with the tree document id, on an
    // exception the label with the whole tree URI, and with no tree the fixed Download path.
    Uri t = savedTree();
    if (t != null) {
      try {
        String docId = DocumentsContract.getTreeDocumentId(t);
        Uri root = DocumentsContract.buildDocumentUriUsingTree(t, docId);
        Cursor c = null;
        try {
          c = act.getContentResolver().query(root,
              new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
          if (c != null && c.moveToFirst() && c.getString(0) != null) {
            return c.getString(0) + "|" + c.getString(0);
          }
        } finally { if (c != null) c.close(); }
        return "پوشهٔ انتخابی" + "|" + docId;
      } catch (Throwable t2) {
        return "پوشهٔ انتخابی" + "|" + t.toString();
      }
    }
    return "Download / MelraTor" + "|/storage/emulated/0/Download/MelraTor";
  }

  /** Kick off the native folder picker. Result broadcast to __omidFolderPicked(ok|cancel, nice, abs). */
  @JavascriptInterface
  public boolean pickFolder() {
    try {
      // The picker is started on the UI thread; true only means the request was queued, and the
      // outcome arrives later through folderPickerResult.
      act.runOnUiThread(new Runnable() {
        @Override public void run() { act.launchFolderPicker(); }
      });
      return true;
    } catch (Throwable t) { return false; }
  }

  /** Handles the folder picker result: persists the grant and reports back to the page. */
  public void folderPickerResult(Intent data) {
    // A null intent or a missing data URI counts as a cancel.
    Uri tree = data != null ? data.getData() : null;
    if (tree == null) { notifyFolderPicked("cancel", "", ""); return; }
    try {
      ContentResolver cr = act.getContentResolver();
      int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
      // Read plus write persistence is tried first; if the provider refuses, only read is kept,
      // and savedTree rejects such a tree because it requires write, so saves fall back.
      try { cr.takePersistableUriPermission(tree, flags); } catch (Throwable t) {
        try { cr.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (Throwable ig) {}
      }
      // The URI is stored even if no grant was persisted, since savedTree checks the grant on
      // every use.
      prefs().edit().putString(KEY_TREE, tree.toString()).apply();
      // Cached document ids belong to the previous tree, so they are dropped.
      safDocCache.clear();
      String name = "پوشهٔ انتخابی";
      try {
        Uri root = DocumentsContract.buildDocumentUriUsingTree(tree,
            DocumentsContract.getTreeDocumentId(tree));
        Cursor c = null;
        try {
          c = cr.query(root, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
          if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        } finally { if (c != null) c.close(); }
      } catch (Throwable ig) {}
      // Both nice and abs carry the display name, in the same shape getFolderInfo returns.
      notifyFolderPicked("ok", name, name);
    } catch (Throwable t) { notifyFolderPicked("cancel", "", ""); }
  }

  private void notifyFolderPicked(final String ok, final String nice, final String abs) {
    act.runOnUiThread(new Runnable() { @Override public void run() {
      try {
        // The && guard makes the script do nothing when the page has not defined
        // __omidFolderPicked; it is run from the UI thread.
        String js = "window.__omidFolderPicked&&__omidFolderPicked('"
            + escJs(ok) + "','" + escJs(nice) + "','" + escJs(abs) + "')";
        act.evaluateJs(js);
      } catch (Throwable ig) {}
    }});
  }

  private static String escJs(String s) {
    if (s == null) return "";
    // Backslashes are doubled before quotes are escaped so a quote's added backslash is not
    // doubled again, and line breaks become spaces so the single-quoted string stays on one line;
    // it's becomes it\'s.
    return s.replace("\\","\\\\").replace("'","\\'").replace("\r"," ").replace("\n"," ");
  }

  // ----------------------------------------------------------------
  // Share + Toast + activity calls
  // ----------------------------------------------------------------

  /** Share a base64 file. Returns the same friendly "ok:..." / "err:..." codes. */
  @JavascriptInterface
  public String shareFile(String name, String b64, String mime) {
    // The input checks mirror write. The file goes through writeForShare, and the text after the
    // first '|' of its result, a content or file URI, becomes EXTRA_STREAM.
    String safe = sanitizeName(name);
    if (b64 == null) return "err:empty";
    byte[] data;
    try {
      if (b64.length() == 0) return "err:empty";
      data = Base64.decode(b64, Base64.DEFAULT);
    } catch (Throwable t) { return "err:decode"; }
    if (data == null || data.length == 0) return "err:empty";
    String res = writeForShare(safe, data);
    if (!res.startsWith("ok:")) return res;
    String absPart = res.contains("|") ? res.substring(res.indexOf('|') + 1) : "";
    // An explicit mime wins; a null or blank one falls back to the guess from the file extension.
    String mt = (mime == null || mime.trim().length() == 0) ? mimeOf(safe) : mime;
    try {
      act.runOnUiThread(new Runnable() { @Override public void run() {
        try {
          Uri uri = Uri.parse(absPart);
          Intent i = new Intent(Intent.ACTION_SEND);
          i.setType(mt);
          i.putExtra(Intent.EXTRA_STREAM, uri);
          // Setting ClipData together with the read-grant flag lets the read permission reach
          // whichever target is chosen.
          i.setClipData(ClipData.newRawUri("file", uri));
          i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
          // Android 7 to 9 fail a launch that hands the legacy branch's file:// URI to another app
          // unless the VM policy allows it for that launch.
          if ("file".equals(uri.getScheme())) StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
          // The saved policy is restored in finally even if the launch throws, so LAX never
          // outlives this one launch.
          try { act.startActivity(Intent.createChooser(i, "اشتراک‌گذاری فایل")); }
          finally { StrictMode.setVmPolicy(policy); }
        } catch (Throwable ignored) {}
      }});
      // The ok string is returned before the chooser opens, and any failure to launch it is
      // swallowed and never reported to the page.
      return res;
    } catch (Throwable t) { return "err:" + t.getClass().getSimpleName(); }
  }

  /** Toast. Never throws. */
  @JavascriptInterface
  public void toast(final String msg) {
    try {
      act.runOnUiThread(new Runnable() { @Override public void run() {
        // A null or empty message shows the app name instead of an empty toast.
        try { Toast.makeText(act.getApplicationContext(),
            msg == null || msg.length() == 0 ? "MelraTor" : msg, Toast.LENGTH_LONG).show(); }
        catch (Throwable ignored) {}
      }});
    } catch (Throwable ignored) {}
  }

  /** Tells the activity that the page's scripts are ready. */
  @JavascriptInterface
  public void jsReady() { try { act.markJsReady(); } catch (Throwable ig) {} }

  /** Asks the activity to exit. */
  @JavascriptInterface
  public void exitApp() { try { act.exitAppFromBridge(); } catch (Throwable ig) {} }

  /**
   * Fixed version string that the page can read to check which bridge it talks to.
   */
  @JavascriptInterface
  public String bridgeVersion() { return "4.0"; }
}

/*
 * Drives HKBridge through the WebView of a real MainActivity under Robolectric, with the media
 * store and external storage document providers from com.melrator.device registered. Saves can
 * therefore land either in Download/MelraTor or in a picked folder. The tests read the bridge's
 * string replies, shaped "ok:<shown path>|<uri>" or "err:<reason>", and compare them with the
 * bytes on disk under external storage.
 */
package com.melrator.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melrator.device.ExternalStorageDocuments;
import com.melrator.device.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HKBridgeTest {

  private MainActivity act;
  private HKBridge bridge;
  private ContentResolver cr;
  private final File storage = Environment.getExternalStorageDirectory();
  /**
   * This is where saves go when no usable folder has been picked, through the media store's
   * relative path Download/MelraTor.
   */
  private final File downloads = new File(storage, "Download/MelraTor");

  @Before
  public void start() {
    // Both providers are registered before the activity is built, so every bridge call in a test
    // resolves its content URIs against them.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    Robolectric.setupContentProvider(ExternalStorageDocuments.class, ExternalStorageDocuments.AUTHORITY);
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (HKBridge) shadowOf(web).getJavascriptInterface("HKBridge");
    cr = act.getContentResolver();
  }

  /**
   * saveData and shareFile take Base64 text. NO_WRAP keeps the encoded string free of line breaks.
   */
  private static String b64(String s) { return Base64.encodeToString(s.getBytes(UTF_8), Base64.NO_WRAP); }

  private static String text(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

  /** Picks the folder at this path under storage, as the user would in the picker. */
  private Uri pick(String path) {
    new File(storage, path).mkdirs();
    Uri tree = ExternalStorageDocuments.treeOf(path);
    bridge.pickFolder();
    // The result goes through MainActivity.onActivityResult to the bridge, just as a real picker's
    // answer would.
    shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(tree));
    return tree;
  }

  @Test
  public void saveDataWritesToDownloadsAndRewritesSameName() throws Exception {
    String first = bridge.saveData("notes.txt", b64("سلام"));
    assertTrue(first, first.startsWith("ok:Download/MelraTor/notes.txt|content://media/"));
    Uri uri = Uri.parse(first.substring(first.indexOf('|') + 1));
    assertEquals("سلام", text(new File(downloads, "notes.txt")));
    assertEquals("text/plain", cr.getType(uri));
    bridge.saveData("p.PNG", b64("x"));
    // The media store provider numbers entries from 1, so the second save is id 2. The upper-case
    // ".PNG" still gives image/png.
    assertEquals("image/png", cr.getType(Uri.parse("content://media/external/downloads/2")));

    // A second save of the same name finds the existing entry and overwrites it, so the reply and
    // URI are unchanged and no new entry is made.
    assertEquals(first, bridge.saveData("notes.txt", b64("دو")));
    assertEquals("دو", text(new File(downloads, "notes.txt")));
  }

  @Test
  public void emptyAndUndecodableInput() {
    assertEquals("err:empty", bridge.saveData("a.txt", null));
    assertEquals("err:empty", bridge.saveData("a.txt", ""));
    // A string holding only a line break counts as empty. The single character "a" is too short to
    // be valid Base64, so it fails to decode.
    assertEquals("err:empty", bridge.saveData("a.txt", "\n"));
    assertEquals("err:decode", bridge.saveData("a.txt", "a"));
    assertEquals("err:empty", bridge.shareFile("a.txt", "", null));
    assertEquals("err:decode", bridge.shareFile("a.txt", "a", null));
  }

  @Test
  public void unsafeAndOverlongNames() {
    // Each of / : ? | becomes an underscore, so "a/b:c?|d.txt" turns into "a_b_c__d.txt".
    assertTrue(bridge.saveData("a/b:c?|d.txt", b64("x")).startsWith("ok:Download/MelraTor/a_b_c__d.txt|"));
    // A blank name falls back to MelraTor-file.json.
    assertTrue(bridge.saveData(" ", b64("x")).startsWith("ok:Download/MelraTor/MelraTor-file.json|"));
    // The name is 10 + 116 + 4 = 130 characters. The file found is the last 120, so the bridge
    // drops the start of an overlong name and keeps its extension.
    String longName = "0123456789" + "x".repeat(116) + ".txt";
    bridge.saveData(longName, b64("x"));
    assertTrue(new File(downloads, longName.substring(10)).exists());
  }

  @Test
  public void savesLandInPickedFolderThatGetFolderInfoNames() throws Exception {
    pick("Docs");
    // A file with the same name already exists in the folder. The save must overwrite it, and the
    // reply shows the bare name with a tree URI.
    Files.write(new File(storage, "Docs/a.txt").toPath(), "older text".getBytes(UTF_8));
    String r = bridge.saveData("a.txt", b64("one"));
    assertTrue(r, r.startsWith("ok:a.txt|content://" + ExternalStorageDocuments.AUTHORITY + "/tree/"));
    assertEquals("one", text(new File(storage, "Docs/a.txt")));
    // getFolderInfo answers the picked folder's name and path, both "Docs" here.
    assertEquals("Docs|Docs", bridge.getFolderInfo());
  }

  @Test
  public void eachNameSavedIntoPickedFolderGetsItsOwnFile() throws Exception {
    pick("Docs");
    Files.write(new File(storage, "Docs/x.txt").toPath(), "x".getBytes(UTF_8));
    String a = bridge.saveData("a.txt", b64("aaa"));
    String b = bridge.saveData("b.txt", b64("bbb"));
    // The URI ends in the encoded document id, where "primary:Docs/a.txt" has its "/" written as
    // %2F.
    assertTrue(a, a.endsWith("Docs%2Fa.txt"));
    assertTrue(b, b.endsWith("Docs%2Fb.txt"));
    // Saving a.txt again reuses its document, while b.txt and the x.txt that was already there
    // stay as they were.
    assertEquals(a, bridge.saveData("a.txt", b64("A")));
    assertEquals("A", text(new File(storage, "Docs/a.txt")));
    assertEquals("bbb", text(new File(storage, "Docs/b.txt")));
    assertEquals("x", text(new File(storage, "Docs/x.txt")));
  }

  @Test
  public void readOnlyOrGoneGrantSendsSavesToDownloads() {
    Uri tree = pick("Docs");
    // Losing only the write grant is enough to send saves back to Download/MelraTor.
    cr.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    assertTrue(bridge.saveData("a.txt", b64("x")).startsWith("ok:Download/MelraTor/a.txt|"));
    cr.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    assertTrue(bridge.saveData("b.txt", b64("x")).startsWith("ok:Download/MelraTor/b.txt|"));
    // Once the grant is gone, folder info reports the downloads label and its absolute path.
    assertEquals("Download / MelraTor|/storage/emulated/0/Download/MelraTor", bridge.getFolderInfo());
  }

  @Test
  public void shareFileWritesAndOpensChooserForIt() throws Exception {
    String r = bridge.shareFile("s.csv", b64("a,b"), null);
    assertEquals("a,b", text(new File(downloads, "s.csv")));
    // The started activity is a chooser, and the send intent sits inside it as EXTRA_INTENT. Its
    // stream is the URI from the reply.
    Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(r.substring(r.indexOf('|') + 1), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    // With a null type, the MIME type comes from the ".csv" name. A type that is passed explicitly
    // takes its place.
    assertEquals("text/csv", send.getType());
    bridge.shareFile("s.csv", b64("a,b"), "application/vnd.ms-excel");
    send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("application/vnd.ms-excel", send.getType());
  }

  @Test
  public void writeBytesSkipsPickedFolder() throws Exception {
    pick("Docs");
    // writeBytes ignores the picked Docs folder and always writes to the downloads location.
    assertTrue(bridge.writeBytes("w.txt", "w".getBytes(UTF_8)).startsWith("ok:Download/MelraTor/w.txt|"));
    assertEquals("w", text(new File(downloads, "w.txt")));
  }

  @Test
  public void legacyBranchWritesToDownloadDirBelowApi29() throws Exception {
    int sdk = Build.VERSION.SDK_INT;
    // Setting SDK_INT to 28 takes the branch used before API 29. The finally block puts the real
    // value back for later tests.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
          "MelraTor/old.txt");
      assertEquals("ok:" + out + "|file://" + out, bridge.saveData("old.txt", b64("old")));
      assertEquals("old", text(out));
      // Android 7 and later fail a launch that hands a file:// URI to another app; count those here.
      List<Violation> exposed = new ArrayList<>();
      // Runnable::run reports each violation at once on the calling thread, so the list is
      // complete when shareFile returns.
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure()
          .penaltyListener(Runnable::run, exposed::add).build());
      bridge.shareFile("old.txt", b64("old"), null);
      assertEquals("file://" + out, shadowOf(act).getNextStartedActivity()
          .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM).toString());
      assertEquals(0, exposed.size());
    } finally {
      StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}

/*
 * Starts the app on this machine and plays a page against it; not a test, so a plain `mvn test`
 * skips it. Run: mvn -q test -Dtest=Device -Dpage=stubs/page.txt
 * Each line of the page file is one call of the bridge that MainActivity registered: a method
 * name, then its string arguments separated by spaces. The folder picker is answered as a user
 * would: "pickFolder Docs" picks the folder Docs under storage, a bare "pickFolder" cancels.
 * The device's storage providers are the stand-ins beside this file.
 */
package com.melrator.device;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.melrator.app.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PageWebView.class)
public class Device {

  /** Keeps every script that reaches the page. */
  @Implements(WebView.class)
  public static class PageWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  @Test
  public void play() throws Exception {
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    Robolectric.setupContentProvider(ExternalStorageDocuments.class, ExternalStorageDocuments.AUTHORITY);
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    Object bridge = shadowOf(web).getJavascriptInterface("HKBridge");
    Path storage = Environment.getExternalStorageDirectory().toPath();
    int toasts = 0;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("page")), UTF_8)) {
      String[] words = line.trim().split(" +");
      if (words[0].isEmpty()) continue;
      System.out.println("> " + line);
      Method call = null;
      for (Method m : bridge.getClass().getMethods()) {
        if (m.getName().equals(words[0]) && m.isAnnotationPresent(JavascriptInterface.class)) call = m;
      }
      if (call == null) { System.out.println("  no such call"); continue; }
      // Missing arguments are null, extra ones are left to the picker.
      Object[] args = Arrays.copyOfRange(words, 1, 1 + call.getParameterCount());
      System.out.println("  returned: " + call.invoke(bridge, args));
      ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
      if (pick != null) {
        Intent picked = null;
        if (words.length > 1) {
          new File(storage.toFile(), words[1]).mkdirs();
          picked = new Intent().setData(ExternalStorageDocuments.treeOf(words[1]));
        }
        shadowOf(act).receiveResult(pick.intent,
            picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
      }
      shadowOf(Looper.getMainLooper()).idle();
      for (String js : PageWebView.scripts) System.out.println("  page: " + js);
      PageWebView.scripts.clear();
      if (ShadowToast.shownToastCount() > toasts) {
        toasts = ShadowToast.shownToastCount();
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
      }
      for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) {
        Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
        if (send != null) {
          System.out.println("  chooser: " + send.getParcelableExtra(Intent.EXTRA_STREAM) + " " + send.getType());
        }
      }
      if (act.isFinishing()) System.out.println("  the activity finished");
    }
    System.out.println("Files under storage:");
    try (Stream<Path> files = Files.walk(storage)) {
      for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
        System.out.println("  " + storage.relativize(p) + ": " + new String(Files.readAllBytes(p), UTF_8));
      }
    }
  }
}

/*
 * Loads the bundled index.html into a JavaScript-enabled WebView, exposes an HKBridge to it, and
 * then acts for that bridge. It starts the folder picker and passes the answer back, runs scripts
 * in the page, and finishes itself. Scripts sent before markJsReady are queued in order and
 * replayed on the UI thread when it runs.
 */
package com.melrator.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * Hosts the page in a WebView and hands it the native bridge under the name "HKBridge".
 */
public class MainActivity extends Activity {

  private static final int REQ_PICK_FOLDER = 1;

  private WebView web;
  private HKBridge bridge;
  /** Scripts for the page are held, in order, until the page says it is ready. */
  private final ArrayList<String> pendingJs = new ArrayList<>();
  private boolean jsReady = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    bridge = new HKBridge(this);
    web.addJavascriptInterface(bridge, "HKBridge");
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
  }

  /** Opens the native folder picker; the result goes to the bridge. */
  public void launchFolderPicker() {
    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_PICK_FOLDER);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled pick and any other result that is not RESULT_OK both reach the bridge as null,
    // and other request codes are ignored.
    if (requestCode == REQ_PICK_FOLDER) bridge.folderPickerResult(resultCode == RESULT_OK ? data : null);
  }

  /** Runs a script in the page, or holds it until the page is ready. Called on the UI thread. */
  public void evaluateJs(String js) {
    // Before markJsReady the script only joins the queue. This relies on being on the UI thread,
    // because pendingJs and jsReady are not synchronized.
    if (!jsReady) { pendingJs.add(js); return; }
    web.evaluateJavascript(js, null);
  }

  /** Called by the bridge once the page's scripts are set up. */
  public void markJsReady() {
    runOnUiThread(new Runnable() { @Override public void run() {
      jsReady = true;
      for (String js : pendingJs) web.evaluateJavascript(js, null);
      pendingJs.clear();
    }});
  }

  /** Called by the bridge to leave the app. */
  public void exitAppFromBridge() {
    runOnUiThread(new Runnable() { @Override public void run() { finish(); } });
  }
}

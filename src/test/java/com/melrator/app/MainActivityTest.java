/*
 * Checks MainActivity's wiring under Robolectric. The tests cover the bridge and page being in
 * place, the page receiving a picker answer only after the bridge reports it ready, and the
 * bridge's exit and toast calls reaching the activity.
 */
package com.melrator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private MainActivity act;
  private WebView web;
  private HKBridge bridge;

  @Before
  public void start() {
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (HKBridge) shadowOf(web).getJavascriptInterface("HKBridge");
  }

  @Test
  public void startsWithBridgeAndPage() {
    // This is the version string the bridge reports to the page.
    assertEquals("4.0", bridge.bridgeVersion());
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
  }

  @Test
  public void cancelledPickReachesPageOnlyAfterJsReady() {
    assertTrue(bridge.pickFolder());
    ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
    shadowOf(act).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
    // jsReady has not been called yet, so the cancel script is still queued and nothing has run.
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    bridge.jsReady();
    // A cancel reaches the page as 'cancel' with two empty strings. The window check keeps the
    // call harmless when the page lacks the function.
    assertEquals("window.__omidFolderPicked&&__omidFolderPicked('cancel','','')",
        shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void exitAppFinishes() {
    assertFalse(act.isFinishing());
    bridge.exitApp();
    assertTrue(act.isFinishing());
  }

  @Test
  public void toastShowsTextOrAppName() {
    bridge.toast("سلام");
    assertEquals("سلام", ShadowToast.getTextOfLatestToast());
    bridge.toast("");
    // An empty text shows the app name instead.
    assertEquals("MelraTor", ShadowToast.getTextOfLatestToast());
  }
}

/*
 * Drives MainActivity under Robolectric and checks its WebView settings, visibility, console
 * logging, back handling, error page and reload after reconnecting, by calling the shadowed
 * WebView's clients directly. The field initializers build and set up a new activity for each
 * test. fail() simulates a load error for the shared url, and broadcast() posts a connectivity
 * change.
 */
package com.zalrarel.weblauncher

import android.content.Intent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  val app = Robolectric.buildActivity(MainActivity::class.java).setup()
  val webview = app.get().findViewById<WebView>(R.id.webview)!!
  val web = shadowOf(webview)
  val url = "https://a/?q='x'"
  /**
   * Expected script after reconnecting: the failed url, percent-encoded so its single quotes
   * become %27 inside the quoted JS string.
   */
  val reload = "location.replace(decodeURIComponent('https%3A%2F%2Fa%2F%3Fq%3D%27x%27'))"

  fun fail(description: String?) = web.webViewClient.onReceivedError(webview, -2, description, url)

  fun broadcast() {
    app.get().sendStickyBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
    // Idling the main looper delivers the broadcast to any registered receiver before the test
    // asserts.
    ShadowLooper.idleMainLooper()
  }

  @Test fun startLoadsTheStartupUrl() {
    assertEquals(app.get().getString(R.string.startup_url), web.lastLoadedUrl)
    with(webview.settings) {
      assertTrue(javaScriptEnabled && domStorageEnabled && databaseEnabled)
      assertFalse(allowFileAccess || allowContentAccess)
    }
  }

  @Test fun webviewShowsOnceAPageCommits() {
    assertNotEquals(View.VISIBLE, webview.visibility)
    web.webViewClient.onPageCommitVisible(webview, url)
    assertEquals(View.VISIBLE, webview.visibility)
  }

  @Test fun consoleIsLogged() {
    web.webChromeClient.onConsoleMessage(ConsoleMessage("hi", "app.js", 7, ConsoleMessage.MessageLevel.LOG))
    assertEquals(listOf("in 7 of app.js", "hi"), ShadowLog.getLogsForTag("WebLauncher").map { it.msg })
  }

  @Test fun backStepsThroughHistoryThenFinishes() {
    web.setCanGoBack(true)
    app.get().onBackPressed()
    assertEquals(1, web.goBackInvocations)
    web.setCanGoBack(false)
    app.get().onBackPressed()
    assertTrue(app.get().isFinishing)
  }

  @Test fun errorPageGetsItsDetails() {
    for (description in listOf("host lookup failed", null)) {
      fail(description)
      // Error details travel in the fragment as URL-encoded JSON; a null description becomes the
      // placeholder text.
      val (page, fragment) = web.lastLoadedUrl.split("#")
      assertEquals("file:///android_asset/error.html", page)
      val config = JSONObject(URLDecoder.decode(fragment, "utf-8"))
      assertEquals(listOf("WebLauncher", description ?: "(unknown error B)", url), listOf("brand", "debug", "url").map(config::getString))
    }
  }

  @Test fun networkReturnReloadsOnce() {
    fail("offline")
    broadcast()
    assertEquals(reload, web.lastEvaluatedJavascript)
    // Evaluating an empty script resets lastEvaluatedJavascript, so any later reload would show;
    // one failure earns only one reload.
    webview.evaluateJavascript("", null)
    broadcast()
    fail("offline")
    assertEquals("", web.lastEvaluatedJavascript)
  }

  @Test fun pauseStopsListeningAndResumeRetries() {
    fail("offline")
    app.pause()
    broadcast()
    // While paused nothing is evaluated on a network change; resume itself retries the pending
    // reload.
    assertNull(web.lastEvaluatedJavascript)
    app.resume()
    assertEquals(reload, web.lastEvaluatedJavascript)
  }
}

/*
 * Hosts a full-screen WebView that opens the startup URL and recovers from load errors. When a
 * load fails, the failing URL is kept in failedUrl and a bundled error page is shown. A
 * connectivity receiver is registered at the same time. A later connectivity change, or resuming
 * the activity, clears failedUrl, unregisters the receiver and sends the WebView back to that URL.
 * The listening flag keeps registration and unregistration paired across these paths and onPause.
 */
package com.zalrarel.weblauncher

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONObject
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {
  /**
   * Non-null means a reload is pending; set by onReceivedError and cleared by maybeReload.
   */
  var failedUrl: String? = null
  /**
   * True exactly while networkReceiver is registered, so register and unregister each run at most
   * once in turn.
   */
  var listening = false

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    // Remote inspection of WebView contents is enabled only for debuggable builds, before
    // super.onCreate.
    if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
      WebView.setWebContentsDebuggingEnabled(true)
    }
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    with(webview.settings) {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      mediaPlaybackRequiresUserGesture = false
    }

    webview.webViewClient = object: WebViewClient() {
      override fun onPageCommitVisible(view: WebView?, url: String?) {
        view?.visibility = View.VISIBLE
        super.onPageCommitVisible(view, url)
      }

      // The error page gets a URL-encoded JSON object with brand, debug text and failing URL in
      // its fragment.
      override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        this@MainActivity.failedUrl = failingUrl
        Log.d("WebLauncher", failedUrl)
        val debug = description ?: "(unknown error B)"
        val config = JSONObject(mapOf("brand" to getString(R.string.app_name), "debug" to debug, "url" to failingUrl))
        view?.loadUrl("file:///android_asset/error.html#" + URLEncoder.encode(config.toString(), "utf-8"))
        listenForNetwork()
      }
    }

    webview.webChromeClient = object: WebChromeClient() {
      override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.run {
          if (sourceId().isNotEmpty()) {
            Log.d("WebLauncher", "in ${lineNumber()} of ${sourceId()}")
          }
          Log.d("WebLauncher", message())
        }
        return true  // do NOT print to regular Chrome verbose logs
      }
    }

    webview.loadUrl(getString(R.string.startup_url))
  }

  private fun listenForNetwork() {
    // Guards against registering the same receiver twice after repeated errors.
    if (listening) return
    listening = true
    registerReceiver(networkReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
  }

  private fun unlistenNetwork() {
    if (!listening) return
    listening = false
    unregisterReceiver(networkReceiver)
  }

  val networkReceiver = object: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // A sticky broadcast delivered on registration reports the current state rather than a
      // change, so it is ignored.
      if (!isInitialStickyBroadcast) maybeReload()
    }
  }

  private fun maybeReload() {
    // Clearing failedUrl first makes later broadcasts no-ops until a new error sets it again.
    val url = failedUrl ?: return
    failedUrl = null
    unlistenNetwork()
    // Percent-encoding keeps quotes in the URL from ending the JavaScript string literal.
    val js = "location.replace(decodeURIComponent('" + URLEncoder.encode(url, "utf-8") + "'))"
    webview.evaluateJavascript(js, null)
  }

  override fun onResume() {
    // onPause unregistered the receiver, so it is re-registered here, and a retry is made at once.
    if (failedUrl != null) {
      listenForNetwork()
      maybeReload()
    }
    super.onResume()
  }

  override fun onPause() {
    unlistenNetwork()
    super.onPause()
  }

  override fun onBackPressed() {
    // Back walks the WebView history first and closes the activity only when none is left.
    if (webview.canGoBack()) {
      webview.goBack()
    } else {
      finish()
    }
  }
}

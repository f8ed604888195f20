/*
 * Shows the page named by the url extra in a web view with JavaScript, DOM storage and file access
 * turned on. A missing extra loads an empty address.
 */
package cn.veldetro.weather_service

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class WebContentActivity : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_content)
        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
        }
        // A WebChromeClient lets the page use browser features, such as JavaScript alerts, that a
        // bare WebView ignores.
        webView.webChromeClient = WebChromeClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
        findViewById<ImageView>(R.id.back_upper).setOnClickListener { finish() }
    }
}
